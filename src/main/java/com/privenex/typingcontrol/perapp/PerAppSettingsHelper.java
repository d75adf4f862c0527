/*
 * Keeps the three per-app flags of the app being edited in one shared preference file,
 * perAppPrefs, with false as the default for each. loadSettings copies an entity's flags into the
 * file and storeSettings copies them back. One app is edited at a time, through the single
 * process-wide instance returned by i.
 */
package com.privenex.typingcontrol.perapp;

import android.content.Context;

import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.typingcontrol.db.TargetAppEntity;

public class PerAppSettingsHelper extends BasePrefsHelper
{

    public static String TAG = PerAppSettingsHelper.class.getSimpleName();
    public static String SHARED_PREFERENCES_NAME = "perAppPrefs";

    public static String KEY_PREF_ENABLED = "prefEnabled";
    public static String KEY_PREF_EXCLUDED = "prefExcluded";
    public static String KEY_PREF_USE_CUSTOM_SETTINGS = "prefUseCustomSettings";

    private static PerAppSettingsHelper sInstance = null;

    public PerAppSettingsHelper(Context context) {
        super(context);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Only the first
     * caller's context reaches the constructor, and contexts passed later are ignored.
     */
    public static PerAppSettingsHelper i( Context context ) {
        synchronized(PerAppSettingsHelper.class) {

            if (sInstance == null) {
                sInstance = new PerAppSettingsHelper(context);
            }
            return sInstance;
        }

    }

    public boolean getEnabled() {
        return getBoolean( KEY_PREF_ENABLED, false);
    }

    public boolean getExcluded() {
        return getBoolean( KEY_PREF_EXCLUDED, false);
    }

    @Override
    protected String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }

    public boolean getUseCustomSettings() {
        return getBoolean( KEY_PREF_USE_CUSTOM_SETTINGS, false);
    }



    /**
     * Overwrites all three stored values, so nothing from a previously edited app carries over.
     */
    public void loadSettings(TargetAppEntity entity) {
        setEnabled(entity.getEnabled());
        setExcluded(entity.getExcluded());
        setUseCustomSettings(entity.getUseCustomSettings());
    }



    public void setEnabled(boolean enabled) {
        putBoolean( KEY_PREF_ENABLED, enabled);
    }

    public void setExcluded(boolean excluded) {
        putBoolean( KEY_PREF_EXCLUDED, excluded);
    }

    public void setUseCustomSettings(boolean customSettings) {
        putBoolean( KEY_PREF_USE_CUSTOM_SETTINGS, customSettings);
    }


    public void storeSettings(TargetAppEntity entity) {

        // Writes only into the entity. The caller must persist it, as the activity does with
        // TargetAppDB.update.
        entity.setEnabled(getEnabled());
        entity.setExcluded(getExcluded());
        entity.setUseCustomSettings(getUseCustomSettings());
    }

}
