/*
 * Builds the list of target apps off the main thread and hands it to a listener once the work
 * finishes. It reads two groups of app records from TargetAppDB, choosing which groups by
 * ServerManager.isActivated(). It sorts each group by the locale-collated app label and turns each
 * record whose package is still installed into a TargetAppEntry. Records for packages that are no
 * longer installed are deleted from the database. The result lists the first group before the
 * second, and the listener must be set with setListener before the task completes or the result is
 * not passed on.
 */
package com.privenex.typingcontrol.main;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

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

public class ReadAppsTask extends AsyncTask<Void, Void, List<TargetAppEntry>> {
    public static String TAG = "ReadAppsTask";
    public interface Listener {
        void onReadAppsCompleted(List<TargetAppEntry> entries);
    }

    List<TargetAppEntry> entries;

    int mParamCount = 0;
    Listener mListener;
    List<String> apps;
    Handler mHandler;
    public ReadAppsTask(Handler handler) {
        mHandler = handler;
        apps = new ArrayList<>();
        entries = new ArrayList<>();
    }
    @Override
    protected List<TargetAppEntry> doInBackground(Void... params) {
        // A null handler from the constructor is replaced with one bound to the main looper.
        if (mHandler == null)
            mHandler = new Handler(Looper.getMainLooper());

        Context context = App.getContext();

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

        // The two groups are sorted separately and then appended, so the order is not one merged
        // alphabet: enabled {Zoom} and disabled {Atlas} give [Zoom, Atlas].
        Collections.sort(enabledApps, ALPHA_COMPARATOR);
        Collections.sort(disabledApps, ALPHA_COMPARATOR);

        for (final TargetAppEntity entity : enabledApps) {

            // avoid showing apps that are no longer installed
            if (PackageHelper.isPackageInstalled(context, entity.getPackage())){
                entries.add(new TargetAppEntry(context, entity));
            }
            else
                TargetAppDB.delete(entity);
        }

        for (final TargetAppEntity entity : disabledApps) {

            if (PackageHelper.isPackageInstalled(context, entity.getPackage())){
                entries.add(new TargetAppEntry(context, entity));
            }
            else
                TargetAppDB.delete(entity);
        }

        return entries;
    }


    @Override
    protected void onPostExecute(List<TargetAppEntry> data) {
        // The listener is called only for a non-null result and only if one is already set; a
        // listener set after completion receives nothing.
        if (data != null) {
            if (mListener != null)
                mListener.onReadAppsCompleted(data);
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    // Perform alphabetical comparison of application entry objects
    private static final Comparator<TargetAppEntity> ALPHA_COMPARATOR =
            new Comparator<TargetAppEntity>() {
                // The collator uses the default locale, so labels compare by that locale's rules
                // rather than by raw character codes.
                private final Collator sCollator = Collator.getInstance();

                @Override
                public int compare(TargetAppEntity object1, TargetAppEntity object2) {
                    // Labels are looked up on every comparison, so sorting n records performs
                    // about n log n pairs of PackageManager label lookups.
                    String label1 = PackageHelper.getAppLabel(App.getContext(), object1.getPackage());
                    String label2 = PackageHelper.getAppLabel(App.getContext(), object2.getPackage());
                    return sCollator.compare(label1, label2);
                }
            };
}
