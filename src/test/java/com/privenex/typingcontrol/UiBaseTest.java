package com.privenex.typingcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.privenex.billing.StorePurchases;
import com.privenex.typingcontrol.pro.Upgrader;
import com.privenex.typingcontrol.server.AppAccessibilityService72;
import com.privenex.typingcontrol.server.AppService;


import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Shared set-up of the Ui* tests: installed apps, the accessibility switch, bounded waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class UiBaseTest {
    protected final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestState.reset();
    }

    protected void install(String pkg, String label, boolean system) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        if (system) ai.flags |= ApplicationInfo.FLAG_SYSTEM;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        if (system) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new android.content.pm.ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = pkg + ".Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, ri);
        }
    }

    protected void enableAccessibility() {
        TestState.enableAccessibility();
    }

    /** Upgrades to pro through the app's Upgrader, the billing stand-in answering paid. */
    protected void upgradeToPro() {
        StorePurchases.recordPaid(Upgrader.ITEM_PRO);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().upgrader().upgrade();
        idle();
        c.pause().stop().destroy();
    }

    protected AppAccessibilityService72 connectAccessibility() {
        AppAccessibilityService72 service = TestState.connectAccessibility();
        idle();
        return service;
    }

    /** Idles the main looper, moving the clock on by 20 ms so delayed work on other loopers comes due. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Idles the main looper until the condition holds; fails after 5 s. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets background work that is not awaited (reads of the list) finish. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 15; i++, Thread.sleep(20)) idle();
    }

    /** Presses the add button and returns the list of the picker it opens. */
    protected static ListView openPicker(MainActivity a) {
        a.findViewById(R.id.add).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        return (ListView) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    /** Checks the picker rows at the positions and presses OK. */
    protected static void pick(ListView picker, int... positions) {
        for (int p : positions) picker.performItemClick(null, p, p);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Clicks the row of a preference of the screen's PreferenceFragment. */
    protected static void clickPref(Activity a, String key) {
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.content);
        ListView lv = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < lv.getCount(); i++) {
            if (lv.getItemAtPosition(i) == f.findPreference(key)) lv.performItemClick(null, i, i);
        }
        idle();
    }

    private ServiceController<AppService> mService;

    /** Delivers a started service intent to AppService, created once, as the system would. */
    private void deliver(Intent intent) {
        if (mService == null) mService = Robolectric.buildService(AppService.class, intent).create();
        mService.withIntent(intent).startCommand(0, 1);
    }

    protected Intent runNextServiceIntent() {
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) throw new AssertionError("no service intent");
        deliver(intent);
        return intent;
    }

    /** Delivers every service intent sent until the condition holds. */
    protected void serveUntil(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) deliver(i);
            return condition.call();
        });
    }

    protected ShadowService service() {
        return shadowOf(mService.get());
    }
}
