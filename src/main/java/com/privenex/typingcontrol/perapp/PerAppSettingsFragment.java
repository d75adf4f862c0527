/*
 * Shows the per-app flags as preferences bound to the same preference file the helper reads and
 * writes, so edits made here land where the activity later copies them into the entity. Depending
 * on global activation, it hides either the enabled switch or the excluded switch. While resumed,
 * it listens for preference changes and routes each key to onPrefChanged, which refreshes
 * summaries for keys in mAutoSummaryPrefs.
 */
package com.privenex.typingcontrol.perapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.typingcontrol.R;
import com.privenex.typingcontrol.logic.AppController;
import com.privenex.typingcontrol.server.ServerManager;

import java.util.ArrayList;

public class PerAppSettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener ,
        Preference.OnPreferenceClickListener{

    public static String TAG = PerAppSettingsFragment.class.getSimpleName();

    private Context mContext;
    PerAppSettingsHelper mSettingsHelper;
    private AppController mController;
    private ArrayList<String> mAutoSummaryPrefs;
    private Preference mEnabledPref;
    private Preference mExcludedPref;
    private PreferenceCategory mScrollCat;
    private PreferenceCategory mPagingcat;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ViewHelper.fixViewGroupRtl(mContext, getView());

        // Global mode works by exclusion and per-app mode by enabling, so only the switch that
        // matches the current mode stays visible.
        if ( ServerManager.isGloballyActivated())
            getPreferenceScreen().removePreference(mEnabledPref);
        else
            getPreferenceScreen().removePreference(mExcludedPref);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        // Must come before addPreferencesFromResource so the inflated preferences read and write
        // perAppPrefs instead of the default preference file.
        getPreferenceManager().setSharedPreferencesName(PerAppSettingsHelper.SHARED_PREFERENCES_NAME);

        addPreferencesFromResource(R.xml.perapp_settings);

        // The host activity must implement AppController, or this cast throws ClassCastException.
        mController = (AppController) getActivity();
        mSettingsHelper = PerAppSettingsHelper.i(mContext);

        // Both references are kept because onActivityCreated removes one of them from the screen.
        mEnabledPref = findPreference(PerAppSettingsHelper.KEY_PREF_ENABLED);
        mExcludedPref = findPreference(PerAppSettingsHelper.KEY_PREF_EXCLUDED);


        mAutoSummaryPrefs = new ArrayList<String>();

        for (String key : mAutoSummaryPrefs) {
            onPrefChanged(key);
        }


        onPrefChanged(PerAppSettingsHelper.KEY_PREF_USE_CUSTOM_SETTINGS);


    }



    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so changes are handled only while the fragment
        // is resumed.
        mSettingsHelper.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }


    public void onPrefChanged(String key) {
        LogHelper.log("onPrefChanged : "+ key);
        Preference pref = findPreference(key);

        // Keys not in mAutoSummaryPrefs are ignored. findPreference can return null for a key that
        // has no preference on this screen.
        if ( mAutoSummaryPrefs.contains(key))
        {
            LogHelper.log("mAutoSummaryPrefs.contains : "+ key);
            mSettingsHelper.updatePreferenceSummary(mContext, pref, key);
            return;
        }

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        boolean ret = false;



        return ret;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        boolean ret = false;



        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();

        mSettingsHelper.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        LogHelper.log("onSharedPreferenceChanged : "+ key);
        onPrefChanged(key);
    }

    @Override
    public void onStop() {
        super.onStop();


    }
}
