/*
 * Reads and writes the app's settings through the multi-process base helper's getters and put, in
 * the store named appSettings. Each getter falls back to a DefaultPrefs value or a fixed default
 * when nothing is stored. exportPrefs copies every screen setting into another preferences file
 * and importPref copies one key back, which keeps that file and appSettings in step. The two flags
 * are kept only in appSettings.
 */
package com.privenex.typingcontrol.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;

import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;

/**
 * The app's settings. The settings screen edits its own file (SHARED_PREFERENCES_NAME): values are
 * exported there before the screen opens and imported back, key by key, when they change.
 */
public class SettingsHelper extends BasePrefsHelperMultiProcess {
    public static String TAG = SettingsHelper.class.getSimpleName();

    /**
     * Kept apart from appSettings, the name the store itself uses.
     */
    public static String SHARED_PREFERENCES_NAME = "settings";

    /**
     * Each key names the value in both stores, so the settings screen's preferences must use the
     * same keys for the getters here to see imported values.
     */
    public static String KEY_PREF_LANGUAGE = "prefLanguage";
    public static String KEY_PREF_THEME = "prefTheme";
    public static String KEY_PREF_CURSOR_DIRECTION = "prefCursorDirection";
    public static String KEY_PREF_HISTORY_DIRECTION = "prefHistoryDirection";
    public static String KEY_PREF_AUTOSTART_SERVER_ONBOOT = "prefAutostartServerOnBoot";
    public static String KEY_PREF_DISABLE_BY_AUDIO = "prefDisableByAudio";
    public static String KEY_PREF_ENABLE_CURSOR_CONTROL = "prefEnableCursorControl";
    public static String KEY_PREF_ENABLE_HISTORY_NAVIGATION = "prefEnableHistoryNavigation";

    /**
     * These flags are not exported, so the settings screen never sees or changes them.
     */
    public static String KEY_FLAG_APP_UPGRADED = "flagAppUpgraded";
    public static String KEY_FLAG_FIRST_START = "flagFirstStart";

    public SettingsHelper(Context context) {
        super(context);
    }

    @Override
    protected String getSharedPreferencesName() {
        return "appSettings";
    }

    /**
     * Writes the current value of every setting, defaults included, into prefs.
     */
    public void exportPrefs(SharedPreferences prefs) {
        // commit writes synchronously, so the values are in place before the screen reads the
        // file. A setting that was never set goes out as its getter's default.
        prefs.edit()
                .putString(KEY_PREF_LANGUAGE, getLanguage())
                .putString(KEY_PREF_THEME, getTheme())
                .putString(KEY_PREF_CURSOR_DIRECTION, getCursorDirection())
                .putString(KEY_PREF_HISTORY_DIRECTION, getHistoryDirection())
                .putBoolean(KEY_PREF_AUTOSTART_SERVER_ONBOOT, getAutostartServerOnBoot())
                .putBoolean(KEY_PREF_DISABLE_BY_AUDIO, getDisableByAudio())
                .putBoolean(KEY_PREF_ENABLE_CURSOR_CONTROL, getEnableCursorControl())
                .putBoolean(KEY_PREF_ENABLE_HISTORY_NAVIGATION, getEnableHistoryNavigation())
                .commit();
    }

    /**
     * Takes the value of key back from prefs. Keys that prefs does not hold are left as they are.
     */
    public void importPref(String key, SharedPreferences prefs) {
        // The stored value's type picks the put overload. A Boolean, such as the audio setting, or
        // a String, such as the theme, is copied; an absent key or a value of any other type is
        // skipped.
        Object value = prefs.getAll().get(key);
        if (value instanceof Boolean) {
            put(key, (Boolean) value);
        } else if (value instanceof String) {
            put(key, (String) value);
        }
    }

    /**
     * A list preference shows its chosen entry as its summary.
     */
    public void updatePreferenceSummary(Context context, Preference preference, String key) {
        // Other preference types keep the summary they already have.
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }

    public String getLanguage() {
        return getString(KEY_PREF_LANGUAGE, "");
    }

    public String getTheme() {
        return getString(KEY_PREF_THEME, DefaultPrefs.THEME);
    }

    public String getCursorDirection() {
        return getString(KEY_PREF_CURSOR_DIRECTION, DefaultPrefs.CURSOR_DIRECTION);
    }

    public String getHistoryDirection() {
        return getString(KEY_PREF_HISTORY_DIRECTION, DefaultPrefs.HISTORY_DIRECTION);
    }

    public boolean getAutostartServerOnBoot() {
        return getBoolean(KEY_PREF_AUTOSTART_SERVER_ONBOOT, DefaultPrefs.AUTOSTART_SERVER_ONBOOT);
    }

    public boolean getDisableByAudio() {
        return getBoolean(KEY_PREF_DISABLE_BY_AUDIO, DefaultPrefs.DISABLE_BY_AUDIO);
    }

    public boolean getEnableCursorControl() {
        return getBoolean(KEY_PREF_ENABLE_CURSOR_CONTROL, DefaultPrefs.ENABLE_CURSOR_CONTROL);
    }

    public boolean getEnableHistoryNavigation() {
        return getBoolean(KEY_PREF_ENABLE_HISTORY_NAVIGATION, DefaultPrefs.ENABLE_HISTORY_NAVIGATION);
    }

    public boolean getIsAppUpgraded() {
        // Read by App.onCreate to restore the pro state; set true by Upgrader after a paid
        // purchase.
        return getBoolean(KEY_FLAG_APP_UPGRADED, false);
    }

    public void setIsAppUpgraded(boolean upgraded) {
        put(KEY_FLAG_APP_UPGRADED, upgraded);
    }

    public boolean getIsFirstStart() {
        // True until App.onCreate loads the initial excluded apps and sets it false, so that
        // loading runs once for as long as the store is kept.
        return getBoolean(KEY_FLAG_FIRST_START, true);
    }

    public void setIsFirstStart(boolean firstStart) {
        put(KEY_FLAG_FIRST_START, firstStart);
    }
}
