package com.privenex.taflib.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;

public class ViewHelper {
    public static String TAG = ViewHelper.class.getSimpleName();

    /**
     * Lays the view out in the direction of the context's configuration, e.g. right to left when
     * a localized context uses an RTL language. A null view is left alone.
     */
    public static void fixViewGroupRtl(Context context, View view) {
        if (view != null)
            view.setLayoutDirection(context.getResources().getConfiguration().getLayoutDirection());
    }

    /**
     * resId may name a drawable or a colour.
     */
    public static void setBackground(Context context, View view, int resId) {
        setBackground(view, ContextCompat.getDrawable(context, resId));
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void resizeView(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null)
            lp = new ViewGroup.LayoutParams(width, height);
        lp.width = width;
        lp.height = height;
        view.setLayoutParams(lp);
    }

    /**
     * The view's bounds in screen coordinates, comparable with MotionEvent.getRawX/Y.
     */
    public static Rect getBoundsOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1],
                location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * Runs the task once, after the view's next layout, when its size is known. May be called
     * before the view is attached.
     */
    public static void addOnGlobalLayoutTask(final View view, final Runnable task) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                task.run();
            }
        });
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }

    public static Point getLocationInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0], location[1]);
    }

    /**
     * Grows (or, with negative values, shrinks) the view's layout size by dw and dh, each side
     * staying at least minSize. A WRAP_CONTENT or MATCH_PARENT side starts from its current size.
     */
    public static void updateViewSize(View view, int dw, int dh, int minSize) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int width = (lp.width >= 0 ? lp.width : view.getWidth()) + dw;
        int height = (lp.height >= 0 ? lp.height : view.getHeight()) + dh;
        lp.width = Math.max(width, minSize);
        lp.height = Math.max(height, minSize);
        view.setLayoutParams(lp);
    }
}
