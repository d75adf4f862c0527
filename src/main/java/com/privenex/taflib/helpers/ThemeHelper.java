package com.privenex.taflib.helpers;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

/**
 * Reads attributes of the context's theme.
 */
public class ThemeHelper {
    public static String TAG = ThemeHelper.class.getSimpleName();

    /**
     * The resource id the theme attribute points to, or 0 when the theme does not set it.
     */
    public static int getResourceId(Context context, int attr) {
        return resolve(context, attr).resourceId;
    }

    /**
     * The colour the theme attribute holds. A reference to a colour resource (or a colour state
     * list, which gives its default colour) is followed.
     */
    public static int getColor(Context context, int attr) {
        TypedValue value = resolve(context, attr);
        if (value.resourceId != 0)
            return ContextCompat.getColor(context, value.resourceId);
        return value.data;
    }

    private static TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value;
    }
}
