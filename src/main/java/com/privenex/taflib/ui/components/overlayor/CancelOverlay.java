/*
 * Shows an icon, built from the overlayor remove drawables, as a system overlay window centred
 * horizontally near the bottom of the screen, with a normal state and an enlarged, recoloured
 * hover state. show() builds the view and adds it through the WindowManager, and hide() removes
 * it. show(), hide() and moveTo() all hold mShowMutex and check mIsShowing, so repeated calls do
 * nothing. Sizes and colours come from loadDefaults() in the constructor. Setters can replace
 * them, and the new values are read by the next createView() or applyState().
 */
package com.privenex.taflib.ui.components.overlayor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.privenex.taflib.R;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.GraphicsHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.Size;

public class CancelOverlay
{
    /**
     * Set by show() and cleared to null by hide(), so it is non-null only while the overlay is
     * attached.
     */
    ViewGroup mContentView;
    WindowManager mWinManager;
    private WindowManager.LayoutParams mOverlayLayoutParams;
    /**
     * Written only while holding mShowMutex; volatile so other threads see the latest value.
     */
    private volatile boolean mIsShowing  = false;
    private Object mShowMutex;

    Context mContext;
    ImageView mIconView;


    static float WIDTH_DP = 50;
    static float HEIGHT_DP = 50;
    static float EXPANDED_WIDTH_DP = 100;
    static float EXPANDED_HEIGHT_DP = 100;
    static int NORMAL_TINT_COLOR = Color.WHITE;
    static int HOVER_TINT_COLOR = Color.parseColor("#E53C37");
    static int SHADOW_COLOR = Color.parseColor("#99000000");
    static float SHADOW_SIZE_DP = 1;
    /**
     * Fractions of the screen size used as the icon's centre point: half the width and 90% of the
     * height.
     */
    static float HORIZONTAL_POS_FACTOR = 0.5f;
    static float VERTICAL_POS_FACTOR = 0.9f;

    private Size mSize;
    private Size mHoverSize;
    private int mShadowSize;
    private int mColor;
    private int mHoverColor;
    boolean mEnableHoverState;

    View.OnClickListener mOnClickListener;

    public CancelOverlay(Context context){
        mContext = context;
        mShowMutex = new Object();
        loadDefaults();
        initWinManager();
    }

    public boolean isShowing(){
        synchronized (mShowMutex) {
            return mIsShowing;
        }
    }

    public void show(){
        synchronized (mShowMutex) {
            if ( mIsShowing ) return;

            // Each show starts in the normal state, whatever hover state was left from the
            // previous display.
            mEnableHoverState = false;
            mContentView = createView();

            // At density 3 on a 1080x1920 screen, the 50dp size is 150px, so x = 540 - 75 = 465
            // and y = 1728 - 75 = 1653.
            Point pos = createPosition(mSize.width,mSize.height);
            mOverlayLayoutParams.x = pos.x;
            mOverlayLayoutParams.y = pos.y;

            // The flag is set only after addView returns, so a failed add leaves the overlay
            // marked as hidden.
            mWinManager.addView(mContentView, mOverlayLayoutParams);
            mIsShowing = true;
        }

    }

    public void hide(){
        synchronized (mShowMutex) {
            if ( ! mIsShowing) return;

            mWinManager.removeView(mContentView);

            mContentView = null;
            mIsShowing = false;
        }

    }

    public void enbleHoverState(boolean enable){
        // Returns early on an unchanged value, so the resize, move and redraw in applyState() run
        // only on a real change.
        if ( mEnableHoverState == enable) return;
        mEnableHoverState = enable;
        applyState();
    }
    public boolean isHoveringStateEnabled(){
        return mEnableHoverState;
    }

    private ViewGroup createView(){

        FrameLayout rootView = new FrameLayout(mContext);
        FrameLayout.LayoutParams rootLp =
                new FrameLayout.LayoutParams(mSize.width, mSize.height);


        ImageView iconView = new ImageView(mContext);
        // updateGraphics() draws into mIconView, so the field must be assigned before that call.
        mIconView = iconView;
        mIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        updateGraphics();

        rootView.addView(iconView, rootLp);
        iconView.setClickable(true);
        if ( mOnClickListener != null) {
            iconView.setOnClickListener(mOnClickListener);
        }

        return rootView;
    }

    public void updateGraphics(){
        Drawable bgDrawable = ContextCompat.getDrawable(mContext,
                R.drawable.overlayor_remove_bg);
        Drawable iconDrawable = ContextCompat.getDrawable(mContext,
                R.drawable.ic_overlayor_remove);

        int iconColor = 0;
        if ( mEnableHoverState ){
            iconColor = mHoverColor;
        } else {
            iconColor = mColor;
        }
        // The background and the icon are tinted with the same colour, chosen by the current hover
        // state.
        bgDrawable = GraphicsHelper.tintDrawable(bgDrawable, iconColor);
        iconDrawable = GraphicsHelper.tintDrawable(iconDrawable, iconColor);

        // The background glow bitmap is rendered at the normal size in pixels, while the icon glow
        // uses the drawable's own size.
        BitmapDrawable glowBgDrawable = new BitmapDrawable(mContext.getResources(),
                GraphicsHelper.addGlow(bgDrawable, SHADOW_COLOR, mShadowSize, mSize.width, mSize.height));

        BitmapDrawable glowIconDrawable = new BitmapDrawable(mContext.getResources(),
                GraphicsHelper.addGlow(iconDrawable, SHADOW_COLOR, mShadowSize));


        ViewHelper.setBackground(mIconView, glowBgDrawable);
        mIconView.setImageDrawable(glowIconDrawable);
    }
    public void applyState(){
        int width,height;
        if ( ! mEnableHoverState) {
            width = mSize.width;
            height = mSize.height;
        } else {
            width = mHoverSize.width;
            height = mHoverSize.height;
        }

        // The new position uses the same width and height, so the icon's centre stays fixed. Going
        // from 150px to 300px moves x from 465 to 390.
        ViewHelper.resizeView(mIconView, width, height);
        Point pos = createPosition(width,height);
        moveTo(pos.x, pos.y);

        updateGraphics();
    }

    public Point createPosition(int width, int height){
        Size screenSize = DisplayHelper.getScreenSize(mContext);
        // width / 2 is integer division. The float result is then truncated by the cast.
        int x = (int) ((screenSize.width * HORIZONTAL_POS_FACTOR) - (width / 2));
        int y = (int) ((screenSize.height * VERTICAL_POS_FACTOR) - (height / 2));
        return new Point(x,y);
    }

    public Rect getBounds(){
        return ViewHelper.getBoundsOnScreen(mIconView);
    }

    public void moveTo(int x, int y){
        synchronized (mShowMutex) {
            // Moves made while hidden are dropped and not stored, so show() recomputes the
            // position itself.
            if ( ! mIsShowing) return;

            mOverlayLayoutParams.x = x;
            mOverlayLayoutParams.y = y;
            mWinManager.updateViewLayout(mContentView, mOverlayLayoutParams);
        }
    }

    void initWinManager() {
        mOverlayLayoutParams = new WindowManager.LayoutParams();
        //noinspection deprecation
        mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        mOverlayLayoutParams.format = PixelFormat.TRANSLUCENT;

        mOverlayLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mOverlayLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable, so key input stays with the window underneath. Not touch-modal, so
        // touches outside this window pass to the windows behind it.
        mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // The overlay is displayed based on top-left coordinate system
        mWinManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Top-left gravity makes x and y absolute offsets from the screen's top-left corner, which
        // matches what createPosition() returns.
        mOverlayLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mOverlayLayoutParams.x = 0;
        mOverlayLayoutParams.y = 0;
    }

    void loadDefaults(){
        // The dp-to-pixel results are truncated to whole pixels by the int cast.
        int width = (int) DisplayHelper.dpToPx(mContext, WIDTH_DP);
        int height = (int) DisplayHelper.dpToPx(mContext, HEIGHT_DP);
        mSize = new Size(width,height);

        width = (int) DisplayHelper.dpToPx(mContext, EXPANDED_WIDTH_DP);
        height = (int) DisplayHelper.dpToPx(mContext, EXPANDED_HEIGHT_DP);
        mHoverSize= new Size(width,height);

        mShadowSize = (int) DisplayHelper.dpToPx(mContext, SHADOW_SIZE_DP);
        mColor = NORMAL_TINT_COLOR;
        mHoverColor = HOVER_TINT_COLOR;
        mEnableHoverState = false;
    }

    public void setColor(int color){
        mColor = color;
    }

    public void setHoverColor(int hoverColor){
        mHoverColor = hoverColor;
    }

    public void setSize(Size size){
        // Takes effect on the next show() or applyState(). A view that is already showing is not
        // resized.
        mSize = size;
    }

    public void setHoverSize(Size size){
        mHoverSize = size;
    }

    public void setOnClickListener(View.OnClickListener onClickListener){
        mOnClickListener = onClickListener;
        // If the view already exists, the listener is attached now. Otherwise createView()
        // attaches it when the view is built.
        if ( mIconView != null){
            mIconView.setOnClickListener(mOnClickListener);
        }
    }

}
