/*
 * Drives Overlayor on the Robolectric application. show() builds a 100 px content box whose child
 * is the drag handle, plus 30x60 pinned views for each side, and shows it at (10, 20). Touches go
 * straight to each view's registered touch listener, and windows() lists the views held by the
 * window manager shadow. Listener callbacks are recorded by name in calls, and tearDown releases
 * the overlayor.
 */
package com.privenex.taflib.ui.components.overlayor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.privenex.typingcontrol.TestState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 25: Overlayor shows, drags, pins, unpins, removes and rotates its overlay window. */
@RunWith(RobolectricTestRunner.class)
public class LibOverlayorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    /**
     * Names of the listener callbacks, in the order they arrive.
     */
    private final List<String> calls = new ArrayList<>();
    private final Overlayor.OverlayorListener listener = new Overlayor.OverlayorListener() {
        @Override public void onShow() { calls.add("show"); }
        @Override public void onRemove() { calls.add("remove"); }
        @Override public void onUnpin() { calls.add("unpin"); }
        @Override public void onPositionChanged() { calls.add("moved"); }
        @Override public void onScreenRotation() { calls.add("rotation"); }
    };
    private ViewGroup content, left, right;
    private View handle;
    private Overlayor overlayor;

    @After
    public void tearDown() {
        if (overlayor != null) overlayor.release();
        TestState.reset();
    }

    /**
     * A FrameLayout holding one plain child view of the given size.
     */
    private static ViewGroup box(Context c, int w, int h) {
        FrameLayout f = new FrameLayout(c);
        f.addView(new View(c), new FrameLayout.LayoutParams(w, h));
        return f;
    }

    /** Content 100x100 shown at (10, 20) on the 320x470 screen, handle = its child. */
    private void show(boolean leftPinning, boolean rightPinning) {
        overlayor = new Overlayor(app);
        overlayor.addListener(listener);
        content = box(app, 100, 100);
        handle = content.getChildAt(0);
        left = box(app, 30, 60);
        right = box(app, 30, 60);
        overlayor.setContentView(content);
        overlayor.setLeftPinnedView(left);
        overlayor.setRightPinnedView(right);
        overlayor.setDragHandles(Arrays.asList(handle));
        overlayor.enableLeftPinning(leftPinning);
        overlayor.enableRightPinning(rightPinning);
        overlayor.show(10, 20);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View v, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        // Calls the view's touch listener directly, skipping normal dispatch; the idle afterwards
        // runs any posted work.
        shadowOf(v).getOnTouchListener().onTouch(v, e);
        e.recycle();
        idle();
    }

    /** Drags the view by (dx, dy), grabbing it at (50, 50) of the screen. */
    private static void drag(View v, int dx, int dy) {
        touch(v, MotionEvent.ACTION_DOWN, 50, 50);
        touch(v, MotionEvent.ACTION_MOVE, 50 + dx, 50 + dy);
        touch(v, MotionEvent.ACTION_UP, 50 + dx, 50 + dy);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
    }

    @Test
    public void showsAndDragsTheContentWindow() {
        show(false, false);
        assertTrue(windows().contains(content));
        assertEquals(100, content.getWidth());
        assertEquals(new Point(10, 20), overlayor.getPosition());
        assertTrue(calls.contains("show"));

        drag(handle, 60, 70);
        // Moved by the drag delta: (10 + 60, 20 + 70).
        assertEquals(new Point(70, 90), overlayor.getPosition());
        assertTrue(calls.contains("moved"));

        overlayor.hide();
        assertFalse(windows().contains(content));
    }

    /** Rule: each side pins only when its own pinning is on; past a disabled side the view is clamped. */
    @Test
    public void pinsOnlyOnEnabledSides() {
        show(true, false);
        drag(handle, 300, 0);
        assertFalse(overlayor.isPinned());
        // Right pinning is off, so the drag stops at x = 218 (318 - 100) and nothing pins.
        assertEquals(318 - 100, overlayor.getPosition().x);
        drag(handle, -300, 0);
        // Left pinning is on, so the left pinned view replaces the content window.
        assertTrue(overlayor.isPinned());
        assertTrue(windows().contains(left));
        assertFalse(windows().contains(content));
        // Released so that the second show starts without windows from the first.
        overlayor.release();

        show(false, true);
        drag(handle, -300, 0);
        assertFalse(overlayor.isPinned());
        // Left pinning is off, so the drag to the left stops at x = 0.
        assertEquals(0, overlayor.getPosition().x);
        drag(handle, 300, 0);
        assertTrue(overlayor.isPinned());
        assertTrue(windows().contains(right));
        assertFalse(windows().contains(content));
    }

    @Test
    public void tapOnPinnedViewUnpinsAndRotationKeepsItAtTheEdge() {
        show(true, true);
        drag(handle, 300, 0);
        assertTrue(windows().contains(right));
        // Pinned on the right at x = 320 - 2 - 30 = 288 and y = 20 + 50 - 30 = 40.
        assertEquals(new Point(320 - 2 - 30, 20 + 50 - 30), overlayor.getPosition());

        // Switching to landscape makes the screen 470 wide; the new configuration is dispatched to
        // the first window by hand.
        RuntimeEnvironment.setQualifiers("+land");
        windows().get(0).dispatchConfigurationChanged(app.getResources().getConfiguration());
        idle();
        // Still flush with the right edge: x = 470 - 30 = 440.
        assertEquals(470 - 30, overlayor.getPosition().x);
        assertTrue(calls.contains("rotation"));

        // A down and an up at the same point act as a tap on the pinned view.
        touch(right, MotionEvent.ACTION_DOWN, 200, 40);
        touch(right, MotionEvent.ACTION_UP, 200, 40);
        assertFalse(overlayor.isPinned());
        assertTrue(windows().contains(content));
        assertFalse(windows().contains(right));
        assertTrue(calls.contains("unpin"));
    }

    @Test
    public void droppingOnTheRemoveTargetTellsOnRemove() {
        show(false, false);
        overlayor.enableRemoveOverlay(true);
        // Pressing the handle with removal enabled shows the remove target as an extra window.
        touch(handle, MotionEvent.ACTION_DOWN, 50, 50);
        List<View> shown = new ArrayList<>(windows());
        // Drops the content and the first window from the list; exactly one must remain, taken as
        // the remove target, whose icon is its first child.
        shown.removeAll(Arrays.asList(content, windows().get(0)));
        assertEquals(1, shown.size());
        View target = ((ViewGroup) shown.get(0)).getChildAt(0);
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        // The centre of the target on screen; dragging there and releasing tells onRemove.
        int x = at[0] + target.getWidth() / 2, y = at[1] + target.getHeight() / 2;
        touch(handle, MotionEvent.ACTION_MOVE, x, y);
        touch(handle, MotionEvent.ACTION_UP, x, y);
        assertTrue(calls.contains("remove"));
    }
}
