package com.privenex.taflib.helpers;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public class GraphicsHelper {
    public static String TAG = GraphicsHelper.class.getSimpleName();

    /**
     * A mutated copy of the drawable tinted with the colour; the drawable's shared state (and so
     * every other user of the same resource) is left untouched.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        Drawable tinted = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }

    /**
     * addGlow at the drawable's intrinsic size, which it must have (e.g. a bitmap or a vector).
     */
    public static Bitmap addGlow(Drawable drawable, int color, int size) {
        return addGlow(drawable, color, size, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /**
     * Draws the drawable at width x height into a bitmap padded by size on every side, over a soft
     * shadow of its shape in the given colour, blurred by size. A size of 0 gives no shadow.
     */
    public static Bitmap addGlow(Drawable drawable, int color, int size, int width, int height) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(image));

        Bitmap result = Bitmap.createBitmap(width + 2 * size, height + 2 * size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        // BlurMaskFilter rejects a radius of 0.
        if (size > 0) {
            Paint blurPaint = new Paint();
            blurPaint.setMaskFilter(new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL));
            int[] offset = new int[2];
            Bitmap shadow = image.extractAlpha(blurPaint, offset);

            Paint shadowPaint = new Paint();
            shadowPaint.setColor(color);
            canvas.drawBitmap(shadow, size + offset[0], size + offset[1], shadowPaint);
            shadow.recycle();
        }

        canvas.drawBitmap(image, size, size, null);
        image.recycle();
        return result;
    }
}
