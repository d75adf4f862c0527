package com.privenex.taflib.ui.components.hotspot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.privenex.typingcontrol.TestState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 27: the selection rectangle is dragged inside its parent and resized by its edge handlers. */
@RunWith(RobolectricTestRunner.class)
public class LibRectSelectorViewTest {
    private View root;

    @After
    public void tearDown() {
        TestState.reset();
    }

    /** A touch at (x, y) of the window, as the window would deliver it. */
    private void touch(int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void gesture(int x, int y, int dx, int dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    @Test
    public void dragsInsideParentAndResizesByItsHandlers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout parent = new RelativeLayout(activity);
        RectSelectorView selector = new RectSelectorView(activity);
        parent.addView(selector, new RelativeLayout.LayoutParams(100, 100));
        activity.setContentView(parent);
        root = activity.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        int[] p = new int[2];
        parent.getLocationInWindow(p);
        int pw = parent.getWidth(), ph = parent.getHeight();
        assertEquals(new Rect(p[0], p[1], p[0] + 100, p[1] + 100), selector.getSelectedArea());

        // drag by the middle (no handler there)
        gesture(p[0] + 30, p[1] + 30, 40, 60);
        assertEquals(new Rect(p[0] + 40, p[1] + 60, p[0] + 140, p[1] + 160), selector.getSelectedArea());
        // pushed past the bottom right corner it stays inside the parent
        gesture(p[0] + 70, p[1] + 90, 1000, 1000);
        assertEquals(new Rect(p[0] + pw - 100, p[1] + ph - 100, p[0] + pw, p[1] + ph), selector.getSelectedArea());
        selector.setPosition(100, 100);
        shadowOf(Looper.getMainLooper()).idle();
        Rect r = selector.getSelectedArea();
        assertEquals(new Rect(p[0] + 100, p[1] + 100, p[0] + 200, p[1] + 200), r);

        // handlers sit at the middle of each edge (15 px long at mdpi)
        gesture(r.right - 5, r.centerY(), 30, 0);       // right edge out
        assertEquals(new Rect(r.left, r.top, r.right + 30, r.bottom), r = selector.getSelectedArea());
        gesture(r.centerX(), r.bottom - 5, 0, 20);      // bottom edge down
        assertEquals(new Rect(r.left, r.top, r.right, r.bottom + 20), r = selector.getSelectedArea());
        gesture(r.left + 5, r.centerY(), -40, 0);       // left edge out
        assertEquals(new Rect(r.left - 40, r.top, r.right, r.bottom), r = selector.getSelectedArea());
        gesture(r.centerX(), r.top + 5, 0, -50);        // top edge up
        assertEquals(new Rect(r.left, r.top - 50, r.right, r.bottom), r = selector.getSelectedArea());
        gesture(r.centerX(), r.top + 5, 0, 60);         // top edge down, the bottom edge stays
        assertEquals(new Rect(r.left, r.top + 60, r.right, r.bottom), selector.getSelectedArea());
    }
}
