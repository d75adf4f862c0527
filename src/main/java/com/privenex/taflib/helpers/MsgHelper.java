/*
 * Shows short or long toasts by posting each one to the main looper. A caller on any thread gets
 * its toast queued rather than shown at once.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts that may be asked for from any thread; they are shown from the main looper.
 */
public class MsgHelper {
    public static String TAG = MsgHelper.class.getSimpleName();

    public static void toast(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void toastSlow(Context context, int resId) {
        // The string id is resolved on the calling thread, before the toast is posted.
        toastSlow(context, context.getString(resId));
    }

    public static void toastSlow(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    /**
     * Same duration as toastSlow(String): both use LENGTH_LONG.
     */
    public static void toastLong(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    private static void show(final Context context, final String msg, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, duration).show();
            }
        });
    }
}
