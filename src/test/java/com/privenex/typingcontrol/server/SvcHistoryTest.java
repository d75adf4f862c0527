package com.privenex.typingcontrol.server;

import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.typingcontrol.TestState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** HistoryNavigator's rules, on a started and resumed AppService. */
@RunWith(RobolectricTestRunner.class)
public class SvcHistoryTest extends SvcBase {
    private AppService.HistoryNavigator history;
    private AccessibilityNodeInfo tracked;

    @After
    public void tearDown() {
        TestState.reset();
    }

    private void resumedService() {
        enableA11y();
        connectA11y();
        svc = Robolectric.buildService(AppService.class).create();
        svc.get().startAction();
        svc.get().activateAction();
        history = new AppService.HistoryNavigator(svc.get());
        tracked = field("");
        svc.get().mSource = tracked;
    }

    /** The navigator reads the wall clock: the last push is moved back instead of waiting. */
    private void lastPushAgo(long ms) {
        history.mLastChangeTime = System.currentTimeMillis() - ms;
    }

    private void save(String text) {
        history.save(field(text));
    }

    /** The first text is saved; later changes: 15+ chars always, 7..14 only 3 s after the last push, under 7 never. */
    @Test
    public void saveThresholds() {
        resumedService();
        save("Hello");
        assertEquals(0, history.mIndex);
        lastPushAgo(3000);
        save("Hello" + "abcdef");
        assertEquals(0, history.mIndex);
        save("Hello" + "abcdefg");
        assertEquals(1, history.mIndex);
        lastPushAgo(2900);
        save("Helloabcdefg" + "hijklmnopqrstu");
        assertEquals(1, history.mIndex);
        save("Helloabcdefg" + "hijklmnopqrstuv");
        assertEquals(2, history.mIndex);
    }

    /** Undo wraps from the oldest entry to the newest, redo from the newest to the oldest. */
    @Test
    public void undoRedoWrap() {
        resumedService();
        save("one");
        save("one, two three four");
        save("one, two three four, five six seven");
        history.undo();
        assertEquals("one, two three four", lastText(tracked));
        history.undo();
        assertEquals("one", lastText(tracked));
        history.undo();
        assertEquals("one, two three four, five six seven", lastText(tracked));
        history.redo();
        assertEquals("one", lastText(tracked));
        history.redo();
        assertEquals("one, two three four", lastText(tracked));
    }

    /** Unsaved live text is kept by undo, so redo comes back to it. */
    @Test
    public void undoKeepsUnsavedText() {
        resumedService();
        save("one");
        save("one, two three four");
        save("one, two three four!");
        history.undo();
        assertEquals("one, two three four", lastText(tracked));
        history.redo();
        assertEquals("one, two three four!", lastText(tracked));
    }
}
