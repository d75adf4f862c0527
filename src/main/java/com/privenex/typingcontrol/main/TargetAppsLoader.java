/*
 * Loads the same two-group, label-sorted list of target apps through the androidx loader
 * framework. It caches the last result in mEntries and delivers it again whenever loading
 * restarts. A new background load runs only when nothing is cached or the content has been marked
 * changed. Unlike ReadAppsTask, it does not check whether packages are installed and does not
 * delete records.
 */
package com.privenex.typingcontrol.main;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.typingcontrol.App;
import com.privenex.typingcontrol.db.TargetAppDB;
import com.privenex.typingcontrol.db.TargetAppEntity;
import com.privenex.typingcontrol.model.TargetAppEntry;
import com.privenex.typingcontrol.server.ServerManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TargetAppsLoader extends AsyncTaskLoader<List<TargetAppEntry>> {
    private static final String TAG = "TargetAppsLoader";

    private List<TargetAppEntry> mEntries;
    Context mContext;
    public TargetAppsLoader(Context context) {
        super(context);
        mContext = context.getApplicationContext();
    }

    @Override
    public void deliverResult(List<TargetAppEntry> entries) {
        // After a reset, a late result is released and dropped instead of being cached or
        // delivered.
        if (isReset() && entries != null) {
            releaseResources(entries);
            return;
        }

        // The cache is replaced before delivery so that the next start delivers this result again;
        // the previous list is released only when it is a different object.
        List<TargetAppEntry> old = mEntries;
        mEntries = entries;
        // A loader that is stopped still caches the result but does not push it to the client.
        if (isStarted())
            super.deliverResult(entries);

        if (old != null && old != entries)
            releaseResources(old);
    }

    @Override
    public void forceLoad() {
        super.forceLoad();
    }

    @Override
    public List<TargetAppEntry> loadInBackground() {
        // When the server is activated, enabledApps holds the excluded apps
        // and disabledApps the included ones.
        List<TargetAppEntity> enabledApps, disabledApps;

        if (!ServerManager.isActivated()){
            enabledApps = TargetAppDB.getEnabledApps();
            disabledApps = TargetAppDB.getDisabledApps();
        }
        else {
            enabledApps = TargetAppDB.getExcludedApps();
            disabledApps = TargetAppDB.getIncludedApps();
        }

        final List<TargetAppEntry> entries = new ArrayList<>();

        // Each group is sorted separately, so all entries of the first group come before those of
        // the second.
        Collections.sort(enabledApps, ALPHA_COMPARATOR);
        Collections.sort(disabledApps, ALPHA_COMPARATOR);

        for (final TargetAppEntity entity : enabledApps) {
            entries.add(new TargetAppEntry(mContext, entity));
        }

        for (final TargetAppEntity entity : disabledApps) {
            entries.add(new TargetAppEntry(mContext, entity));
        }

        return entries;
    }

    /**
     * The result of a cancelled load is released rather than cached.
     */
    @Override
    public void onCanceled(List<TargetAppEntry> entries) {
        super.onCanceled(entries);
        releaseResources(entries);
    }

    /**
     * Clearing the cache makes the next onStartLoading start a fresh load.
     */
    @Override
    protected void onReset() {
        onStopLoading();
        if (mEntries != null) {
            releaseResources(mEntries);
            mEntries = null;
        }
    }

    @Override
    protected void onStartLoading() {
        // Any cached list is delivered at once, and a background load follows only if
        // onContentChanged was called or nothing is cached yet.
        if (mEntries != null)
            deliverResult(mEntries);
            if (takeContentChanged() || mEntries == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    private void releaseResources(List<TargetAppEntry> installedApps) {

    }

    // Perform alphabetical comparison of application entry objects.
    private static final Comparator<TargetAppEntity> ALPHA_COMPARATOR =
            new Comparator<TargetAppEntity>() {
                // Labels are compared with the default locale's collation rules.
                private final Collator sCollator = Collator.getInstance();

                @Override
                public int compare(TargetAppEntity object1, TargetAppEntity object2) {
                    String label1 = PackageHelper.getAppLabel(App.getContext(), object1.getPackage());
                    String label2 = PackageHelper.getAppLabel(App.getContext(), object2.getPackage());
                    return sCollator.compare(label1, label2);
                }
            };
}
