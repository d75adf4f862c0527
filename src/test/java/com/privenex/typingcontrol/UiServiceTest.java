/*
 * Tests the start switch, the global switch and the foreground notification against AppService.
 * Robolectric only records started-service intents, so runNextServiceIntent and serveUntil deliver
 * them to a single AppService instance and then poll ServerManager until its state changes.
 * connectAccessibility provides a connected accessibility service, which starting the server
 * needs. Notification actions are found by title and fired through their PendingIntents, and
 * serveUntil delivers whatever service intents they cause.
 */
package com.privenex.typingcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.privenex.typingcontrol.db.TargetAppDB;
import com.privenex.typingcontrol.db.TargetAppEntity;
import com.privenex.typingcontrol.perapp.PerAppSettingsActivity;
import com.privenex.typingcontrol.server.AppAccessibilityService72;
import com.privenex.typingcontrol.server.AppService;
import com.privenex.typingcontrol.server.NotificationUtil;
import com.privenex.typingcontrol.server.ServerManager;
import com.privenex.typingcontrol.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UiServiceTest extends UiBaseTest {

    /**
     * Text of the message view that AlertDialog fills from its message.
     */
    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Accessibility is not enabled here, so a press on start leaves the switch off, sends no
     * service intent, and asks for accessibility. The dialog's OK opens the system accessibility
     * settings.
     */
    @Test
    public void startWithoutAccessibilityAsksToEnableItAndStaysOff() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwitchCompat start = a.findViewById(R.id.start_server);
        start.performClick();
        idle();
        assertFalse(start.isChecked());
        assertNull(shadowOf(app).getNextStartedService());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.perm_msg_enableAccessibility), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * Each press sends one service intent, ACTION_START and then ACTION_STOP. The switch follows
     * ServerManager only after that intent is delivered. The foreground notification has two
     * actions while no app is activated.
     */
    @Test
    public void startSwitchStartsTheServiceInForegroundAndOffStopsIt() throws Exception {
        connectAccessibility();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwitchCompat start = a.findViewById(R.id.start_server);
        start.performClick();
        assertEquals(AppService.ACTION_START, runNextServiceIntent().getAction());
        waitFor("started", ServerManager::isStarted);
        assertTrue(start.isChecked());
        assertTrue(AppService.isStarted());
        assertEquals(2, service().getLastForegroundNotification().actions.length);

        start.performClick();
        assertEquals(AppService.ACTION_STOP, runNextServiceIntent().getAction());
        waitFor("stopped", () -> !ServerManager.isStarted() && service().isStoppedBySelf());
        assertFalse(start.isChecked());
    }

    /**
     * Pro is set so the global switch is not refused for the free limit. Before the server starts,
     * a press on the global switch leaves it off with no intent. Afterwards it sends the sticky
     * activation start and stop actions. Stopping the server while global is on also ends global
     * activation and turns both switches off.
     */
    @Test
    public void globalSwitchNeedsStartedServiceThenSendsStartAndStopActions() throws Exception {
        upgradeToPro();
        connectAccessibility();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        SwitchCompat start = a.findViewById(R.id.start_server);
        SwitchCompat global = a.findViewById(R.id.global_activation);
        global.performClick();
        idle();
        assertFalse(global.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        start.performClick();
        serveUntil("started", ServerManager::isStarted);
        global.performClick();
        assertEquals(AppService.ACTION_START_STICKY_ACTIVATION, runNextServiceIntent().getAction());
        serveUntil("global", ServerManager::isGloballyActivated);
        assertTrue(global.isChecked());
        global.performClick();
        assertEquals(AppService.ACTION_STOP_STICKY_ACTIVATION, runNextServiceIntent().getAction());
        serveUntil("not global", () -> !ServerManager.isGloballyActivated());
        assertTrue(ServerManager.isStarted());

        global.performClick();
        serveUntil("global again", ServerManager::isGloballyActivated);
        start.performClick();
        serveUntil("stopped", () -> !ServerManager.isStarted() && !AppService.isGlobalActivation());
        assertFalse(global.isChecked());
        assertFalse(start.isChecked());
    }

    /**
     * Free mode refuses global activation even with the server started: no intent is sent and the
     * max-apps pro message is shown.
     */
    @Test
    public void freeGlobalSwitchShowsProAlertAndStaysOff() throws Exception {
        connectAccessibility();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.start_server).performClick();
        serveUntil("started", ServerManager::isStarted);
        SwitchCompat global = a.findViewById(R.id.global_activation);
        global.performClick();
        idle();
        assertFalse(global.isChecked());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(a.getString(R.string.pro_proFeatureDialog_maxAppsRestrictionMsg), message(ShadowDialog.getLatestDialog()));
    }

    /**
     * Looks up an action by title in the posted notification, returning null when absent, so tests
     * can check which of Activate and Deactivate is offered.
     */
    private Notification.Action action(String title) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotificationUtil.NOTIFICATION_ID);
        for (Notification.Action act : n.actions) if (act.title.toString().equals(title)) return act;
        return null;
    }

    /**
     * Fires the action, delivers service intents until an activity has been started, and returns
     * "class extra". The extra reads null when no target app is passed.
     */
    private String firedActivity(String actionTitle) throws Exception {
        action(actionTitle).actionIntent.send();
        serveUntil("activity", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        return started.getComponent().getClassName() + " " + started.getStringExtra(PerAppSettingsActivity.KEY_TARGET_APP);
    }

    /**
     * com.a is stored enabled with custom settings. Before any app is active, no Activate action
     * is offered and Settings opens the global SettingsActivity.
     */
    @Test
    public void notificationExitsOpensSettingsAndActivatesOrDeactivates() throws Exception {
        install("com.a", "Alpha", false);
        TargetAppEntity entity = new TargetAppEntity("com.a", TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        entity.setUseCustomSettings(true);
        TargetAppDB.add(entity);
        AppAccessibilityService72 accessibility = connectAccessibility();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.start_server).performClick();
        serveUntil("started", ServerManager::isStarted);
        assertNull(action("Activate"));
        assertEquals(SettingsActivity.class.getName() + " null", firedActivity("Settings"));

        // A window-state change from com.a, a stored enabled app, activates the server for it.
        // Once that happens, Settings opens the per-app screen for com.a.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.a");
        event.setClassName("com.a.Main");
        shadowOf(event).setSourceNode(AccessibilityNodeInfo.obtain());
        accessibility.onAccessibilityEvent(event);
        serveUntil("deactivate offered", () -> ServerManager.isActivated() && action("Deactivate") != null);
        assertEquals(PerAppSettingsActivity.class.getName() + " com.a", firedActivity("Settings"));

        // Deactivate and Activate each swap the offered action, and Exit stops the server.
        action("Deactivate").actionIntent.send();
        serveUntil("activate offered", () -> !ServerManager.isActivated() && action("Activate") != null);
        action("Activate").actionIntent.send();
        serveUntil("activated", () -> ServerManager.isActivated() && action("Deactivate") != null);
        action("Exit").actionIntent.send();
        serveUntil("stopped", () -> !ServerManager.isStarted());
    }
}
