package com.privenex.taflib.helpers;

public class LangHelper {
    public static String TAG = LangHelper.class.getSimpleName();

    public static int max(int a, int b) {
        return Math.max(a, b);
    }

    /**
     * Sleeps the calling thread. An interrupt ends the sleep early and is kept set on the thread.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
