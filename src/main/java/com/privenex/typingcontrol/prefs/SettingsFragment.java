/*
 * Shows the settings screen from a preferences XML backed by a named SharedPreferences file, and
 * keeps it in step with the settings object from App.settings(). On creation the current settings
 * are written into the file, the screen is inflated, and the summaries of selected keys are filled
 * in. While the fragment is resumed, every change is imported back into App.settings(), and a
 * language or theme change posts a sticky restart event and recreates the activity. An
 * accessibility-permission dialog is built once in onCreate and hidden on pause.
 */
package com.privenex.typingcontrol.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.typingcontrol.App;
import com.privenex.typingcontrol.R;
import com.privenex.typingcontrol.events.RestartAppEvent;
import com.privenex.typingcontrol.permission.PermissionManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener ,Preference.OnPreferenceClickListener
{

    public static String TAG = SettingsFragment.class.getSimpleName();

    private SharedPreferences mSharedPrefs;
    private Context mContext;
    AppCompatDialog mRequestAccessibilityPermissionDialog;
    private ArrayList<String> mAutoSummaryPrefs;


    public SettingsFragment()
    {
        super();
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be an AppCompatActivity with a support action bar, or this cast or the
        // setTitle call fails.
        AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
        ActionBar actionBar = compatActivity.getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.uiSettings_windowTitle));




        ViewHelper.fixViewGroupRtl(mContext, getView());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();


        // Opened with the same name the PreferenceManager is given below, so the change listener
        // sees writes made by the preference widgets.
        mSharedPrefs = mContext.getSharedPreferences(SettingsHelper.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Writing the current settings out before inflating makes the widgets show the live
        // values.
        App.settings().exportPrefs(mSharedPrefs);

        PreferenceManager prefMan = getPreferenceManager();
        // Must be set before addPreferencesFromResource, otherwise the widgets would bind to the
        // default preferences file.
        prefMan.setSharedPreferencesName(SettingsHelper.SHARED_PREFERENCES_NAME);

        addPreferencesFromResource(R.xml.settings);

        mAutoSummaryPrefs = new ArrayList<>();
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_LANGUAGE);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_THEME);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_CURSOR_DIRECTION);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_HISTORY_DIRECTION);

        for (String pref : mAutoSummaryPrefs)
        {
            // Fills the initial summaries, since onPrefChanged updates only keys in
            // mAutoSummaryPrefs.
            onPrefChanged(pref);
        }

        // These keys are not in mAutoSummaryPrefs, so these calls only log.
        onPrefChanged(SettingsHelper.KEY_PREF_AUTOSTART_SERVER_ONBOOT);
        onPrefChanged(SettingsHelper.KEY_PREF_DISABLE_BY_AUDIO);
        onPrefChanged(SettingsHelper.KEY_PREF_ENABLE_CURSOR_CONTROL);
        onPrefChanged(SettingsHelper.KEY_PREF_ENABLE_HISTORY_NAVIGATION);

        mRequestAccessibilityPermissionDialog = PermissionManager.createRequestAccessibilityPermissionDialog(getActivity());

    }



    @Override
    public void onPause() {
        super.onPause();
        // While unregistered, edits to the file are not imported into App.settings() by this
        // fragment.
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        if(mRequestAccessibilityPermissionDialog.isShowing())
            mRequestAccessibilityPermissionDialog.hide();

    }


    public void onPrefChanged(String key) {

        LogHelper.log("onPrefChanged : " + key);


        Preference p = findPreference(key);

        if(mAutoSummaryPrefs.contains(key))
        {
            App.settings().updatePreferenceSummary(mContext, p, key);
        }

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Returning false tells the framework not to store the new value for any preference this
        // listener is set on.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {

        String key = preference.getKey();


        // Returning false leaves the click unconsumed, so the framework's default handling still
        // runs.
        return false;
    }



    @Override
    public void onResume() {
        super.onResume();
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LogHelper.log("onSharedPreferenceChanged : " + key);

        // The value is imported first so the recreated activity and the summary update read the
        // new setting.
        App.settings().importPref(key, sharedPreferences);

        if(key.equals(SettingsHelper.KEY_PREF_LANGUAGE))
        {
            // Sticky posting keeps the event for subscribers that register after it is sent, and
            // recreate reapplies the language or theme resources.
            EventBus.getDefault().postSticky(new RestartAppEvent());
            getActivity().recreate();

        }else if(key.equals(SettingsHelper.KEY_PREF_THEME))
        {
            EventBus.getDefault().postSticky(new RestartAppEvent());
            getActivity().recreate();

        }

        onPrefChanged(key);

    }


}
