/*
 * Tests the main screen through Robolectric: the stored-app list and its order, the app picker,
 * the free limit on apps, the per-row state button, long-press removal, the per-app settings round
 * trip, the ad footer and global mode. Each test installs packages through the package manager
 * shadow, seeds TargetAppDB directly, and then builds MainActivity. Because the list fills in the
 * background, tests wait for an exact row count before reading rows. The base class's tearDown
 * resets the singletons, so every test starts with an empty database.
 */
package com.privenex.typingcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.privenex.billing.StorePurchases;
import com.privenex.tafad.providers.PlaceholderAdProvider;
import com.privenex.typingcontrol.db.TargetAppDB;
import com.privenex.typingcontrol.db.TargetAppEntity;
import com.privenex.typingcontrol.perapp.PerAppSettingsActivity;
import com.privenex.typingcontrol.pro.ProConfig;
import com.privenex.typingcontrol.pro.Upgrader;
import com.privenex.typingcontrol.server.ServerState;
import com.privenex.typingcontrol.ui.SettingsActivity;
import com.privenex.typingcontrol.ui.listDialog.Entry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UiMainScreenTest extends UiBaseTest {

    /**
     * Writes an activation-list entry straight into the database, which must happen before the
     * activity is built so the first list load sees it.
     */
    private TargetAppEntity store(String pkg, boolean enabled) {
        TargetAppEntity e = new TargetAppEntity(pkg, TargetAppEntity.LIST_TYPE_ACTIVATION, enabled);
        TargetAppDB.add(e);
        return e;
    }

    /**
     * Reads only the rows attached to the RecyclerView, in their on-screen order; rows that are
     * not laid out are not counted.
     */
    private List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
        }
        return out;
    }

    /**
     * Waits for exactly that many child rows; a count that overshoots or never settles fails after
     * the 5 s limit of waitFor.
     */
    private RecyclerView listOf(MainActivity a, int rows) throws Exception {
        RecyclerView list = a.findViewById(R.id.list);
        waitFor(rows + " rows", () -> list.getChildCount() == rows);
        return list;
    }

    /**
     * Four entries are stored but com.gone is not installed, so the screen shows three rows and
     * drops that entry from the database while loading.
     */
    @Test
    public void mainScreenListsStoredAppsByGroupAndLabelAndOpensSettings() throws Exception {
        install("com.z", "Zulu", false);
        install("com.b", "Beta", false);
        install("com.a", "Alpha", false);
        store("com.z", true);
        store("com.gone", true);
        store("com.a", false);
        store("com.b", true);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        assertEquals("Typing Control", toolbar.getTitle().toString());
        RecyclerView list = listOf(a, 3);
        // Enabled entries come first, sorted by label (Beta, Zulu), followed by the disabled
        // Alpha.
        assertEquals(Arrays.asList("Beta", "Zulu", "Alpha"), titles(list));
        assertNull(TargetAppDB.getOneByPackage("com.gone"));
        assertFalse(((SwitchCompat) a.findViewById(R.id.start_server)).isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.global_activation_panel).getVisibility());

        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * com.u.c is already stored, so the picker leaves it out. The rows become header 0 "User
     * apps", Alpha, Bravo, header 3 "System apps" and Zed, with user apps listed before system
     * ones.
     */
    @Test
    public void pickerLeavesStoredAppsOutAndStoresChosenOnesEnabled() throws Exception {
        install("com.u.b", "Bravo", false);
        install("com.u.a", "Alpha", false);
        install("com.u.c", "Charlie", false);
        install("com.s.z", "Zed", true);
        store("com.u.c", false);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = listOf(a, 1);
        ListView lv = openPicker(a);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) {
            entries.add(((Entry) lv.getItemAtPosition(i)).getTitle());
        }
        assertEquals(Arrays.asList("User apps", "Alpha", "Bravo", "System apps", "Zed"), entries);
        assertFalse(lv.getAdapter().isEnabled(0));
        assertFalse(lv.getAdapter().isEnabled(3));

        // Positions 1 and 4 are Alpha and Zed, so the list grows from 1 row to 3. The unchecked
        // Bravo is never stored.
        pick(lv, 1, 4);
        listOf(a, 3);
        TargetAppEntity added = TargetAppDB.getOneByPackage("com.u.a");
        assertEquals(TargetAppEntity.LIST_TYPE_ACTIVATION, added.getListType());
        assertTrue(added.getEnabled());
        assertTrue(TargetAppDB.getOneByPackage("com.s.z").getEnabled());
        assertNull(TargetAppDB.getOneByPackage("com.u.b"));
    }

    /**
     * With a limit of N, N+1 apps are installed and N-1 stored, which leaves two in the picker.
     * Picking both adds only one, bringing the total to N, and then the max-apps alert opens.
     */
    @Test
    public void freeLimitAddsUpToMaxThenShowsProAlertWhoseButtonBuys() throws Exception {
        for (int i = 0; i < ProConfig.RESTRICTION_MAX_APPS + 1; i++) install("com.p" + i, "P" + i, false);
        for (int i = 0; i < ProConfig.RESTRICTION_MAX_APPS - 1; i++) store("com.p" + i, true);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        listOf(a, ProConfig.RESTRICTION_MAX_APPS - 1);
        pick(openPicker(a), 1, 2);

        assertEquals(ProConfig.RESTRICTION_MAX_APPS, TargetAppDB.getAll().size());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(a.getString(R.string.pro_proFeatureDialog_maxAppsRestrictionMsg),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The purchase is recorded before the alert's buy button is pressed, so the upgrade it
        // starts succeeds and App.isPro turns true.
        StorePurchases.recordPaid(Upgrader.ITEM_PRO);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("pro", App::isPro);
    }

    /**
     * Reads the tint through the private mTint field of the drawable's constant state and returns
     * the default colour of that ColorStateList.
     */
    private static int tint(View stateIcon) {
        Drawable d = ((ImageButton) stateIcon).getDrawable();
        return ((ColorStateList) ReflectionHelpers.getField(d.getConstantState(), "mTint")).getDefaultColor();
    }

    /**
     * One enabled app. A click on its state icon disables it in the database and retints the icon.
     * The row is fetched again after the click because it may have been rebound.
     */
    @Test
    public void stateButtonFlipsEnabledSavesItAndRetintsTheIcon() throws Exception {
        install("com.a", "Alpha", false);
        store("com.a", true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = listOf(a, 1);
        View icon = list.getChildAt(0).findViewById(R.id.state_icon);
        assertEquals(a.getColor(R.color.app_enabled), tint(icon));

        icon.performClick();
        idle();
        assertFalse(TargetAppDB.getOneByPackage("com.a").getEnabled());
        assertEquals(a.getColor(R.color.app_disabled), tint(list.getChildAt(0).findViewById(R.id.state_icon)));
    }

    /**
     * A long press opens a menu whose first item is Remove. Choosing it deletes both the adapter
     * row and the database entry, leaving one of two.
     */
    @Test
    public void longPressRemoveDeletesRowAndEntry() throws Exception {
        install("com.a", "Alpha", false);
        install("com.b", "Beta", false);
        store("com.a", true);
        store("com.b", true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = listOf(a, 2);
        assertTrue(list.getChildAt(0).performLongClick());
        idle();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Remove", menu.getAdapter().getItem(0).toString());
        menu.clickOnItem(0);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertNull(TargetAppDB.getOneByPackage("com.a"));
        assertEquals(1, TargetAppDB.getAll().size());
    }

    /**
     * The first row is Alpha, so the click opens PerAppSettingsActivity for com.a. The main
     * activity is paused first, as the system would do.
     */
    @Test
    public void rowOpensPerAppSettingsSavedOnPauseAndMainListRefreshes() throws Exception {
        install("com.a", "Alpha", false);
        install("com.b", "Beta", false);
        store("com.a", true);
        store("com.b", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = listOf(main.get(), 2);
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(list));
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PerAppSettingsActivity.class.getName(), intent.getComponent().getClassName());

        main.pause();
        ActivityController<PerAppSettingsActivity> per = Robolectric.buildActivity(PerAppSettingsActivity.class, intent).setup();
        PreferenceFragment f = (PreferenceFragment) per.get().getFragmentManager().findFragmentById(R.id.content);
        assertTrue(((CheckBoxPreference) f.findPreference("prefEnabled")).isChecked());
        // An activation-list entry gets no prefExcluded preference.
        assertNull(f.findPreference("prefExcluded"));
        // These clicks turn enabled off and custom settings on. Nothing is saved until per.pause()
        // below.
        clickPref(per.get(), "prefEnabled");
        clickPref(per.get(), "prefUseCustomSettings");
        Toolbar toolbar = per.get().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        per.pause();
        TargetAppEntity saved = TargetAppDB.getOneByPackage("com.a");
        assertFalse(saved.getEnabled());
        assertTrue(saved.getUseCustomSettings());
        // Resuming reloads the list: Alpha, now disabled, moves behind the enabled Beta.
        main.resume();
        per.stop().destroy();
        waitFor("refreshed list", () -> titles(list).equals(Arrays.asList("Beta", "Alpha")));
    }

    /**
     * The free footer shows the ad from the placeholder provider. The second half checks that a
     * late ad survives fragment removal, and the third that pro shows no footer.
     */
    @Test
    public void freeFooterShowsTheAdAndProShowsNone() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("ad", () -> a.findViewById(R.id.footer).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.ad_title) != null);
        assertEquals("Placeholder ad", ((TextView) a.findViewById(R.id.ad_title)).getText().toString());
        // Ads that come in just before the screen's fragment goes are dropped, not bound to it.
        Fragment main = a.getSupportFragmentManager().findFragmentById(R.id.content);
        a.adHelper().client().addProvider(new PlaceholderAdProvider(a));
        // Waits while the main looper is idle, up to 5 s, so the new provider's ad has been posted
        // before the fragment is removed.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        a.getSupportFragmentManager().beginTransaction().remove(main).commitNow();
        idle();

        upgradeToPro();
        MainActivity pro = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing in the pro screen can be awaited directly, so settle gives the background loads
        // time to finish before the footer is checked.
        settle();
        assertEquals(View.GONE, pro.findViewById(R.id.footer).getVisibility());
        assertNull(pro.findViewById(R.id.ad_title));
    }

    /**
     * With accessibility enabled and the server state set to started, activated and global, both
     * switches come up checked. In global mode the exception-list entry (Beta) is listed ahead of
     * the activation-list one (Alpha).
     */
    @Test
    public void globalModeListsExcludedFirstTogglesExclusionAndAddsExceptions() throws Exception {
        enableAccessibility();
        ServerState.i().setStarted(true);
        ServerState.i().setActivated(true);
        ServerState.i().setGlobalActivation(true);
        install("com.a", "Alpha", false);
        install("com.b", "Beta", false);
        install("com.c", "Charlie", false);
        store("com.a", true);
        TargetAppDB.add(new TargetAppEntity("com.b", TargetAppEntity.LIST_TYPE_EXCEPTION, false));

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((SwitchCompat) a.findViewById(R.id.start_server)).isChecked());
        assertTrue(((SwitchCompat) a.findViewById(R.id.global_activation)).isChecked());
        RecyclerView list = listOf(a, 2);
        assertEquals(Arrays.asList("Beta", "Alpha"), titles(list));
        // Row 1 is Alpha. In global mode the state icon toggles exclusion instead of enabled and
        // tints the icon with app_excluded.
        list.getChildAt(1).findViewById(R.id.state_icon).performClick();
        idle();
        assertTrue(TargetAppDB.getOneByPackage("com.a").getExcluded());
        assertEquals(a.getColor(R.color.app_excluded), tint(list.getChildAt(1).findViewById(R.id.state_icon)));

        // com.a and com.b are stored, so position 1 is Charlie. In global mode it is stored as an
        // exception-list entry with excluded set.
        pick(openPicker(a), 1);
        listOf(a, 3);
        TargetAppEntity added = TargetAppDB.getOneByPackage("com.c");
        assertEquals(TargetAppEntity.LIST_TYPE_EXCEPTION, added.getListType());
        assertTrue(added.getExcluded());
    }
}
