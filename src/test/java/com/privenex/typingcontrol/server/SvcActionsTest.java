/*
 * Calls ServerManager's static actions and relies on SvcBase.await, which repeatedly delivers the
 * queued service intents into AppService and advances the clock until the flags of AppService,
 * ServerManager and ServerState agree. The tests also check the visible effects of those actions:
 * which accessibility event types the service subscribes to, the actions offered by its
 * notification, toasts, and which activities are started. Tests that need a foreground app report
 * one by passing a window-change event to the accessibility service. tearDown resets TestState
 * after each test.
 */
package com.privenex.typingcontrol.server;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.privenex.typingcontrol.App;
import com.privenex.typingcontrol.TestState;
import com.privenex.typingcontrol.MainActivity;
import com.privenex.typingcontrol.R;
import com.privenex.typingcontrol.db.TargetAppDB;
import com.privenex.typingcontrol.db.TargetAppEntity;
import com.privenex.typingcontrol.perapp.PerAppSettingsActivity;
import com.privenex.typingcontrol.pro.ProHelper;
import com.privenex.typingcontrol.ui.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11, 17, 18: ServerManager's actions through AppService. */
@RunWith(RobolectricTestRunner.class)
public class SvcActionsTest extends SvcBase {
    /**
     * Used for strings, system services and the ServerManager calls that take a context.
     */
    private final Context ctx = App.getContext();

    @After
    public void tearDown() {
        TestState.reset();
    }

    /**
     * label is a string resource id. The notification is looked up by NOTIFICATION_ID and its
     * action titles are compared with that string.
     */
    private boolean notificationOffers(int label) {
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationUtil.NOTIFICATION_ID);
        // Polled repeatedly by await, so it must return false while the notification is not posted
        // yet or has no actions.
        if (n != null && n.actions != null)
            for (Notification.Action a : n.actions) if (ctx.getString(label).contentEquals(a.title)) return true;
        return false;
    }

    /** Job 11: every state action sent by ServerManager reaches AppService and its flags, ServerState and the listeners; a second start restarts without unloading. */
    @Test
    public void serviceActions() throws Exception {
        enableA11y();
        AppAccessibilityService72 a11y = connectA11y();
        ServerManager.start();
        // start only queues an intent, so the flags change only after await delivers it.
        assertTrue(await(() -> AppService.isStarted() && ServerManager.isStarted()));
        assertFalse(AppService.isActivated());

        ServerManager.activate();
        // Activation adds TYPE_VIEW_TEXT_CHANGED to the accessibility event mask, tested with a
        // bitwise AND. Deactivation must clear that bit again.
        assertTrue(await(() -> AppService.isResumed() && ServerManager.isActivated()
                && (a11y.getServiceInfo().eventTypes & AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) != 0));
        // Calling start again while activated must return the service to started but not
        // activated, without a stopSelf. deliver therefore keeps the same controller.
        ServerManager.start();
        assertTrue(await(() -> !AppService.isActivated() && AppService.isStarted()));
        assertFalse(shadowOf(svc.get()).isStoppedBySelf());
        ServerManager.activate();
        assertTrue(await(AppService::isResumed));
        // pause and resume must update both AppService and the shared ServerState.
        ServerManager.pause(ctx);
        assertTrue(await(() -> AppService.isPaused() && ServerState.i().isPaused()));
        ServerManager.resume(ctx);
        assertTrue(await(() -> AppService.isResumed() && ServerState.i().isResumed()));
        ServerManager.deactivate();
        assertTrue(await(() -> !AppService.isActivated() && !ServerManager.isActivated()
                && (a11y.getServiceInfo().eventTypes & AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) == 0));

        // Global activation must also change the notification so it offers the deactivate action.
        ServerManager.startGlobalActivation();
        assertTrue(await(() -> AppService.isGlobalActivation() && AppService.isResumed() && ServerManager.isGloballyActivated()));
        assertTrue(await(() -> notificationOffers(R.string.notif_deactivate)));
        ServerManager.stopGlobalActivation();
        assertTrue(await(() -> !AppService.isGlobalActivation() && !AppService.isActivated() && AppService.isStarted()));

        // stop must end in stopSelf, so the next deliver destroys this controller and builds a new
        // service.
        ServerManager.stop();
        assertTrue(await(() -> !AppService.isStarted() && !ServerManager.isStarted() && shadowOf(svc.get()).isStoppedBySelf()));

        // From the stopped state, this single call must reach started, global and resumed.
        ServerManager.forceActivate(ctx);
        assertTrue(await(() -> AppService.isStarted() && AppService.isGlobalActivation() && AppService.isResumed()));
    }

    /** Job 11, request activation: free only for an allowed app, else the restriction toast; pro goes global. */
    @Test
    public void requestActivation() throws Exception {
        enableA11y();
        AppAccessibilityService72 a11y = connectA11y();
        // Stores notes as the one allowed app.
        TargetAppDB.add(new TargetAppEntity("com.example.notes", TargetAppEntity.LIST_TYPE_ACTIVATION, true));
        ServerManager.start();
        assertTrue(await(AppService::isStarted));

        // No app window has been reported yet, so the free request is refused with the restriction
        // toast and nothing is activated.
        ServerManager.requestActivation(ctx);
        String refused = ctx.getString(R.string.pro_proFeatureDialog_maxAppsRestrictionMsg);
        assertTrue(await(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(AppService.isActivated());

        // A window change to the stored app activates it. After deactivate, a request is then
        // accepted because notes is in front, and it stays per-app rather than global.
        a11y.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.notes", field("")));
        assertTrue(await(AppService::isActivated));
        ServerManager.deactivate();
        assertTrue(await(() -> !AppService.isActivated()));
        ServerManager.requestActivation(ctx);
        assertTrue(await(AppService::isResumed));
        assertFalse(AppService.isGlobalActivation());

        ServerManager.deactivate();
        assertTrue(await(() -> !AppService.isActivated()));
        // With pro state on, the same request switches to global activation.
        ProHelper.applyProState(true);
        ServerManager.requestActivation(ctx);
        assertTrue(await(() -> AppService.isGlobalActivation() && AppService.isResumed()));
    }

    /** Job 11, settings: the per-app screen for an app with custom settings, else the settings screen. */
    @Test
    public void settingsAction() throws Exception {
        enableA11y();
        AppAccessibilityService72 a11y = connectA11y();
        // The custom-settings flag on the stored entry is what sends settings to the per-app
        // screen.
        TargetAppEntity custom = new TargetAppEntity("com.example.notes", TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        custom.setUseCustomSettings(true);
        TargetAppDB.add(custom);
        ServerManager.start();
        assertTrue(await(AppService::isStarted));

        // Before any app window is reported, settings opens SettingsActivity.
        ServerManager.showSettings(ctx);
        // peek leaves the intent in the queue for the next assertion, and getNextStartedActivity
        // then removes it, so the next check sees only a new start.
        assertTrue(await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        a11y.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.notes", field("")));
        assertTrue(await(AppService::isActivated));
        ServerManager.showSettings(ctx);
        assertTrue(await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent perApp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PerAppSettingsActivity.class.getName(), perApp.getComponent().getClassName());
        assertEquals("com.example.notes", perApp.getStringExtra(PerAppSettingsActivity.KEY_TARGET_APP));
    }

    /** Job 17: the accessibility service connecting restarts a server that was started, globally activated if it was. */
    @Test
    public void recoverOnConnect() throws Exception {
        enableA11y();
        // With no saved state, connecting starts nothing: deliver finds no intent and svc stays
        // null.
        connectA11y();
        deliver();
        assertNull(svc);

        // Marks the shared state as started, activated and global, so the next connect must bring
        // the server back in global mode.
        ServerState.i().setStarted(true);
        ServerState.i().setActivated(true);
        ServerState.i().setGlobalActivation(true);
        connectA11y();
        assertTrue(await(() -> AppService.isStarted() && AppService.isGlobalActivation() && AppService.isResumed()));
    }

    /** Job 18: activation without a valid accessibility service alerts with a toast (Q+); MainActivity shows the pre-Q dialog. */
    @Test
    public void accessibilityErrorAlert() throws Exception {
        // The accessibility service is enabled but never connected, so activation must fail with
        // the error toast.
        enableA11y();
        ServerManager.start();
        assertTrue(await(AppService::isStarted));
        ServerManager.activate();
        String msg = ctx.getString(R.string.msg_error_accessibilityServiceError);
        assertTrue(await(() -> msg.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(AppService.isActivated());

        // The same message must also reach the dialog that MainActivity shows for
        // ACTION_ACCESSIBILITY_ERROR.
        Intent intent = new Intent(ctx, MainActivity.class).setAction(MainActivity.ACTION_ACCESSIBILITY_ERROR);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(msg, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
