/*
 * Runs SettingsController.getSettings against a local HttpServer whose reply status and body each
 * call sets. setUp starts the server on a free port and points RESOURCE_URL at it; tearDown
 * restores the old URL, stops the server and resets shared state. get() waits for the callback and
 * hands back its two arguments, so the tests can check both the parsing and the failure rule.
 */
package com.privenex.tafad.server;

import static org.junit.Assert.*;

import com.privenex.tafad.settings.AdProviderResource;
import com.privenex.typingcontrol.TestState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job 29: SettingsController reads {API_URL}/settings from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LibSettingsControllerTest {
    private HttpServer server;
    private String savedUrl;
    /**
     * Volatile because the server's handler thread reads what the test thread writes.
     */
    private volatile int status;
    private volatile String body;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for any free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/settings", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        savedUrl = SettingsController.RESOURCE_URL;
        SettingsController.RESOURCE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/settings";
    }

    @After
    public void tearDown() {
        SettingsController.RESOURCE_URL = savedUrl;
        server.stop(0);
        TestState.reset();
    }

    private Object[] get(int status, String body) throws InterruptedException {
        this.status = status;
        this.body = body;
        // A final array lets the callback hand values back; the latch wait makes them visible
        // here.
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        HttpClient client = new HttpClient();
        new SettingsController(RuntimeEnvironment.getApplication(), client).getSettings((ok, s) -> {
            result[0] = ok;
            result[1] = s;
            done.countDown();
        });
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        // Each call makes its own client, so its executor is stopped once the answer is in.
        client.mExecutor.shutdown();
        return result;
    }

    @Test
    public void parsesTimeoutsAndProvidersInOrder() throws Exception {
        // The unknown key is ignored, and providers keep their JSON order (b before a) rather than
        // being sorted by priority.
        Object[] r = get(200, "{\"adsCacheTimeout\":300,\"settingsCacheTimeout\":600,\"unknown\":1,"
                + "\"enabledProviders\":[{\"key\":\"b\",\"priority\":2},{\"key\":\"a\",\"priority\":5}]}");
        assertEquals(true, r[0]);
        SettingsRessource s = (SettingsRessource) r[1];
        assertEquals(300, s.getAdsCacheTimeout());
        assertEquals(600, s.getSettingsCacheTimeout());
        assertEquals(2, s.getEnabledProviders().size());
        AdProviderResource first = s.getEnabledProviders().get(0), second = s.getEnabledProviders().get(1);
        assertEquals("b", first.getKey());
        assertEquals(2, first.getPriority());
        assertEquals("a", second.getKey());
        assertEquals(5, second.getPriority());
    }

    /** Rule: an HTTP error or any parse error answers (false, null). */
    @Test
    public void failuresAnswerFalseAndNull() throws Exception {
        // In order: a server error, a non-JSON body, a timeout given as text, a provider without a
        // priority, a provider that is a string, and providers given as an object.
        String[][] cases = {
                {"500", "{\"adsCacheTimeout\":300}"},
                {"200", "not json"},
                {"200", "{\"adsCacheTimeout\":\"soon\"}"},
                {"200", "{\"enabledProviders\":[{\"key\":\"a\"}]}"},
                {"200", "{\"enabledProviders\":[\"a\"]}"},
                {"200", "{\"enabledProviders\":{\"key\":\"a\",\"priority\":1}}"},
        };
        for (String[] c : cases) {
            Object[] r = get(Integer.parseInt(c[0]), c[1]);
            // The message names the case that failed.
            assertEquals(c[0] + " " + c[1], false, r[0]);
            assertNull(c[1], r[1]);
        }
    }
}
