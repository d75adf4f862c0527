package com.privenex.typingcontrol.utils;

public class AppUtil {
    //========================================================================
    //PUBLIC
    /**
     * Returns the next value of a process-wide counter.
     *
     * @return a generated ID value
     */
    public static int nextInt() {
        // Pre-increment under the class lock gives concurrent callers distinct values. The first
        // call returns 1, and the counter wraps negative after Integer.MAX_VALUE.
        synchronized (AppUtil.class) {
            return ++sIntId;
        }
    }

    //========================================================================
    static int sIntId = 0;
}
