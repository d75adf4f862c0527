package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of a helper around one private SharedPreferences file, named by the subclass. Listeners
 * are told of every change to the file, whoever makes it.
 */
public abstract class BasePrefsHelper {
    public static String TAG = BasePrefsHelper.class.getSimpleName();

    private Context mContext;
    private final List<PrefsListener> mPrefsListeners = new CopyOnWriteArrayList<>();

    /**
     * SharedPreferences holds its change listeners weakly, so this field keeps ours alive.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    for (PrefsListener listener : mPrefsListeners) {
                        listener.onPrefChanged(key);
                    }
                }
            };

    public static class PrefsListener {
        public void onPrefChanged(String key) {
        }
    }

    public BasePrefsHelper(Context context) {
        mContext = context;
    }

    protected abstract String getSharedPreferencesName();

    public SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getSharedPreferences().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).commit();
    }

    /**
     * For a ListPreference, shows its chosen entry as the summary; other preferences are left
     * alone.
     */
    public void updatePreferenceSummary(Context context, Preference preference, String key) {
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }

    /**
     * The listener is held until the helper goes away; adding it twice has no effect.
     */
    public void addPrefsListener(PrefsListener listener) {
        if (mPrefsListeners.isEmpty())
            getSharedPreferences().registerOnSharedPreferenceChangeListener(mChangeListener);
        if (!mPrefsListeners.contains(listener))
            mPrefsListeners.add(listener);
    }
}
