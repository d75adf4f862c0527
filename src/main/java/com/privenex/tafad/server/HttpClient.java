/*
 * Queues GET requests on a single-thread executor, so they run in the order given and never
 * overlap. Each request reads the whole body as UTF-8 and succeeds only on a 2xx code. The
 * callback runs on that worker thread after the connection is closed.
 */
package com.privenex.tafad.server;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the requests to the ad server one after another on its own background thread.
 */
public class HttpClient {

    public static String TAG = "HttpClient";

    public interface RequestCallback<T> {
        void onResult(boolean success, T result);
    }

    protected ExecutorService mExecutor;

    public HttpClient() {
        // One worker thread, so a slow request holds back every later one.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * cb is called on the background thread: (true, body) for a 2xx answer, else (false, null).
     */
    public void runGetRequest(final String url, final RequestCallback<String> cb) {
        if (Gtaf.isDebug()) LogHelper.log(TAG, "runGetRequest " + url);

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String body = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    int code = conn.getResponseCode();
                    // A non-2xx code, e.g. 404, leaves success false and body null; the callback
                    // gets (false, null) and the error body is never read.
                    if (code >= 200 && code < 300) {
                        body = readBody(conn.getInputStream());
                        success = true;
                    }
                } catch (IOException e) {
                    LogHelper.logx(e);
                    body = null;
                } finally {
                    // Disconnects after success, a non-2xx code or an IOException alike, before
                    // the callback runs.
                    if (conn != null) conn.disconnect();
                }

                if (cb != null) cb.onResult(success, body);
            }
        });
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // Bytes are gathered before decoding, so a multibyte UTF-8 character split across two
            // 4096-byte reads still decodes intact.
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
