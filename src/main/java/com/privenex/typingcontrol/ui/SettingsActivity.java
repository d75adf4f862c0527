/*
 * Shows the app's settings screen. The base context is wrapped with the language from the app
 * settings, and the settings theme is applied before the activity is created. A toolbar becomes
 * the support action bar with an up arrow, and a SettingsFragment fills the content area on first
 * creation only. The up arrow is handled as a back press.
 */
package com.privenex.typingcontrol.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privenex.taflib.helpers.LocaleContextWrapper;
import com.privenex.typingcontrol.App;
import com.privenex.typingcontrol.R;
import com.privenex.typingcontrol.prefs.SettingsFragment;
import com.privenex.typingcontrol.utils.UiUtil;

/**
 * Hosts SettingsFragment under a toolbar that serves as the support action bar.
 */
public class SettingsActivity extends AppCompatActivity {
    public static String TAG = SettingsActivity.class.getSimpleName();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so every resource this activity loads resolves in the chosen
        // language.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, App.settings().getLanguage()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the window and the inflated views pick it up.
        UiUtil.applySettingsTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_perapp_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreate the framework fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
