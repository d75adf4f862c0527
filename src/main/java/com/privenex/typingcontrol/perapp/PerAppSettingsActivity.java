/*
 * Edits the per-app settings of one stored app, chosen by the package name in the launching
 * intent. The entity's flags are copied into the shared preferences helper before the preference
 * fragment is attached, and the fragment edits those preferences. On every pause the activity
 * copies them back into the entity and writes it to TargetAppDB. onDestroy posts
 * PerAppListChangeddEvent, and a new intent reloads the target and rebuilds the fragment.
 */
package com.privenex.typingcontrol.perapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.taflib.helpers.LocaleContextWrapper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.typingcontrol.App;
import com.privenex.typingcontrol.R;
import com.privenex.typingcontrol.ad.AdHelper;
import com.privenex.typingcontrol.db.TargetAppDB;
import com.privenex.typingcontrol.db.TargetAppEntity;
import com.privenex.typingcontrol.events.PerAppListChangeddEvent;
import com.privenex.typingcontrol.logic.AppController;
import com.privenex.typingcontrol.pro.ProHelper;
import com.privenex.typingcontrol.pro.Upgrader;
import com.privenex.typingcontrol.ui.SettingsActivity;
import com.privenex.typingcontrol.utils.UiUtil;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class PerAppSettingsActivity extends AppCompatActivity
            implements
            AppController
{
    PerAppSettingsHelper mSettingsHelper;

    private Upgrader mUpgrader;
    /**
     * Set by processIntent, and null after a lookup miss, which makes updateSettings return
     * without saving. An intent without the package extra leaves the previous value in place.
     */
    private TargetAppEntity mApp;

    public static String KEY_TARGET_APP = "keyTargetApp";
    private Context mContext;
    private PrefsListenerImpl mPrefsListener;

    public static String TAG = PerAppSettingsActivity.class.getSimpleName();

    private void setupListeners(){

    }

    private void setupActionbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle( getResources().getString(R.string.uiPerappSettings_windowTitle));
    }

    /**
     * Must run after setupActionbar, because it sets the subtitle on the support action bar. A
     * missing extra or a package not found in TargetAppDB is only logged. In that case the
     * preferences are not reloaded and keep whatever values they already held.
     */
    private void processIntent(Intent intent)
    {
        if ( intent == null)
        {
            return;
        }

        Exception ex = null;
        String packageName = intent.getStringExtra(KEY_TARGET_APP);
        LogHelper.log(TAG,"processIntent pkg "+ packageName);
        if ( packageName != null)
        {
            mApp = TargetAppDB.getOneByPackage(packageName);

            if ( mApp != null ) {
                getSupportActionBar().setSubtitle(PackageHelper.getAppLabel(mContext, mApp.getPackage()));
                // Must happen before the fragment is created, because the fragment shows its
                // values from this same preference file.
                mSettingsHelper.loadSettings(mApp);

            }
            else {
                ex = new Exception("Pakage not found in db");
            }
        }
        else
        {
            ex = new Exception("packageName is null");
        }

        if ( ex != null)
            LogHelper.logx(TAG,ex);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language from the app settings, so resources resolve in
        // that locale.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, App.settings().getLanguage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;

        // Applied before super.onCreate so the theme is in place before any view is inflated.
        UiUtil.applyTheme(this);

        super.onCreate(savedInstanceState);

        ProHelper.applyProState(App.settings().getIsAppUpgraded());

        mUpgrader = new Upgrader(this);

        setContentView(R.layout.activity_perapp_settings);

        mPrefsListener = new PrefsListenerImpl(this);
        mSettingsHelper = PerAppSettingsHelper.i(mContext);

        mSettingsHelper.addPrefsListener(mPrefsListener);

        Intent intent = getIntent();

        setupActionbar();

        processIntent(intent);

        // Added after processIntent so the fragment reads the values just loaded for the target
        // app.
        getFragmentManager().beginTransaction()
                .replace(R.id.content, new PerAppSettingsFragment())
                .commit();

    }






    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.perapp_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        EventBus.getDefault().post(  new PerAppListChangeddEvent() );

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        processIntent(intent);
        // processIntent has just loaded new values into the preferences, so the fragment is
        // rebuilt to show them.
        refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                openSettings();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause persists edits even if the process is later killed before
        // onDestroy.
        updateSettings();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if ( mUpgrader != null)
            mUpgrader.release();
    }

    private void openSettings(){
        Intent intent = new Intent(PerAppSettingsActivity.this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Removes the current fragment in one transaction and adds a fresh one in another. Both
     * commits are scheduled and then run in order on the main thread.
     */
    public void refresh(){


        getFragmentManager().beginTransaction().
                        remove(getFragmentManager().findFragmentById(R.id.content)).commit();
        getFragmentManager().beginTransaction()
                .replace(R.id.content, new PerAppSettingsFragment())
                .commit();


    }

    private void updateSettings() {

        if (mApp == null) {
            return;
        }

        LogHelper.log(TAG,"package : "+ mApp.getPackage());

        mSettingsHelper.storeSettings(mApp);
        TargetAppDB.update(mApp);
    }

    @Override
    public AdHelper adHelper() {
        // This screen provides no AdHelper, so AppController callers get null here.
        return null;
    }

    @Override
    public Upgrader upgrader() {
        return mUpgrader;
    }

    private void onPrefChanged(String key){

    }

    private static class PrefsListenerImpl extends BasePrefsHelper.PrefsListener
    {
        /**
         * Held weakly so that the listener, once handed to the long-lived helper, does not keep a
         * finished activity reachable. Callbacks that arrive after the activity is collected are
         * dropped.
         */
        WeakReference<PerAppSettingsActivity> outerPtr;

        public PrefsListenerImpl(PerAppSettingsActivity activity)
        {
            super();
            outerPtr = new WeakReference<PerAppSettingsActivity>(activity);
        }

        @Override
        public void onPrefChanged(String key) {
            PerAppSettingsActivity parent = outerPtr.get();

            if ( parent == null) return;

            parent.onPrefChanged(key);
        }
    }

}
