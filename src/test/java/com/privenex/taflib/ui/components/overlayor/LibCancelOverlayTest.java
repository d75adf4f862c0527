/*
 * Shows a CancelOverlay as a window, switches it to its hover state, clicks its icon and hides it,
 * checking the window count, size and drawn colour at each step. Native graphics mode makes the
 * icon bitmap hold real pixels, so the centre pixel shows which colour is in use.
 */
package com.privenex.taflib.ui.components.overlayor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.privenex.typingcontrol.TestState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** Job 26: CancelOverlay, the round remove target. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibCancelOverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestState.reset();
    }

    @Test
    public void showHoverClickHide() {
        final int[] clicks = {0};
        CancelOverlay overlay = new CancelOverlay(app);
        overlay.setColor(Color.BLUE);
        overlay.setHoverColor(Color.GREEN);
        overlay.setOnClickListener(v -> clicks[0]++);
        overlay.show();
        // Lets work posted to the main looper run before the window is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlay.isShowing());
        assertEquals(1, windows().size());
        // The window view holds the icon as its first child.
        ImageView icon = (ImageView) ((ViewGroup) windows().get(0)).getChildAt(0);
        assertEquals(50, overlay.getBounds().width()); // 50 dp at mdpi
        assertEquals(Color.BLUE, centerColor(icon));

        overlay.enbleHoverState(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Hover doubles the 50 px target to 100 by 100 and redraws it in the hover colour.
        assertEquals(100, overlay.getBounds().width());
        assertEquals(100, overlay.getBounds().height());
        assertEquals(Color.GREEN, centerColor(icon));

        icon.performClick();
        assertEquals(1, clicks[0]);

        // hide removes the window at once, so no looper idle is needed before the checks.
        overlay.hide();
        assertFalse(overlay.isShowing());
        assertTrue(windows().isEmpty());
    }

    private List<View> windows() {
        // Robolectric's window manager shadow lists the views currently added as windows.
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static int centerColor(ImageView icon) {
        Bitmap b = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }
}
