/*
 * Drives SettingsActivity and MainActivity under Robolectric to check three things: the settings
 * list shows the chosen entry of each list preference, picking an entry or clicking a row writes
 * to App.settings(), and a theme or language change rebuilds both open screens. The helpers all
 * work on the PreferenceFragment held in R.id.content. choose opens a list preference's dialog and
 * clicks one item by position, and summary reads back what the row displays.
 */
package com.privenex.typingcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceFragment;

import androidx.appcompat.widget.Toolbar;

import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.typingcontrol.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class UiSettingsScreenTest extends UiBaseTest {

    private static PreferenceFragment fragment(Activity a) {
        // The screen uses a framework PreferenceFragment, so it is found through
        // getFragmentManager rather than a support manager.
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.content);
    }

    /** Clicks the list preference's row and picks its entry at the given index. */
    private static void choose(Activity a, String key, int entry) {
        clickPref(a, key);
        // The list's choices appear in the most recently shown AlertDialog, and clickOnItem picks
        // by position, so index 1 is the second entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        idle();
    }

    private static String summary(Activity a, String key) {
        // String.valueOf turns a null summary into "null", so a failing assertion shows a mismatch
        // instead of throwing.
        return String.valueOf(fragment(a).findPreference(key).getSummary());
    }

    @Test
    public void settingsShowChosenEntriesAndStoreChangedValues() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Settings", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("System", summary(a, "prefLanguage"));
        assertEquals("Light", summary(a, "prefTheme"));
        assertEquals("Volume up moves right", summary(a, "prefCursorDirection"));

        // After picking entry 1, both the stored value and the row's summary must change, so the
        // summary follows later choices and not only the initial value.
        choose(a, "prefCursorDirection", 1);
        assertEquals("lr", App.settings().getCursorDirection());
        assertEquals("Volume up moves left", summary(a, "prefCursorDirection"));
        choose(a, "prefHistoryDirection", 1);
        assertEquals("lr", App.settings().getHistoryDirection());
        assertEquals("Volume up moves left", summary(a, "prefHistoryDirection"));
        // Each click flips the row's stored boolean once, so the expected results say the first
        // two rows start false and the last two start true.
        clickPref(a, "prefAutostartServerOnBoot");
        clickPref(a, "prefDisableByAudio");
        clickPref(a, "prefEnableCursorControl");
        clickPref(a, "prefEnableHistoryNavigation");
        assertTrue(App.settings().getAutostartServerOnBoot());
        assertTrue(App.settings().getDisableByAudio());
        assertFalse(App.settings().getEnableCursorControl());
        assertFalse(App.settings().getEnableHistoryNavigation());
    }

    @Test
    public void themeAndLanguageChangesRecreateSettingsAndMainScreens() {
        // MainActivity is paused behind the settings screen, and its first instance is kept so
        // recreation can be detected afterwards.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity before = main.get();
        main.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity s = settings.get();
        choose(s, "prefTheme", 1);
        assertEquals("dark", App.settings().getTheme());
        // settings.get() is used from here on because the theme choice may already have replaced
        // the activity that s refers to.
        choose(settings.get(), "prefLanguage", 1);
        assertEquals("en", App.settings().getLanguage());
        // A different instance in the controller proves the settings screen was recreated rather
        // than updated in place.
        assertNotSame(s, settings.get());
        assertEquals("Dark", summary(settings.get(), "prefTheme"));
        assertEquals("en", settings.get().getResources().getConfiguration().getLocales().get(0).toString());

        settings.pause();
        // Returning to the main screen and idling lets any pending recreation run before its
        // instance and theme are checked.
        main.resume();
        idle();
        assertNotSame(before, main.get());
        // The resolved colorPrimary attribute must equal the dark theme's primary color, so the
        // recreated main screen uses the dark theme.
        assertEquals(main.get().getColor(R.color.darkTheme_primary), ThemeHelper.getColor(main.get(), R.attr.colorPrimary));
        assertEquals("en", main.get().getResources().getConfiguration().getLocales().get(0).toString());
    }
}
