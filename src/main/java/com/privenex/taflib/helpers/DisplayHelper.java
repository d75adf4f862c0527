/*
 * Reads the default display's size and rotation through WindowManager, and density through the
 * context's resources. Each call queries afresh, so the values follow the current rotation.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.privenex.taflib.types.Size;

public class DisplayHelper {
    public static String TAG = DisplayHelper.class.getSimpleName();

    /**
     * The size of the display area apps get, in its current rotation (Gtaf.getScreenRawWidth and
     * getScreenRawHeight give the full real size).
     */
    public static Size getScreenSize(Context context) {
        Point size = new Point();
        // Display.getSize gives the app area, which may leave out system bars, unlike the
        // getRealSize used by Gtaf.
        getDisplay(context).getSize(size);
        return new Size(size.x, size.y);
    }

    /**
     * The display's rotation in degrees: 0, 90, 180 or 270.
     */
    public static int getScreenOrientationAngle(Context context) {
        switch (getDisplay(context).getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            // ROTATION_0, and any value not listed above, gives 0.
            default:
                return 0;
        }
    }

    public static float dpToPx(Context context, float dp) {
        // Multiplies dp by the density: 16dp at density 2.0 gives 32.0 px. The result is a float,
        // which the caller rounds if needed.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
