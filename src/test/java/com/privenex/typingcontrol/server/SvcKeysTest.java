/*
 * Feeds window, view and key events into the connected AppAccessibilityService72 and checks their
 * effect on fields. The effects are cursor moves recorded as granularity actions, text set back by
 * undo and redo, and which node AppService tracks in mSource. startIn stores an enabled entry,
 * starts the server and switches to that package, so each test begins resumed. send and key call
 * flush after every event, so AppService's thread has run before assertions. hold advances the
 * clock in 50 ms steps for long presses. SvcBase's count and lastText read the actions recorded on
 * the shadow node.
 */
package com.privenex.typingcontrol.server;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.typingcontrol.App;
import com.privenex.typingcontrol.TestState;
import com.privenex.typingcontrol.db.TargetAppDB;
import com.privenex.typingcontrol.db.TargetAppEntity;
import com.privenex.typingcontrol.prefs.DirectionValues;
import com.privenex.typingcontrol.prefs.SettingsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.view.accessibility.AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY;
import static android.view.accessibility.AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12-16: window, text and key events reach AppService through the accessibility service. */
@RunWith(RobolectricTestRunner.class)
public class SvcKeysTest extends SvcBase {
    /**
     * send reports every event from this package, so tests must start in it.
     */
    private static final String NOTES = "com.example.notes";
    private AppAccessibilityService72 a11y;

    @After
    public void tearDown() {
        TestState.reset();
    }

    private void startIn(String pkg) throws Exception {
        enableA11y();
        a11y = connectA11y();
        TargetAppDB.add(new TargetAppEntity(pkg, TargetAppEntity.LIST_TYPE_ACTIVATION, true));
        ServerManager.start();
        assertTrue(await(AppService::isStarted));
        switchTo(pkg);
        assertTrue(await(AppService::isResumed));
    }

    private void switchTo(String pkg) {
        // An empty node is passed because only the package of a window change matters here.
        a11y.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, pkg, AccessibilityNodeInfo.obtain()));
    }

    private void send(int type, AccessibilityNodeInfo node, String text) {
        // The text is set on the node before the event, so the service reads the current text from
        // the event's source.
        node.setText(text);
        a11y.onAccessibilityEvent(event(type, NOTES, node));
        flush();
    }

    private void key(int action, int code) {
        // Every volume key must be consumed by the service, or the assertion fails inside the
        // helper.
        assertTrue(a11y.onKeyEvent(new KeyEvent(action, code)));
        flush();
    }

    /** Lets the clock run in 50 ms steps, letting AppService's thread keep up. */
    private void hold(int steps) {
        // Twenty steps hold the key for 1000 ms of clock time, and ten steps give 500 ms.
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            flush();
        }
    }

    private void press(int code) {
        key(KeyEvent.ACTION_DOWN, code);
        key(KeyEvent.ACTION_UP, code);
    }

    private void longPress(int code) {
        key(KeyEvent.ACTION_DOWN, code);
        hold(20);
        key(KeyEvent.ACTION_UP, code);
    }

    /** Job 12: a window change to a stored app activates the service, to an unknown app deactivates it. */
    @Test
    public void perAppActivationOnAppSwitch() throws Exception {
        startIn(NOTES);
        switchTo("com.example.other");
        assertTrue(await(() -> !AppService.isActivated()));
        switchTo(NOTES);
        assertTrue(await(AppService::isResumed));
    }

    /** Job 13: a short volume press moves the cursor one character, direction from the setting. */
    @Test
    public void cursorControl() throws Exception {
        startIn(NOTES);
        AccessibilityNodeInfo field = field("hello");
        send(AccessibilityEvent.TYPE_VIEW_FOCUSED, field, "hello");
        // With the default direction, volume up gives one NEXT move and no PREVIOUS move.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(1, count(field, ACTION_NEXT_AT_MOVEMENT_GRANULARITY));
        assertEquals(0, count(field, ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY));

        // Counts accumulate on the node, so after the direction is reversed NEXT stays at 1 and
        // PREVIOUS becomes 1.
        App.settings().put(SettingsHelper.KEY_PREF_CURSOR_DIRECTION, DirectionValues.LEFT_RIGHT);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(1, count(field, ACTION_NEXT_AT_MOVEMENT_GRANULARITY));
        assertEquals(1, count(field, ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY));
    }

    /** Job 14: a long press walks the history back and forth; without history navigation it repeats until release. */
    @Test
    public void undoRedoAndRepeat() throws Exception {
        startIn(NOTES);
        AccessibilityNodeInfo field = field("");
        // The second text adds 21 characters and the third adds 20, both at least 15, so all three
        // are saved. A long down press undoes to the second, and a long up press redoes to the
        // third.
        send(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, field, "Hello");
        send(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, field, "Hello, dear friend of mine");
        send(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, field, "Hello, dear friend of mine, how are you today?");
        longPress(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("Hello, dear friend of mine", lastText(field));
        longPress(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("Hello, dear friend of mine, how are you today?", lastText(field));

        // With history navigation off, a long up press repeats cursor moves instead. It must give
        // more than 5 moves, none after release, and leave the text untouched.
        App.settings().put(SettingsHelper.KEY_PREF_ENABLE_HISTORY_NAVIGATION, false);
        int before = count(field, ACTION_NEXT_AT_MOVEMENT_GRANULARITY);
        longPress(KeyEvent.KEYCODE_VOLUME_UP);
        int held = count(field, ACTION_NEXT_AT_MOVEMENT_GRANULARITY);
        assertTrue(held - before > 5);
        hold(10);
        assertEquals(held, count(field, ACTION_NEXT_AT_MOVEMENT_GRANULARITY));
        assertEquals("Hello, dear friend of mine, how are you today?", lastText(field));
    }

    /** Jobs 13-14: focus on a second field makes it the tracked one; keys and undo act on it, not on the first. */
    @Test
    public void focusMovesToSecondField() throws Exception {
        startIn(NOTES);
        AccessibilityNodeInfo first = field("");
        AccessibilityNodeInfo second = field("");
        send(AccessibilityEvent.TYPE_VIEW_FOCUSED, first, "Hello");
        // Focus moves tracking to the second field, saving "Dear friend"; the 20-character edit is
        // saved too. One press moves the cursor and a long press undoes back to "Dear friend".
        send(AccessibilityEvent.TYPE_VIEW_FOCUSED, second, "Dear friend");
        send(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, second, "Dear friend, how are you today?");
        press(KeyEvent.KEYCODE_VOLUME_UP);
        longPress(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(1, count(second, ACTION_NEXT_AT_MOVEMENT_GRANULARITY));
        assertEquals("Dear friend", lastText(second));
        assertEquals(0, count(first, ACTION_NEXT_AT_MOVEMENT_GRANULARITY));
        assertNull(lastText(first));
    }

    /** Job 15: a big change is saved, small ones are not (the undo lands on the big one). */
    @Test
    public void textHistory() throws Exception {
        startIn(NOTES);
        AccessibilityNodeInfo field = field("");
        // The first edit adds 21 characters and is saved. The two single-character edits are under
        // 7 and are not, so undo lands on the 26-character text.
        send(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, field, "Hello");
        send(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, field, "Hello, dear friend of mine");
        send(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, field, "Hello, dear friend of mine!");
        send(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, field, "Hello, dear friend of mine!!");
        longPress(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("Hello, dear friend of mine", lastText(field));
    }

    /** Job 15: the text a field holds when it takes focus is saved, so the first edit can be undone. */
    @Test
    public void focusedTextIsSaved() throws Exception {
        startIn(NOTES);
        AccessibilityNodeInfo field = field("");
        // The text held at focus is saved. The following edit adds 21 characters, so undo returns
        // to "Hello".
        send(AccessibilityEvent.TYPE_VIEW_FOCUSED, field, "Hello");
        send(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, field, "Hello, dear friend of mine");
        longPress(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("Hello", lastText(field));
    }

    /** Job 16: with the setting on, an active call or sound keeps a new field from being tracked. */
    @Test
    public void disableByAudio() throws Exception {
        startIn(NOTES);
        AudioManager audio = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
        App.settings().put(SettingsHelper.KEY_PREF_DISABLE_BY_AUDIO, true);
        // During a call, a newly focused field must not become mSource.
        audio.setMode(AudioManager.MODE_IN_CALL);
        send(AccessibilityEvent.TYPE_VIEW_FOCUSED, field(""), "a");
        assertNull(svc.get().mSource);
        audio.setMode(AudioManager.MODE_NORMAL);
        // Active music blocks tracking in the same way.
        shadowOf(audio).setIsMusicActive(true);
        send(AccessibilityEvent.TYPE_VIEW_FOCUSED, field(""), "b");
        assertNull(svc.get().mSource);

        // Music is still marked active here, so with the setting off, audio no longer blocks
        // tracking.
        App.settings().put(SettingsHelper.KEY_PREF_DISABLE_BY_AUDIO, false);
        send(AccessibilityEvent.TYPE_VIEW_FOCUSED, field(""), "c");
        assertNotNull(svc.get().mSource);
    }
}
