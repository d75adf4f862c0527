/*
 * Tests LogReporter through its singleton and through fresh instances on the Robolectric
 * application. The log lives in the private preferences file logReport under keyLogs, so it
 * outlives any one instance, and LogHelper can feed it through the reporter's callback. sendLog
 * puts the log inline in an ACTION_SEND wrapped in a chooser, while sendEmail attaches it as a
 * FileProvider file and then clears it.
 */
package com.privenex.taflib.helpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.privenex.typingcontrol.TestState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Job 24: LogReporter keeps the log in its prefs, is fed by LogHelper, and mails it. */
@RunWith(RobolectricTestRunner.class)
public class LibLogReporterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestState.reset();
    }

    @Test
    public void keepsLinesInItsPrefsFedByLogHelper() {
        LogReporter reporter = LogReporter.i();
        // The log persists in preferences, so the test starts from an empty one.
        reporter.clear();
        reporter.addLog("first");
        LogHelper.setLogCallback(reporter.getLogCallback());
        LogHelper.log("Main", "started");
        String log = reporter.getLog();
        // Each line is a timestamp, then " > ", then the text and a newline; lines from LogHelper
        // read "tag : message".
        assertTrue(log, log.matches("\\d\\d:\\d\\d:\\d\\d:\\d{3} > first\n\\d\\d:\\d\\d:\\d\\d:\\d{3} > Main : started\n"));
        assertEquals(log, app.getSharedPreferences("logReport", Context.MODE_PRIVATE).getString("keyLogs", null));
        assertEquals(log, new LogReporter(app).getLog());
        reporter.clear();
        // Clearing reaches the stored copy too, which a fresh instance reads as an empty string.
        assertEquals("", new LogReporter(app).getLog());
    }

    @Test
    public void sendLogStartsChooserWithTheLogInline() {
        LogReporter.i().addLog("boom");
        String header = LogReporter.i().getLogHeader();
        assertTrue(header, header.startsWith("Android version : " + Build.VERSION.SDK_INT + "\nDevice : "));
        assertTrue(header, header.contains(Build.MODEL + "\nApp version : 1\nLanguage : "));

        LogReporter.i().sendLog(LogReporter.i().getLog());
        Intent send = sentIntent();
        // The mail goes to the single configured support address.
        assertArrayEquals(new String[]{"support@mail.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(header) && text.endsWith(" > boom\n"));
        // sendLog puts the log in the body, so nothing is attached.
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sendEmailAttachesTheLogThroughFileProviderAndClearsIt() throws Exception {
        LogReporter.i().addLog("attached line");
        String log = LogReporter.i().getLog();
        LogReporter.i().sendEmail();

        Intent send = sentIntent();
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.privenex.typingcontrol.fileProvider", uri.getAuthority());
        // The receiving app can read the file only through this grant.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(send.getStringExtra(Intent.EXTRA_TEXT).contains("attached line"));
        assertEquals("logs", uri.getPathSegments().get(0)); // file_paths: external-cache-path
        File file = new File(app.getExternalCacheDir(), uri.getLastPathSegment());
        assertEquals(log, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // sendEmail clears the log once the file is written.
        assertEquals("", LogReporter.i().getLog());
    }

    /**
     * Takes the next activity the app started, checks that it is a chooser wrapping an
     * ACTION_SEND, and returns that inner intent; each call consumes one started activity.
     */
    private Intent sentIntent() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }
}
