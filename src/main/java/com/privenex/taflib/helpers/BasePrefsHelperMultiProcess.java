package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of a helper around one SharedPreferences file, named by the subclass, that may be read
 * from several processes: the file is opened with MODE_MULTI_PROCESS on every access, so it is
 * reloaded when another process has changed it, and writes are committed at once. After each put
 * that changes a value the listeners are told directly, on the calling thread.
 */
public abstract class BasePrefsHelperMultiProcess {
    public static String TAG = BasePrefsHelperMultiProcess.class.getSimpleName();

    public static final int TYPE_BOOLEAN = 0;
    public static final int TYPE_STRING = 1;

    protected Context mContext;

    /** The type (TYPE_*) of each key a subclass declared with setPrefType. */
    protected final Map<String, Integer> mPrefTypes = new HashMap<>();

    private final List<PrefsListener> mPrefsListeners = new CopyOnWriteArrayList<>();

    public interface PrefsListener {
        void onPrefChanged(String key);
    }

    public BasePrefsHelperMultiProcess(Context context) {
        mContext = context;
    }

    protected abstract String getSharedPreferencesName();

    public void setPrefType(String key, int type) {
        mPrefTypes.put(key, type);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getSharedPreferences().getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return getSharedPreferences().getString(key, defValue);
    }

    public void put(String key, boolean value) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs.contains(key) && prefs.getBoolean(key, value) == value) return;
        prefs.edit().putBoolean(key, value).commit();
        notifyPrefsListeners(key);
    }

    public void put(String key, String value) {
        SharedPreferences prefs = getSharedPreferences();
        if (prefs.contains(key) && TextUtils.equals(value, prefs.getString(key, null))) return;
        prefs.edit().putString(key, value).commit();
        notifyPrefsListeners(key);
    }

    /**
     * The listener is held until it is removed; adding it twice has no effect.
     */
    public void addPrefsListener(PrefsListener listener) {
        if (!mPrefsListeners.contains(listener))
            mPrefsListeners.add(listener);
    }

    public void removePrefsListener(PrefsListener listener) {
        mPrefsListeners.remove(listener);
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(getSharedPreferencesName(), Context.MODE_MULTI_PROCESS);
    }

    private void notifyPrefsListeners(String key) {
        for (PrefsListener listener : mPrefsListeners) {
            listener.onPrefChanged(key);
        }
    }
}
