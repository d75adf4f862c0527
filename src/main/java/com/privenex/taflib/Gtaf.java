package com.privenex.taflib;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Library-wide state: the application context and the debug switch.
 */
public class Gtaf {
    public static String TAG = Gtaf.class.getSimpleName();

    /** Gates verbose logs. Off unless changed here. */
    static boolean sDebug = false;
    private static Context sContext;

    /**
     * Call once from Application.onCreate with the application context.
     */
    public static void init(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    /**
     * Full width of the display in its current rotation, system bars included.
     */
    public static int getScreenRawWidth(Context context) {
        return getRealSize(context).x;
    }

    /**
     * Full height of the display in its current rotation, system bars included.
     */
    public static int getScreenRawHeight(Context context) {
        return getRealSize(context).y;
    }

    private static Point getRealSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }
}
