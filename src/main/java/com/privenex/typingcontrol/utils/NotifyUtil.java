/*
 * Decides whether a notification should use a dark theme. It renders the system status bar item
 * background into a bitmap and averages the lightness of its pixels. useDarkThemeNotification
 * falls back to an API-level default only when that measurement throws.
 */
package com.privenex.typingcontrol.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.privenex.taflib.helpers.LogHelper;

public class NotifyUtil {
    public static String TAG = NotifyUtil.class.getSimpleName();

    // Get the average color intensity (and not luminance) of the status bar background
    public static int getStatusBarBackgroundLightValue(Context context) {
        Drawable background = context.getResources().getDrawable(android.R.drawable.status_bar_item_background);
        // Intrinsic sizes can be -1 for drawables without a fixed size. Clamping to at least 1
        // keeps createBitmap valid and prevents division by zero when averaging.
        int height = Math.max(1, background.getIntrinsicHeight());
        int width = Math.max(1, background.getIntrinsicWidth());

        Bitmap statusBarBg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(statusBarBg);
        background.setBounds(0, 0, width, height);
        background.draw(canvas);

        long color = 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pixel = statusBarBg.getPixel(x, y);
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = (pixel) & 0xFF;
                // Lightness of each pixel is (max + min) / 2 in integer arithmetic; for example,
                // r=200, g=100, b=50 gives (200 + 50) / 2 = 125.
                color += (Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(b, g))) / 2;
            }
        }
        // Recycling frees the bitmap's pixels, so it must come after the last getPixel call.
        statusBarBg.recycle();
        // Sums are divided by the pixel count and clamped to the range 0 to 255.
        color = Math.min(255, Math.max(color / (width * height), 0));
        return (int) color;
    }

    public static boolean useDarkThemeNotification(Context context) {
        // Dark below Lollipop; this value survives only if the measurement throws.
        boolean useDarkTheme = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        try {
            int lightVal = getStatusBarBackgroundLightValue(context);
            // A light background (above 125) selects the dark notification theme.
            useDarkTheme = lightVal > 125;
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        return useDarkTheme;
    }
}
