package com.privenex.taflib.helpers;

import android.content.Context;

public class AppHelper {
    public static String TAG = AppHelper.class.getSimpleName();

    /**
     * The application's label as the launcher shows it.
     */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
