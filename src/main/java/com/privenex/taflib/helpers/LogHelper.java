package com.privenex.taflib.helpers;

import android.util.Log;

/**
 * Logging through android.util.Log. Each logged line is also handed to the callback, when one is
 * set (e.g. LogReporter.getLogCallback(), which stores the lines for a log report).
 */
public class LogHelper {
    public static String TAG = LogHelper.class.getSimpleName();

    private static volatile LogCallback sLogCallback;

    public interface LogCallback {
        void onLog(String text);
    }

    /**
     * Pass null to stop handing lines over.
     */
    public static void setLogCallback(LogCallback callback) {
        sLogCallback = callback;
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
        report(tag + " : " + msg);
    }

    public static void logx(Exception e) {
        logx(TAG, e);
    }

    public static void logx(String tag, Exception e) {
        String trace = Log.getStackTraceString(e);
        Log.e(tag, trace);
        report(tag + " : " + trace);
    }

    private static void report(String line) {
        LogCallback callback = sLogCallback;
        if (callback != null)
            callback.onLog(line);
    }
}
