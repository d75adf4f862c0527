package com.privenex.typingcontrol.server;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.typingcontrol.TestState;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Not a test: runs ServerManager's intents through AppService as the system would. */
public abstract class SvcBase {
    public ServiceController<AppService> svc;
    private int startId;

    /** Runs after the test class's own tearDown (TestState.reset). */
    @After
    public void releaseService() {
        if (svc != null) svc.get().mThread.quit();
    }

    public static void enableA11y() {
        TestState.enableAccessibility();
    }

    public static AppAccessibilityService72 connectA11y() {
        return TestState.connectAccessibility();
    }

    /** Hands the service intents started so far to AppService; a service that stopped itself is destroyed first. */
    public void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (svc != null && shadowOf(svc.get()).isStoppedBySelf()) {
                svc.destroy();
                svc = null;
            }
            if (svc == null) svc = Robolectric.buildService(AppService.class, i).create();
            else svc.withIntent(i);
            svc.startCommand(0, ++startId);
        }
    }

    /** Delivers intents and lets the clock run in 50 ms steps until cond holds, at most 5 s. */
    public boolean await(Callable<Boolean> cond) throws Exception {
        for (int n = 0; n < 100; n++) {
            deliver();
            if (cond.call()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return cond.call();
    }

    /** Waits until AppService's thread has run what was posted to it, without moving the clock. */
    public void flush() {
        shadowOf(svc.get().mThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AccessibilityNodeInfo field(String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setEditable(true);
        node.setText(text);
        return node;
    }

    public static AccessibilityEvent event(int type, String pkg, AccessibilityNodeInfo source) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName(pkg);
        e.setClassName(pkg + ".Main");
        ((ShadowAccessibilityRecord) Shadow.extract(e)).setSourceNode(source);
        return e;
    }

    public static int count(AccessibilityNodeInfo node, int action) {
        int n = 0;
        for (Integer a : new ArrayList<>(shadowOf(node).getPerformedActions())) if (a == action) n++;
        return n;
    }

    /** The text last set on the node (or a copy of it), null if none. */
    public static String lastText(AccessibilityNodeInfo node) {
        String text = null;
        for (Pair<Integer, Bundle> p : new ArrayList<>(shadowOf(node).getPerformedActionsWithArgs()))
            if (p.first == AccessibilityNodeInfo.ACTION_SET_TEXT)
                text = String.valueOf(p.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
        return text;
    }
}
