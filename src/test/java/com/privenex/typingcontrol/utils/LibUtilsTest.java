/*
 * Exercises the app's utility classes under Robolectric with native graphics: string difference,
 * input validation, status-bar lightness, vibration, a counter shared across threads, SDK checks,
 * theme and icon tinting, and the listener list of ActionParamsDialog. The theme test writes the
 * theme preference through App.settings(), and TestState.reset runs after every test. Drawables
 * are checked by rendering them into a small bitmap with the center helper and comparing one
 * pixel.
 */
package com.privenex.typingcontrol.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;

import androidx.core.content.ContextCompat;

import com.privenex.typingcontrol.App;
import com.privenex.typingcontrol.R;
import com.privenex.typingcontrol.TestState;
import com.privenex.typingcontrol.prefs.ActionParamsDialog;
import com.privenex.typingcontrol.prefs.SettingsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Job 23: the app's utilities. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibUtilsTest {
    /**
     * Robolectric's application, used as the Context for the utilities and for looking up system
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestState.reset();
    }

    /** Rule: nulls give the other side, equal strings "", else the positional diff from the longer side. */
    @Test
    public void stringDifference() {
        assertEquals("b", StringUtil.difference(null, "b"));
        assertEquals("a", StringUtil.difference("a", null));
        assertEquals("", StringUtil.difference("abc", "abc"));
        // Worked case: the longer side is "axcd"; index 1 holds x against b and index 3 has no
        // partner, giving "xd".
        assertEquals("xd", StringUtil.difference("abc", "axcd"));
        // The longer side is now the first one: a differs from x at index 0, b and c match, d has
        // no partner, so "ad".
        assertEquals("ad", StringUtil.difference("abcd", "xbc"));
        assertEquals("y", StringUtil.difference("ab", "ay"));
        // Characters past the end of the shorter string are all kept: "bc".
        assertEquals("bc", StringUtil.difference("abc", "a"));
    }

    @Test
    public void dataValidator() {
        assertFalse(DataValidator.isSet(null));
        assertFalse(DataValidator.isSet("  "));
        assertTrue(DataValidator.isSet(" a "));
        assertTrue(DataValidator.isValidMail("john.doe@mail.example"));
        // A domain without a dot is rejected.
        assertFalse(DataValidator.isValidMail("john@mail"));
        // A space inside the address makes it invalid even though the rest matches the valid form.
        assertFalse(DataValidator.isValidMail("x john@mail.example"));
        assertFalse(DataValidator.isValidMail(" "));
        assertTrue(DataValidator.isValidMobile("+1 555 123 4567"));
        assertFalse(DataValidator.isValidMobile("call me"));
        assertFalse(DataValidator.isValidMobile(null));
    }

    @Test
    public void notifyUtil() {
        int light = NotifyUtil.getStatusBarBackgroundLightValue(app);
        // The lightness is kept within the 0 to 255 range of one colour channel.
        assertTrue(light >= 0 && light <= 255);
        // The dark notification theme is chosen exactly when the lightness is above 125.
        assertEquals(light > 125, NotifyUtil.useDarkThemeNotification(app));
    }

    @Test
    public void vibrate() {
        FeedbackUtil.vibrate(app);
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(v).isVibrating());
        // The shadow vibrator records a single 25 ms pulse.
        assertEquals(25, shadowOf(v).getMilliseconds());
    }

    @Test
    public void nextIntGivesDistinctValuesAcrossThreads() throws Exception {
        int first = AppUtil.nextInt();
        // Consecutive calls on one thread step by exactly one.
        assertEquals(first + 1, AppUtil.nextInt());
        final Set<Integer> seen = Collections.synchronizedSet(new HashSet<Integer>());
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            Thread thread = new Thread(() -> {
                for (int i = 0; i < 5000; i++) seen.add(AppUtil.nextInt());
            });
            threads.add(thread);
            thread.start();
        }
        // Each join waits at most ten seconds, so a stuck thread cannot hang the test.
        for (Thread thread : threads) thread.join(10000);
        // Four threads make 5000 calls each; 20000 distinct values means no two calls, on any
        // thread, returned the same number.
        assertEquals(20000, seen.size());
    }

    @Test
    public void apiHelperOnThisSdk() {
        assertTrue(ApiHelper.isFromLollipop());
        assertTrue(ApiHelper.isFromMarshmallow());
        assertTrue(ApiHelper.appsWatcherNeedsAccessibility());
        // On the SDK used here, the apps watcher is reported as definitely needing accessibility,
        // not merely possibly.
        assertFalse(ApiHelper.appsWatcherMayNeedAccessibility());
    }

    @Test
    public void uiUtilThemesAndTints() {
        // default theme "light"
        assertEquals(R.style.AppTheme_Light, UiUtil.getActivityTheme());
        assertEquals(R.style.AppTheme_Light_Settings, UiUtil.getSettignsTheme());
        assertEquals(R.style.AppDialog_Light, UiUtil.getDialogTheme(app));
        // The activity is built but never created; applyTheme is called on that bare instance.
        Activity act = Robolectric.buildActivity(Activity.class).get();
        UiUtil.applyTheme(act);
        assertEquals(ContextCompat.getColor(app, R.color.lightTheme_iconTint),
                center(UiUtil.tintIcon(act, R.drawable.ic_exclude_app)));
        // an explicit tint stays on its own drawable
        assertEquals(Color.RED, center(UiUtil.tintIcon(act, R.drawable.ic_enable_app, Color.RED)));
        // A fresh load of the same icon still draws white at its centre, so the red tint did not
        // carry over to other drawables of that resource.
        assertEquals(Color.WHITE, center(ContextCompat.getDrawable(act, R.drawable.ic_enable_app)));

        App.settings().put(SettingsHelper.KEY_PREF_THEME, "dark");
        // Under the dark theme both the activity and settings theme getters return -1 instead of a
        // style id.
        assertEquals(-1, UiUtil.getActivityTheme());
        assertEquals(-1, UiUtil.getSettignsTheme());
        Activity dark = Robolectric.buildActivity(Activity.class).get();
        UiUtil.applyTheme(dark);
        assertEquals(R.style.AppDialog_Dark, UiUtil.getDialogTheme(dark));
        assertEquals(ContextCompat.getColor(app, R.color.darkTheme_iconTint),
                center(UiUtil.tintIcon(dark, R.drawable.ic_add)));
    }

    @Test
    public void actionParamsDialogListeners() {
        ActionParamsDialog dialog = new ActionParamsDialog();
        final List<String> calls = new ArrayList<>();
        ActionParamsDialog.Listener a = new ActionParamsDialog.Listener() {
            @Override
            public void onDismiss(android.content.DialogInterface d) { calls.add("a"); }
        };
        ActionParamsDialog.Listener b = new ActionParamsDialog.Listener() {
            @Override
            public void onDismiss(android.content.DialogInterface d) { calls.add("b"); }
        };
        dialog.addListener(a);
        dialog.addListener(b);
        // Adding a listener that is already registered is ignored, so a is called only once.
        dialog.addListener(a);
        dialog.notifyOnDismissListenerListeners(null);
        assertEquals("[a, b]", calls.toString());
        dialog.removeListener(a);
        // After a is removed only b is notified, appending a single b.
        dialog.notifyOnDismissListenerListeners(null);
        assertEquals("[a, b, b]", calls.toString());
        dialog.clearListeners();
        assertEquals(0, dialog.count());
    }

    /**
     * Draws the drawable into a 48x48 ARGB bitmap and returns the colour at (24, 24), its centre,
     * so icon tints can be compared as one pixel.
     */
    private static int center(Drawable d) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 48, 48);
        d.draw(new Canvas(bitmap));
        return bitmap.getPixel(24, 24);
    }
}
