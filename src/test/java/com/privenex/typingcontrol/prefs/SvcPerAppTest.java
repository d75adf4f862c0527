/*
 * Exercises the package-switch rules of the PerAppManager that a started AppService hands out, and
 * of the perapp package's PerAppManager built on the same service. started enables and connects
 * the accessibility stub, creates the service, calls startAction directly and takes the manager.
 * The test stores entries with TargetAppDB, reports a package change, and reads back AppService's
 * static flags. tearDown resets TestState, and SvcBase then quits the service thread because svc
 * was set.
 */
package com.privenex.typingcontrol.prefs;

import android.graphics.Rect;

import com.privenex.typingcontrol.TestState;
import com.privenex.typingcontrol.db.TargetAppDB;
import com.privenex.typingcontrol.db.TargetAppEntity;
import com.privenex.typingcontrol.server.AppService;
import com.privenex.typingcontrol.server.SvcBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** PerAppManager (the one AppService uses) on a started AppService. */
@RunWith(RobolectricTestRunner.class)
public class SvcPerAppTest extends SvcBase {
    private AppService service;
    private PerAppManager apps;

    @After
    public void tearDown() {
        TestState.reset();
    }

    private void started() {
        enableA11y();
        connectA11y();
        // Only create is run; startAction is called directly instead of delivering an intent.
        svc = Robolectric.buildService(AppService.class).create();
        service = svc.get();
        service.startAction();
        apps = service.getPerappManager();
    }

    private static void store(String pkg, int listType) {
        // Entries stored here are always enabled; disabled ones are added inline.
        TargetAppDB.add(new TargetAppEntity(pkg, listType, true));
    }

    private boolean switchTo(String pkg) {
        // Returns whether the manager treated the package as a change.
        return apps.onRunningAppChanged(pkg, new Rect());
    }

    /** Per-app mode: an enabled entry activates, or resumes when paused; an unknown or disabled app deactivates. */
    @Test
    public void perAppMode() {
        started();
        store("com.example.a", TargetAppEntity.LIST_TYPE_ACTIVATION);
        store("com.example.b", TargetAppEntity.LIST_TYPE_ACTIVATION);
        assertTrue(switchTo("com.example.a"));
        assertTrue(AppService.isResumed());
        // Switching to an unknown package still counts as a change, even though it turns the
        // service off.
        assertTrue(switchTo("com.example.unknown"));
        assertFalse(AppService.isActivated());
        switchTo("com.example.a");
        // A service paused in one stored app resumes on switching to another enabled entry.
        service.pauseAction();
        switchTo("com.example.b");
        assertTrue(AppService.isResumed());
        // A stored entry with enabled false deactivates, just like an unknown package.
        TargetAppDB.add(new TargetAppEntity("com.example.off", TargetAppEntity.LIST_TYPE_ACTIVATION, false));
        assertTrue(switchTo("com.example.off"));
        assertFalse(AppService.isActivated());
    }

    /** Global mode: an excluded app pauses, an app without entry or with a kept entry resumes. */
    @Test
    public void globalMode() {
        started();
        // In global mode, an ACTIVATION entry does not restrict anything; only the EXCEPTION entry
        // pauses.
        service.startGlobalActivationAction();
        store("com.example.keyboard", TargetAppEntity.LIST_TYPE_EXCEPTION);
        store("com.example.notes", TargetAppEntity.LIST_TYPE_ACTIVATION);
        switchTo("com.example.keyboard");
        assertTrue(AppService.isPaused());
        switchTo("com.example.notes");
        assertTrue(AppService.isResumed());
        switchTo("com.example.keyboard");
        // Going from an excluded app to one without an entry resumes and keeps global mode on.
        switchTo("com.example.unknown");
        assertTrue(AppService.isResumed() && AppService.isGlobalActivation());
    }

    /** The same package again and the system UI are no change; after release the same package counts again. */
    @Test
    public void unchangedPackages() {
        started();
        store("com.example.a", TargetAppEntity.LIST_TYPE_ACTIVATION);
        switchTo("com.example.a");
        service.pauseAction();
        // Reporting the same package again is not a change, and it does not undo the pause.
        assertFalse(switchTo("com.example.a"));
        assertFalse(switchTo("com.android.systemui"));
        assertTrue(AppService.isPaused());
        // After release the manager forgets the last package, so the same app counts as a change
        // and resumes.
        apps.release();
        assertTrue(switchTo("com.example.a"));
        assertTrue(AppService.isResumed());
    }

    /** The manager of the perapp package keeps the same rules in both modes. */
    @Test
    public void perappPackageManager() {
        started();
        // The fully qualified name is needed because the simple name means the prefs-package
        // manager in this test. The service is passed as both constructor arguments.
        com.privenex.typingcontrol.perapp.PerAppManager other =
                new com.privenex.typingcontrol.perapp.PerAppManager(service, service);
        store("com.example.a", TargetAppEntity.LIST_TYPE_ACTIVATION);
        TargetAppDB.add(new TargetAppEntity("com.example.off", TargetAppEntity.LIST_TYPE_ACTIVATION, false));
        // This variant takes only a package and returns nothing, so only the service flags are
        // checked.
        other.onRunningAppChanged("com.example.a");
        assertTrue(AppService.isResumed());
        other.onRunningAppChanged("com.example.off");
        assertFalse(AppService.isActivated());

        // The same service is switched to global mode, so the manager must apply the global rules
        // without being rebuilt.
        service.startGlobalActivationAction();
        store("com.example.keyboard", TargetAppEntity.LIST_TYPE_EXCEPTION);
        other.onRunningAppChanged("com.example.keyboard");
        assertTrue(AppService.isPaused());
        other.onRunningAppChanged("com.example.a");
        assertTrue(AppService.isResumed());
    }
}
