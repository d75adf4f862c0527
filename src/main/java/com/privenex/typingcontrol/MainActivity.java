/*
 * Sets the screen up in the chosen language and theme, places MainFragment under the toolbar and
 * gives the fragment the ad helper and upgrader through AppController. An intent carrying
 * ACTION_ACCESSIBILITY_ERROR opens the accessibility error dialog, whether it starts the screen or
 * reaches it later. While resumed, the screen listens for a sticky RestartAppEvent and rebuilds
 * itself when one comes.
 */
package com.privenex.typingcontrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privenex.taflib.helpers.LocaleContextWrapper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.typingcontrol.ad.AdHelper;
import com.privenex.typingcontrol.events.RestartAppEvent;
import com.privenex.typingcontrol.logic.AppController;
import com.privenex.typingcontrol.main.MainFragment;
import com.privenex.typingcontrol.permission.PermissionManager;
import com.privenex.typingcontrol.pro.Upgrader;
import com.privenex.typingcontrol.ui.SettingsActivity;
import com.privenex.typingcontrol.utils.UiUtil;

import de.greenrobot.event.EventBus;

/**
 * The launcher screen. Hosts MainFragment under a toolbar and gives it the ad helper and the
 * upgrader.
 */
public class MainActivity extends AppCompatActivity implements AppController {
    public static String TAG = MainActivity.class.getSimpleName();
    public static String ACTION_ACCESSIBILITY_ERROR = "typingcontrol.action.accessibilityError";

    private AdHelper mAdHelper;
    private Upgrader mUpgrader;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before any resources are read, makes the screen's strings and layouts
        // follow the language in the settings.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, App.settings().getLanguage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These run before super.onCreate. Anything applyTheme sets is in place when the window is
        // built, and a fragment restored inside super.onCreate already finds the helpers through
        // adHelper() and upgrader().
        UiUtil.applyTheme(this);
        mAdHelper = new AdHelper(this);
        mUpgrader = new Upgrader(this);
        super.onCreate(savedInstanceState);
        LogHelper.log(TAG, "onCreate");

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // After a recreation the fragment manager restores MainFragment itself; replacing it again
        // would throw away the restored fragment and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, new MainFragment())
                    .commit();
        }
        processIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles an intent delivered to the instance that is already running, which the call in
        // onCreate does not see.
        processIntent(intent);
    }

    private void processIntent(Intent intent) {
        if (intent != null && ACTION_ACCESSIBILITY_ERROR.equals(intent.getAction())) {
            PermissionManager.createAccessibilityErrorDialog(this).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A language or theme change made on the settings screen arrives here as a sticky event.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdHelper.release();
        mUpgrader.release();
    }

    public void onEvent(RestartAppEvent event) {
        // The sticky event is removed first. Otherwise the recreated screen would get it again
        // when it registers in onResume, and would recreate itself again without end.
        EventBus.getDefault().removeStickyEvent(event);
        recreate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public AdHelper adHelper() {
        return mAdHelper;
    }

    @Override
    public Upgrader upgrader() {
        return mUpgrader;
    }
}
