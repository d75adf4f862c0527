/*
 * Answers Android platform-version questions by comparing Build.VERSION.SDK_INT against version
 * codes. isFromMarshmallow also counts a preview build, which isMPreview detects through
 * reflection, so it can be true below API 23.
 */
package com.privenex.typingcontrol.utils;

import android.os.Build;

import java.lang.reflect.Field;

public class ApiHelper {

    public static boolean isFromLollipop(){
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }
    public static boolean isFromMarshmallow(){
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M || isMPreview();
    }
    /**
     * Reads Build.VERSION.PREVIEW_SDK_INT by reflection, and only from API 22 onward. A positive
     * value marks a preview build. A missing field or an access failure leaves the result false.
     */
    private static boolean isMPreview() {
        boolean isPreviewM = false;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                Field previewSdkIntField = Build.VERSION.class.getField("PREVIEW_SDK_INT");
                int previewSdkInt = previewSdkIntField.getInt(null);
                isPreviewM = (previewSdkInt > 0);
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException ignored) {
            }
        }
        return isPreviewM;
    }

    public static boolean appsWatcherNeedsAccessibility(){
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
    /**
     * True only on exactly API 23, whereas appsWatcherNeedsAccessibility is true for API 21 and
     * above.
     */
    public static boolean appsWatcherMayNeedAccessibility(){
        return android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }
}
