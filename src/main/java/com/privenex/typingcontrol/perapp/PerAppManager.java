/*
 * Reacts to foreground app changes by looking up the app's stored entry and driving AppService
 * through pause/resume or activate/deactivate. onRunningAppChanged is the entry point. It skips a
 * repeat of the last package, caches the looked-up entity that the isApp* queries then read, and
 * chooses actions depending on whether the service runs in global mode. release clears that cache
 * so the same package is handled again the next time it is reported.
 */
package com.privenex.typingcontrol.perapp;

import android.content.Context;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.typingcontrol.db.TargetAppDB;
import com.privenex.typingcontrol.db.TargetAppEntity;
import com.privenex.typingcontrol.server.AppService;

import java.util.ArrayList;
import java.util.List;

public class PerAppManager{
    public static String TAG = "PerAppManager";
    private Context mContext;
    private AppService mServer;

    private TargetAppEntity mEntity;
    /**
     * Starts empty, so the first non-null package differs from it and is processed.
     */
    private String mLastPackageName = "";
    private List<String> mPausingPackages;

    private List<String> mLauncherPackages;

    public PerAppManager(Context context, AppService server) {
        mContext = context;
        mServer = server;

        loadPackages();
    }


    /**
     * Prefix match: any package whose name starts with a listed entry counts, for example any name
     * beginning with com.android.systemui.
     */
    private boolean isPausingPackage(String pkg){
        if (pkg != null) {
            for (String pausingPkg : mPausingPackages) {
                if (pkg.startsWith(pausingPkg)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void loadPackages(){

        mPausingPackages = new ArrayList<>();

        mLauncherPackages = new ArrayList<>();

        List<String> launchers = PackageHelper.getLauncherApps(mContext);
        for (String launcher : launchers) {
            mLauncherPackages.add(launcher);
        }

        mPausingPackages.add("com.android.systemui");
    }

    public TargetAppEntity getApp() {
        return mEntity;
    }

    public boolean isAppActivation() {
        return mEntity != null && mEntity.getEnabled();
    }

    public boolean isAppAllowed() {
        return mEntity != null;
    }

    public boolean isAppContext() {
        return mEntity != null && mEntity.getUseCustomSettings();
    }

    /**
     * Returns false only for a null package or a repeat of the last one. Every other call returns
     * true, whether or not an action ran. Example: in global mode, an excluded app arriving while
     * the service is resumed calls pauseAction and returns at once, so updatePrefs is skipped.
     * updatePrefs runs only when an entry exists and no pause, resume, activate or deactivate call
     * was made.
     */
    public boolean onRunningAppChanged(String pkg) {
        LogHelper.log(TAG, "onRunningAppChanged " + pkg);
        if (pkg == null) {return false;}
        LogHelper.log(TAG, "mLastPackageName " + mLastPackageName);

        if (mLastPackageName.equals(pkg)) {
            return false;
        }

        mLastPackageName = pkg;
        TargetAppEntity item = TargetAppDB.getOneByPackage(pkg);

        // Stored even when null, so the isApp* queries report false for an app without an entry.
        mEntity = item;

        if (item!= null){
            LogHelper.log(TAG, " entity enabled " + item.getEnabled());
        }

        // In global mode, excluded apps are paused and every other app runs. Otherwise the
        // service is activated only for apps with an enabled entry.
        if (AppService.isGlobalActivation()) {
            // Do we hit a package that should be excluded?
            if (item == null) {
                if (AppService.isPaused()) {
                    mServer.resumeAction();
                    return true;
                }
                else {
                    return true;
                }
            }
            else if (item.getExcluded()) {
                if (AppService.isResumed()) {
                    mServer.pauseAction();
                    return true;
                }
            }
            else if (AppService.isPaused()) {
                mServer.resumeAction();
                return true;
            }
        }
        else
        {

            if (item == null) {

                if (AppService.isActivated()) {
                    mServer.deactivateAction();
                }
                return true;
            }
            else if (item.getEnabled()) {
                if (!AppService.isActivated()) {
                    mServer.activateAction();
                    return true;
                }
            }
            else if (AppService.isActivated()) {
                mServer.deactivateAction();
                return true;
            }

            // Reached only for an entry whose activation did not change. An enabled app that is
            // already activated but not resumed gets resumed.
            if (item.getEnabled()) {
                if (!AppService.isResumed()) {
                    mServer.resumeAction();
                    return true;
                }
            }
        }

        mServer.updatePrefs();

        return true;
    }

    public void release(){
        // Resetting to the empty string means the next onRunningAppChanged for the previous
        // package runs again instead of being skipped.
        mLastPackageName = "";
        mEntity = null;
    }
}
