package com.privenex.typingcontrol;

import android.app.Application;
import android.content.Context;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LocaleContextWrapper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.typingcontrol.prefs.SettingsHelper;
import com.privenex.typingcontrol.pro.ProHelper;
import com.privenex.typingcontrol.utils.DataUtil;

/**
 * The application. Holds the process-wide settings and the pro state, and fills the initial
 * excluded apps on the first start.
 */
public class App extends Application {
    public static String TAG = App.class.getSimpleName();

    private static App sInstance;
    private static SettingsHelper sSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.log(TAG, "onCreate");
        sInstance = this;
        Gtaf.init(this);
        sSettings = new SettingsHelper(this);

        ProHelper.applyProState(settings().getIsAppUpgraded());

        if (settings().getIsFirstStart()) {
            DataUtil.loadInitialExcludedApps(this);
            settings().setIsFirstStart(false);
        }
    }

    public static Context getContext() {
        return sInstance;
    }

    /**
     * The application context in the language chosen in the settings.
     */
    public static Context getLocalizedContext() {
        return LocaleContextWrapper.wrap(sInstance, settings().getLanguage());
    }

    public static SettingsHelper settings() {
        return sSettings;
    }

    public static boolean isPro() {
        return ProHelper.isPro();
    }
}
