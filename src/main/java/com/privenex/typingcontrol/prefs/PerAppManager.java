/*
 * Tracks which app is in the foreground and switches the service's state to match that app's
 * stored record. onRunningAppChanged is the entry point: it ignores repeats and the system UI,
 * looks the package up through TargetAppDB, and caches the result for the isApp queries. It then
 * calls activate, deactivate, pause, resume or updatePrefs on the AppService given at
 * construction. Window bounds start as the full screen and are replaced on each accepted change,
 * and release clears the cached app so the next call re-evaluates even the same package.
 */
package com.privenex.typingcontrol.prefs;

import android.content.Context;
import android.graphics.Rect;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.types.Size;
import com.privenex.typingcontrol.db.TargetAppDB;
import com.privenex.typingcontrol.db.TargetAppEntity;
import com.privenex.typingcontrol.server.AppService;

import java.util.ArrayList;
import java.util.List;

public class PerAppManager  {
    public static String TAG = PerAppManager.class.getSimpleName();

    private Context mContext;

    /**
     * Starting empty means the first real package name is treated as a change.
     */
    private String mLastPackageName = "";
    private TargetAppEntity mEntity;
    private AppService mServer;
    private Rect mWindowBounds ;
    private List<String> mPausingPackages;
    private List<String> mLauncherPackages;


    public PerAppManager(Context context, AppService server) {
        mContext = context;
        mServer = server;

        loadPackages();
        Size size = DisplayHelper.getScreenSize(mContext);
        mWindowBounds = new Rect(0,0, size.width, size.height);
    }

    /**
     * Matches by prefix against mPausingPackages; a null name is never pausing.
     */
    private boolean isPausingPackage(String packageName)
    {
        if(packageName!=null)
        {
            for (String pack : mPausingPackages)
            {
                if(packageName.startsWith(pack))
                    return true;
            }
        }
        return false;
    }

    private void loadPackages()
    {
        mPausingPackages = new ArrayList<>();
        mLauncherPackages = new ArrayList<>();

        List<String> launcherPackages = PackageHelper.getLauncherApps(mContext);
        for (String pkg: launcherPackages)
        {
            mLauncherPackages.add(pkg);
        }


        mPausingPackages.add("com.android.systemui");


    }

    public TargetAppEntity getApp()
    {
        return mEntity;
    }

    public Rect getWindowBounds()
    {
        return mWindowBounds;
    }

    /**
     * These three queries read the entity cached by the last accepted change, so before any change
     * or after release they return false.
     */
    public boolean isAppActivation()
    {
        return mEntity !=null && mEntity.getEnabled();
    }
    public boolean isAppAllowed()
    {
        return mEntity !=null;
    }

    public boolean isAppContext()
    {
        return mEntity !=null && mEntity.getUseCustomSettings();
    }

    public boolean onRunningAppChanged  (String packageName, Rect windowBounds )
    {
        LogHelper.log(TAG, "onRunningAppChanged " + packageName + " " + windowBounds);

        if(packageName ==null)
            return false;

        // Returning before mLastPackageName is updated means that going from the system UI back to
        // the same app is not seen as a change.
        if(packageName.equals("com.android.systemui")){
            // systemUI can appear over anything, so it doesn't count as an app change
            return false;
        }

        LogHelper.log(TAG, "mLastPackageName " + mLastPackageName);

        if (mLastPackageName.equals(packageName)) {
            return false;
        }
        mLastPackageName = packageName;
        // Bounds are updated only on a real app change, so bounds passed with a repeated package
        // are discarded.
        mWindowBounds = windowBounds;

        TargetAppEntity entity = TargetAppDB.getOneByPackage(packageName);
        mEntity = entity;
        if(entity!=null)
            LogHelper.log(TAG, " entity enabled " + entity.getEnabled());

        // Global mode: excluded apps pause and all others resume. Otherwise unknown and disabled
        // apps deactivate, and enabled apps are activated first and resumed on a later change.
        if (AppService.isGlobalActivation()) {

            // In global mode an app with no record counts as active: a paused service resumes, and
            // updatePrefs is skipped.
            if (entity == null) {
                if (AppService.isPaused())
                    mServer.resumeAction();
                return true;

            } else if (entity.getExcluded()) {
                // An excluded app pauses a running service; if the service is already paused,
                // control falls through to updatePrefs.
                if (AppService.isResumed()) {
                    mServer.pauseAction();
                    return true;
                }
            } else if (AppService.isPaused()) {
                mServer.resumeAction();
                return true;
            }
        } else {

            // Example: in non-global mode an enabled app opens while the service is not activated,
            // so activateAction runs and true is returned. If another enabled app comes next while
            // the service is activated but not resumed, resumeAction runs instead, and once both
            // hold, later changes reach updatePrefs.
            if (entity == null) {
                if (AppService.isActivated())
                    mServer.deactivateAction();
                return true;
            } else {

                if (entity.getEnabled() && !AppService.isActivated()) {
                    mServer.activateAction();
                    return true;
                }

                if (entity.getEnabled() && !AppService.isResumed()) {
                    mServer.resumeAction();
                    return true;
                }

                if (!entity.getEnabled() && AppService.isActivated()) {
                    mServer.deactivateAction();
                    return true;
                }
            }
        }

        // Reached only when the new app has a record and needs no state change, so the service
        // refreshes its settings for that app instead.
        mServer.updatePrefs();

        return true;
    }





    /**
     * Only forgets the last app, so the next notification is processed even for the same package;
     * window bounds and service state are left as they are.
     */
    public void release() {
        mLastPackageName = "";
        mEntity = null;
    }

}
