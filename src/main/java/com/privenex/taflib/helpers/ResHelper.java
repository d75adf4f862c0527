package com.privenex.taflib.helpers;

import android.content.Context;

public class ResHelper {
    public static String TAG = ResHelper.class.getSimpleName();

    /**
     * The string in the context's own locale, so a localized context gives a translated string.
     */
    public static String getResString(Context context, int resId) {
        return context.getResources().getString(resId);
    }
}
