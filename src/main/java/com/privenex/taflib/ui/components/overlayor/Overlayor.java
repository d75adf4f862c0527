/*
 * Shows a single floating window through WindowManager and lets the user drag it, dock it against
 * a screen edge and release it again. `show` attaches the content view at a given position, and
 * drag handles move it inside the raw screen bounds. When a drag pushes it past the left or right
 * edge by more than a set fraction of its width, `dragTo` calls `pin`, which swaps in a smaller
 * pinned view; touches on that view unpin it or move it to the other edge. `mCurrentView`, the
 * pinned flags and the drag start offsets are shared by the touch listeners and the positioning
 * methods. A content view must be set before `show`, and a pinned view for each side that pinning
 * is enabled for.
 */
package com.privenex.taflib.ui.components.overlayor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Public methods that change state are mostly synchronized on the instance. Listener callbacks,
 * except `onPreHide`, are posted to the main looper instead of running on the caller's thread.
 */
public class Overlayor {
    protected Context mContext;
    private WindowManager mWinManager;
    private boolean mEnableFullscreen;

    private View mLeftPinnedView;
    private View mRightPinnedView;
    private ViewGroup mContentView;
    private View mCurrentView;
    /**
     * `addListener` stores listeners through `addUnique`, and every notify method iterates this
     * list.
     */
    private WeakArrayList<OverlayorListener> mOverlayorListeners;
    /**
     * These are fractions of the current view's width that must pass beyond an edge before pinning
     * starts, both defaulting to 0.1. With a 200 px wide view, the left one pins once the computed
     * x drops below -20.
     */
    float mRightPinSensitivity;
    float mLeftPinSensitivity;

    /**
     * This one-pixel helper window is attached in `show` and removed in `hide`, and it exists to
     * forward configuration changes to `onScreenRotation`.
     */
    private ConfigChangeView mConfigChangeView;

    private CancelOverlay mRemoveOverlay;
    private boolean mEnableRemoveOverlay;
    /**
     * `show` reads this flag to decide whether `FLAG_NOT_FOCUSABLE` is set on the overlay window.
     */
    boolean mEnableFocus;
    private boolean mEnableLeftPinning;
    private boolean mEnableRightPinning;

    private boolean mIsLeftPinned;
    private boolean mIsRightPinned;

    /**
     * `mOverlayLayoutParams` is passed to `addView` for each view that `setCurrentView` attaches,
     * and `show` rewrites its flags, size and position first. The helper params are copied once in
     * `initWinManager` and used only for `ConfigChangeView`.
     */
    private WindowManager.LayoutParams mOverlayLayoutParams;
    private WindowManager.LayoutParams mHelperOverlayLayoutParams;

    /**
     * `dragTo` sets this while a pinned view is being moved with its vertical offset larger than
     * its horizontal one.
     */
    private boolean mIsPinViewMoved;
    /**
     * These are the only side values `pin(int)` acts on. Any other value clears both pinned flags
     * and leaves the shown view as it is.
     */
    private static int PIN_LEFT = 0;
    private static int PIN_RIGHT = 1;

    private volatile boolean mIsDragging = false;
    private volatile boolean mIsVisible = false;

    /**
     * These hold the touch point's offset from the window's top-left corner, recorded on
     * `ACTION_DOWN`, and `dragTo` subtracts them from raw touch coordinates. `moveTo`, `pin` and
     * `unpin` zero them so that `dragTo` treats its arguments as an absolute window position.
     */
    private int mStartDraggingX;
    private int mStartDraggingY;

    /**
     * These are the bounds used by `dragTo`, `clampPosition` and `resetTouchDrag`, and
     * `onScreenRotation` refreshes both.
     */
    int mScreenRawWidth;
    int mScreenRawHeight;

    private UnpinTouchListener mUnpinTouchListener;
    private DragOnTouchListener mDragOnTouchListener;

    private List<View> mDragHandles;
    private View.OnTouchListener mPinnedViewTouchListener;
    private static String TAG = Overlayor.class.getSimpleName();

    private Handler mUiHandler;

    public static class OverlayorListener {
        public void onRemove(){}
        public void onHide(){}
        public void onPreHide(){}
        public void onPostHide(){}
        public void onShow(){}
        public void onContentViewVisibilityChange(boolean fullContent){};
        public void onScreenRotation(){};
        public void onPositionChanged(){}
        public void onViewLoaded(){}
        public void onUnpin(){}
    }

    public Overlayor(Context c) {
        mContext = c;
        init();
        initWinManager();
    }

    private void init() {
        mIsVisible = false;
        mEnableRightPinning = false;
        mIsLeftPinned = false;
        mIsRightPinned = false;
        mOverlayorListeners = new WeakArrayList<OverlayorListener>();
        mUnpinTouchListener = new UnpinTouchListener(this);
        mDragOnTouchListener = new DragOnTouchListener(this);


        mScreenRawWidth = Gtaf.getScreenRawWidth(mContext) - 2;
        mScreenRawHeight = Gtaf.getScreenRawHeight(mContext);

        mLeftPinSensitivity = 0.1f;
        mRightPinSensitivity = 0.1f;
        mIsPinViewMoved = false;
        mDragHandles = new ArrayList<View>();
        mEnableFullscreen = false;
        mEnableRemoveOverlay = false;
        mEnableFocus = false;


        // The helper view keeps a strong reference back to this object, while the two touch
        // listeners hold only WeakReferences.
        mConfigChangeView = new ConfigChangeView(mContext, this);

        mRemoveOverlay = new CancelOverlay(mContext);

        // Notify methods post to this handler, so listener callbacks run on the UI thread
        // whichever thread changed the overlay.
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    public void addListener(OverlayorListener l) {
        mOverlayorListeners.addUnique(l);
    }

    public void removeListener(OverlayorListener l) {
        mOverlayorListeners.remove(l);
    }

    public void enableFullscreen(boolean enable){
        mEnableFullscreen = enable;
    }

    /**
     * This is called from `show`, and from `setDragHandles` while visible. Every handle shares the
     * one `DragOnTouchListener`, which reads and writes this object's drag state.
     */
    private void setupDragHandles() {
        if (mDragHandles != null) {
            for (View dragHandle : mDragHandles) {
                dragHandle.setClickable(true);
                dragHandle.setOnTouchListener(mDragOnTouchListener);
            }
        }

        if (mRightPinnedView != null)
            mRightPinnedView.setClickable(true);
        if (mLeftPinnedView != null)
            mLeftPinnedView.setClickable(true);
    }

    /**
     * This also empties the list. Because `hide` calls it, handles must be passed to
     * `setDragHandles` again before the next `show` if the window should still be draggable.
     */
    private void unsetupDragHandles() {
        for (View dragHandle : mDragHandles) {
            dragHandle.setOnTouchListener(null);
        }
        mDragHandles.clear();
    }

    /**
     * At most one overlay view is attached at a time. The previous one is removed before the new
     * one is added with `mOverlayLayoutParams`. Passing null, as `hide` does, just detaches.
     * Listeners then learn whether the content view is the one shown, so the result is false for a
     * pinned view and after `hide`.
     */
    private void setCurrentView(View view) {
        if (mCurrentView != null) {
            mWinManager.removeView(mCurrentView);
        }

        if (view != null)
            mWinManager.addView(view, mOverlayLayoutParams);

        mCurrentView = view;

        notifyOnContentViewVisiblityListeners(mCurrentView == mContentView);
    }

    /**
     * While pinned, the new content view is only stored and appears at the next `unpin`. While
     * hidden, it appears at the next `show`.
     */
    synchronized public void setContentView(ViewGroup contentView) {
        mContentView = contentView;
        if (mIsVisible && (!isPinned())) setCurrentView(mContentView);
    }

    /**
     * The argument must not be null, because listeners are set on it straight away.
     * `UnpinTouchListener` then receives every touch on this view.
     */
    public void setLeftPinnedView(View leftPinnedView) {
        mLeftPinnedView = leftPinnedView;
        mLeftPinnedView.setOnTouchListener(mUnpinTouchListener);
        mLeftPinnedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public void setRightPinnedView(View rightPinnedView) {
        mRightPinnedView = rightPinnedView;
        mRightPinnedView.setOnTouchListener(mUnpinTouchListener);
        mRightPinnedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * `UnpinTouchListener` forwards every event on a pinned view to this listener and ignores what
     * it returns.
     */
    public void setPinnedViewTouchListener(View.OnTouchListener l) {
        mPinnedViewTouchListener = l;
    }

    public void setLeftPinSensitivity(float leftPinSensitivity) {
        mLeftPinSensitivity = leftPinSensitivity;
    }

    public void setRightPinSensitivity(float rightPinSensitivity) {
        mRightPinSensitivity = rightPinSensitivity;
    }

    /**
     * This replaces the whole set, and null leaves it empty. Touch listeners are attached now only
     * if visible; otherwise `show` attaches them.
     */
    public void setDragHandles(List<View> dragHandles) {
        // remove old drag listeners
        unsetupDragHandles();

        if (dragHandles != null)
            mDragHandles.addAll(dragHandles);

        if (mIsVisible)
            setupDragHandles();
    }

    public void enableFocus(boolean focus) {
        mEnableFocus = focus;
    }


    public void enableRemoveOverlay(boolean enableRemoveOverlay) {
        mEnableRemoveOverlay = enableRemoveOverlay;
    }

    public void enableRightPinning(boolean enable) {
        mEnableRightPinning = enable;
    }

    public void enableLeftPinning(boolean enable) {
        mEnableLeftPinning = enable;
    }

    /**
     * This computes the window origin as the raw touch point minus the start offset, clamps it to
     * the screen, or pins instead. For example, with width bound 1000, a view 200 wide,
     * sensitivity 0.1 and a start offset of 50: a touch at x 30 gives -20, which is not below -20,
     * so it clamps to 0. A touch at x 20 gives -30, which pins left and returns without updating
     * the layout. A touch at x 880 gives 830, overshooting by 30 > 20, which pins right.
     * `mCurrentView` must be attached.
     */
    synchronized private void dragTo(int xRaw, int yRaw) {
        final WindowManager.LayoutParams params = (WindowManager.LayoutParams) mCurrentView.getLayoutParams();
        int x;
        int y;

        // default case, move the view to the current position
        x = xRaw - mStartDraggingX;
        y = yRaw - mStartDraggingY;
        if ((mIsLeftPinned || mIsRightPinned) && (y > x)) {
            mIsPinViewMoved = true;
        } else {
            mIsPinViewMoved = false;
        }

        // If the bottom reaches the height bound, the top is pulled up so the view ends exactly at
        // the bound.
        if (y < 0) {
            y = 0;
        }
        else if ((y + mCurrentView.getHeight()) >= mScreenRawHeight) {
            y = mScreenRawHeight - mCurrentView.getHeight();
        }

        if (x < 0) {
            if (x < -(int) (mCurrentView.getWidth() * mLeftPinSensitivity) && mEnableLeftPinning && (!mIsLeftPinned)) {
                pin(PIN_LEFT);
                return;
            }
            x = 0;
        } else if ((x + mCurrentView.getWidth()) >= mScreenRawWidth) {
            int diff = (x + mCurrentView.getWidth()) - mScreenRawWidth;
            if ((diff > (int) (mCurrentView.getWidth() * mRightPinSensitivity)) && mEnableRightPinning && (!mIsRightPinned)) {
                pin(PIN_RIGHT);
                return;
            }
            x = mScreenRawWidth - mCurrentView.getWidth();
        }


        params.x = x;
        params.y = y;

        // The params object is changed even when hidden, but the window manager is only updated
        // while visible.
        if (mIsVisible) mWinManager.updateViewLayout(mCurrentView, params);
    }

    /**
     * Moves reported for a view that is not currently shown are dropped.
     */
    synchronized private void onDrag(View v, int xRaw, int yRaw) {
        if (!v.isShown())
            return;
        dragTo(xRaw, yRaw);
    }

    synchronized public boolean isPinned() {
        return mIsLeftPinned || mIsRightPinned;
    }

    synchronized public boolean isVisible() {
        return mIsVisible;
    }

    /**
     * This returns null when no view is attached or it has no layout params. `pin` and `unpin`
     * read `.y` from it without checking, relying on `mIsVisible` meaning a view is attached.
     */
    synchronized public Point getPosition() {
        if (mCurrentView != null) {
            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) mCurrentView.getLayoutParams();
            Point pos = new Point();

            if (params != null) {
                pos.x = params.x;
                pos.y = params.y;
                return pos;
            }
        }
        return null;
    }

    /**
     * This clears the drag offsets and pulls a window lying off the left, right or bottom back on
     * screen. The update can throw if the view is already gone, so the error is only logged.
     */
    public void resetTouchDrag() {
        mIsDragging = false;
        mStartDraggingX = 0;
        mStartDraggingY = 0;

        // correct view position
        if (mIsVisible && (mCurrentView != null)) {
            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) mCurrentView.getLayoutParams();
            int x = params.x;
            int y = params.y;

            if (x < 0) {
                x = 0;
            }

            if (x > mScreenRawWidth) {
                x = mScreenRawWidth - mCurrentView.getWidth();
            }

            if (y > mScreenRawHeight) {
                y = mScreenRawHeight - mCurrentView.getHeight();
            }
            params.y = y;
            params.x = x;

            // the window manager may have removed this view already
            try {
                mWinManager.updateViewLayout(mCurrentView, params);
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
    }

    /**
     * The window type is `TYPE_APPLICATION_OVERLAY` on Android O and later, and `TYPE_PHONE`
     * before that. `FLAG_NOT_TOUCH_MODAL` lets touches outside the window reach the windows behind
     * it.
     */
    void initWinManager() {
        mOverlayLayoutParams = new WindowManager.LayoutParams();
        mOverlayLayoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;


        mOverlayLayoutParams.format = PixelFormat.TRANSLUCENT;
        mOverlayLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mOverlayLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        mWinManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // With top-left gravity, x and y are offsets from the screen's top-left corner. These are
        // the same raw coordinates the touch listeners and `dragTo` use.
        mOverlayLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mOverlayLayoutParams.x = 0;
        mOverlayLayoutParams.y = 0;


        mHelperOverlayLayoutParams = new WindowManager.LayoutParams();
        // The copy is taken before `show` changes size or flags, so the helper window keeps
        // `WRAP_CONTENT` and is not focusable; `ConfigChangeView` then measures itself as one
        // pixel.
        mHelperOverlayLayoutParams.copyFrom(mOverlayLayoutParams);
    }


    /**
     * This does nothing while hidden. Otherwise it hides the removal target, swaps in the pinned
     * view for the side and centres that view vertically on the content view's middle. For
     * example, with content at y 300 and height 400, `posy` is 500; a pinned view 100 high is then
     * moved to y 450. The height is read inside the task rather than now. The content view and the
     * chosen pinned view must be set.
     */
    synchronized public void pin(int gravitySide) {
        if (!mIsVisible)
            return;

        if (mRemoveOverlay.isShowing())
            mRemoveOverlay.hide();

        Point startScreenPos = getPosition();

        mIsLeftPinned = false;
        mIsRightPinned = false;

        if (gravitySide == PIN_LEFT) {
            final int posx = 0;
            final int posy = startScreenPos.y + mContentView.getHeight() / 2;
            mIsLeftPinned = true;

            ViewHelper.addOnGlobalLayoutTask(mLeftPinnedView, new Runnable() {
                @Override
                public void run() {
                    if (mLeftPinnedView != null)
                        moveTo(posx, posy - mLeftPinnedView.getHeight() / 2);
                }
            });

            setCurrentView(mLeftPinnedView);
        } else if (gravitySide == PIN_RIGHT) {
            // `moveTo` with x equal to the width bound makes `dragTo` clamp to width minus the
            // pinned view's width. Because `mIsRightPinned` is already true, that overshoot does
            // not trigger another pin.
            final int posx = mScreenRawWidth;
            final int posy = startScreenPos.y + mContentView.getHeight() / 2;

            mIsRightPinned = true;
            ViewHelper.addOnGlobalLayoutTask(mRightPinnedView, new Runnable() {
                @Override
                public void run() {
                    if (mRightPinnedView != null)
                        moveTo(posx, posy - mRightPinnedView.getHeight() / 2);
                }
            });

            setCurrentView(mRightPinnedView);
        }
        // The offsets are zeroed so the deferred `moveTo` and any later `dragTo` start from
        // absolute coordinates.
        mStartDraggingY = 0;
        mStartDraggingX = 0;
    }

    /**
     * The side is chosen from the current left x. With a width bound of 1000, x 600 pins right and
     * x 500 pins left.
     */
    synchronized public void pin() {
        if (mCurrentView == null) {
            return;
        }

        int side = getPosition().x > mScreenRawWidth / 2 ? PIN_RIGHT : PIN_LEFT;
        pin(side);
    }

    /**
     * This re-attaches the content view and, in a deferred task, centres it vertically on the
     * pinned view's middle while keeping its x. `dragTo` clamps that x; for example, from a right
     * pin at x 900, a 400 wide content view lands at 600. The pinned flag is cleared only after
     * `moveTo`, so the right-edge overshoot does not pin again. Until then, `isPinned()` stays
     * true. When not pinned, this still re-attaches the content view and notifies `onUnpin`.
     */
    synchronized public void unpin() {
        if (!mIsVisible)
            return;

        Point startScreenPos = getPosition();

        if (mIsLeftPinned) {
            final int posx = startScreenPos.x;
            final int posy = startScreenPos.y + mLeftPinnedView.getHeight() / 2;

            ViewHelper.addOnGlobalLayoutTask(mContentView, new Runnable() {
                @Override
                public void run() {
                    if (mContentView != null) {
                        moveTo(posx, posy - mContentView.getHeight() / 2);
                        mIsLeftPinned = false;
                    }
                }
            });
        } else if (mIsRightPinned) {
            final int posx = startScreenPos.x;
            final int posy = startScreenPos.y + mRightPinnedView.getHeight() / 2;

            ViewHelper.addOnGlobalLayoutTask(mContentView, new Runnable() {
                @Override
                public void run() {
                    if (mContentView != null) {
                        moveTo(posx, posy - mContentView.getHeight() / 2);
                        mIsRightPinned = false;
                    }
                }
            });
        }

        setCurrentView(mContentView);
        notifyOnUnpinListeners();

        mStartDraggingY = 0;
        mStartDraggingX = 0;
    }

    /**
     * This does nothing if already visible and throws if no content view is set. It always starts
     * unpinned with the content view. The helper view is attached before the content view, and
     * `mIsVisible` becomes true only after both are attached.
     */
    synchronized public void show(int x, int y) {
        if (mIsVisible)
            return;

        if (mContentView == null)
            throw new RuntimeException("Content view null cannot be null");

        resetParams();

        setupDragHandles();

        if (mEnableFocus)
            mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        else
            mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;


        if (mEnableFullscreen) {
            mOverlayLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            mOverlayLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            mOverlayLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mOverlayLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        mOverlayLayoutParams.x = x;
        mOverlayLayoutParams.y = y;

        // Once the content view is laid out, `onViewLoaded` clamps the x and y passed in here to
        // the screen.
        ViewHelper.addOnGlobalLayoutTask(mContentView, new Runnable() {
            @Override
            public void run() {
                onViewLoaded();
            }
        });

        mWinManager.addView(mConfigChangeView, mHelperOverlayLayoutParams);

        setCurrentView(mContentView);

        mIsVisible = true;
        notifyOnShowListeners();
    }


    /**
     * `onPreHide` runs synchronously while the views are still attached. `onHide` and then
     * `onPostHide` are posted in that order, after `mIsVisible` is already false for `onPostHide`.
     * The drag handle list is emptied here.
     */
    synchronized public void hide() {
        if (!mIsVisible)
            return;

        notifyOnPreHideListeners();

        if (mRemoveOverlay.isShowing()) {
            mRemoveOverlay.hide();
        }

        mWinManager.removeView(mConfigChangeView);
        setCurrentView(null);

        notifyOnHideListeners();
        unsetupDragHandles();
        mIsVisible = false;
        notifyOnPostHideListeners();
    }

    /**
     * After this, `show` throws until a new content view is set, and pinned views and drag handles
     * must be supplied again.
     */
    synchronized public void release() {
        if (mIsVisible)
            hide();

        mContentView = null;
        if (mRightPinnedView != null)
            mRightPinnedView.setOnClickListener(null);
        mRightPinnedView = null;
        if (mLeftPinnedView != null)
            mLeftPinnedView.setOnClickListener(null);
        mLeftPinnedView = null;

        for (View dragHandle : mDragHandles) {
            dragHandle.setOnTouchListener(null);
        }
        mDragHandles.clear();
    }

    /**
     * This does nothing while hidden. Because it goes through `dragTo`, the target is clamped, and
     * a position far enough past an enabled, unpinned edge pins instead of moving.
     */
    synchronized public void moveTo(int x, int y) {
        if (!mIsVisible)
            return;
        mStartDraggingX = 0;
        mStartDraggingY = 0;

        dragTo(x, y);

    }

    /**
     * Helper to notify that the overlay has been hidden
     */
    public void notifyOnPostHideListeners() {
        // This is queued behind the `onHide` post made earlier in `hide`, so listeners see
        // `onHide` first.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OverlayorListener l : mOverlayorListeners) {
                    l.onPostHide();
                }
            }
        });

    }

    /**
     * Helper to notify, synchronously, that the overlay is about to be hidden
     */
    public void notifyOnPreHideListeners() {
        // This runs on the caller's thread while `hide` holds the instance lock.
        for (OverlayorListener l : mOverlayorListeners) {
                l.onPreHide();
        }

    }


    /**
     * Helper to notify that the overlay has been unpinned
     */
    public void notifyOnUnpinListeners() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OverlayorListener l : mOverlayorListeners) {
                        l.onUnpin();
                }
            }
        });

    }

    /**
     * Helper to notify that a drag event is complete
     */
    public void notifyOnPositionChangedListeners() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OverlayorListener l : mOverlayorListeners) {
                        l.onPositionChanged();
                }
            }
        });

    }

    /**
     * Helper to notify that a remove request has been made
     */
    public void notifyOnRemoveListeners() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OverlayorListener l : mOverlayorListeners) {
                        l.onRemove();
                }
            }
        });

    }

    /**
     * Helper to notify that the overlay has been shown
     */
    public void notifyOnShowListeners() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OverlayorListener l : mOverlayorListeners) {

                        l.onShow();
                }
            }
        });

    }

    /**
     * Helper to notify that the overlay views have been removed
     */
    public void notifyOnHideListeners() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OverlayorListener l : mOverlayorListeners) {

                        l.onHide();
                }
            }
        });

    }


    /**
     * Helper to notify whether the content view is the one currently shown
     */
    public void notifyOnContentViewVisiblityListeners(final boolean isFull) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OverlayorListener l : mOverlayorListeners) {

                        l.onContentViewVisibilityChange(isFull);
                }
            }
        });

    }

    public void notifyViewLoadedListeners() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OverlayorListener l : mOverlayorListeners) {

                        l.onViewLoaded();
                }
            }
        });
    }

    public void notifyOnScreenRotationListeners() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OverlayorListener l : mOverlayorListeners) {
                        l.onScreenRotation();
                }
            }
        });

    }


    /**
     * The bounds are refreshed even while hidden. When visible and pinned, the pinned view is
     * moved back against its edge for the new width; the content view is not re-clamped here.
     * `ConfigChangeView` calls this on every configuration change, not only rotation.
     */
    synchronized public void onScreenRotation() {
        mScreenRawWidth = Gtaf.getScreenRawWidth(mContext);
        mScreenRawHeight = Gtaf.getScreenRawHeight(mContext);

        if (!mIsVisible) return;

        if (mIsRightPinned)
            dragTo(mScreenRawWidth - mCurrentView.getWidth(), getPosition().y);
        else if (mIsLeftPinned)
            dragTo(0, getPosition().y);

        notifyOnScreenRotationListeners();
    }

    /**
     * This changes the given point in place and reports whether any branch fired. With a height
     * bound of 2000 and a view 300 high, y 1800 becomes 1700 and returns true. Because the check
     * uses >=, y 1700 also returns true with the same value.
     */
    synchronized public boolean clampPosition(Point position) {
        boolean changed = false;
        if (position.y < 0) {
            position.y = 0;
            changed = true;
        }
        else if ((position.y + mCurrentView.getHeight()) >= mScreenRawHeight) {
            position.y = mScreenRawHeight - mCurrentView.getHeight();
            changed = true;
        }

        if (position.x < 0) {
            position.x = 0;
            changed = true;
        } else if ((position.x + mCurrentView.getWidth()) >= mScreenRawWidth) {
            position.x = mScreenRawWidth - mCurrentView.getWidth();
            changed = true;
        }

        return changed;
    }

    /**
     * This runs from `show`'s layout task, so the clamp uses measured sizes. It moves the window
     * only when clamping changed the position.
     */
    private void onViewLoaded(){

        Point pos = getPosition();
        if(pos != null && clampPosition(pos)){
            dragTo(pos.x, pos.y);
        }

        notifyViewLoadedListeners();
    }

    /**
     * Both touch listeners call this before their visibility check. `DOWN` shows the removal
     * target if enabled, and `MOVE` turns hover on while the raw point is inside its bounds. On
     * `UP`, `CANCEL` or `OUTSIDE`, hovering notifies `onRemove` and leaves the target showing;
     * otherwise the target is hidden.
     */
    private void processRemoveOverlay(MotionEvent event) {
        int xRaw = (int) event.getRawX();
        int yRaw = (int) event.getRawY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mEnableRemoveOverlay)
                mRemoveOverlay.show();

        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if (mRemoveOverlay.isShowing()) {
                if (mRemoveOverlay.isHoveringStateEnabled()) {
                    notifyOnRemoveListeners();
                } else {
                    mRemoveOverlay.hide();
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mRemoveOverlay.isShowing()) {
                if ((mRemoveOverlay.getBounds()).contains(xRaw, yRaw)) {
                    mRemoveOverlay.enbleHoverState(true);
                } else {
                    mRemoveOverlay.enbleHoverState(false);
                }
            }

        }

    }

    private static class UnpinListener implements View.OnClickListener {
        WeakReference<Overlayor> outerPtr;


        public UnpinListener(Overlayor outer) {
            outerPtr = new WeakReference<Overlayor>(outer);
        }

        @Override
        public void onClick(View v) {
            Overlayor outer = outerPtr.get();
            if(outer == null)
                return;
            boolean moveEvent = outer.mIsPinViewMoved;
        }
    }

    /**
     * This is attached to both pinned views. On `UP` or `CANCEL` it compares the release point
     * with the `DOWN` point. Then every event is passed to the extra listener and to the drag
     * listener, so a pinned view can also be dragged. It always returns false.
     */
    private static class UnpinTouchListener implements View.OnTouchListener {
        boolean mIsDown = false;
        boolean mMoved = false;
        int mStartX = 0;
        int mStartY = 0;

        WeakReference<Overlayor> outerPtr;
        public UnpinTouchListener( Overlayor outer) {
            outerPtr = new WeakReference<Overlayor>(outer);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consume = false;

            Overlayor outer = outerPtr.get();
            if(outer == null)
                return consume;

            outer.processRemoveOverlay(event);


            if (!outer.isVisible()) return consume;

            int xRaw = (int) event.getRawX();
            int yRaw = (int) event.getRawY();

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mStartX = xRaw;
                mStartY = yRaw;
                mIsDown = true;
                mMoved = false;
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL
                    ) {

                if (mIsDown) {
                    int xDiff = Math.abs(Math.abs(mStartX) - Math.abs(xRaw));
                    int yDiff = Math.abs(Math.abs(mStartY) - Math.abs(yRaw));

                    Size screenSize = DisplayHelper.getScreenSize(outer.mContext);

                    // A mostly vertical gesture does nothing. A tap with both distances at zero
                    // fails this test and falls through to `unpin`. With a 1080 px screen, a
                    // horizontal travel of 600 reaches half the width and moves the pin to the
                    // other side.
                    if ((yDiff > xDiff * 3)  ){
                        consume = false;
                    } else if ((xDiff < screenSize.width / 2)) {
                        outer.unpin();
                    } else {
                        int pinDirection = outer.mIsRightPinned ? PIN_LEFT: PIN_RIGHT;
                        outer.pin(pinDirection);
                    }
                }
                mIsDown = false;
            }

            if(outer.mPinnedViewTouchListener  != null)
                outer.mPinnedViewTouchListener.onTouch(v,event);

            outer.mDragOnTouchListener.onTouch(v, event);

            return consume;
        }

    }


    /**
     * Each `MotionEvent` reaching this view's touch listener is declined by returning false.
     */
    static class ConfigChangeView extends View {

        private Overlayor mOverlayor;

        public ConfigChangeView(Context context, Overlayor overlayor) {
            super(context);
            mOverlayor = overlayor;

            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            mOverlayor.onScreenRotation();

        }

        /**
         * This forces a one-pixel size whatever specs arrive, so the `WRAP_CONTENT` helper window
         * stays one pixel.
         */
        @Override
        protected void onMeasure(int w, int h) {

            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY)
            );
        }


    }


    /**
     * For example, with the window at (100, 200) and `DOWN` at (130, 260), the offsets are 30 and
     * 60. A move to (180, 300) then places the window at (150, 240). `UP` or `CANCEL` notifies
     * `onPositionChanged`. It returns false so the event is not consumed.
     */
    private static class DragOnTouchListener implements View.OnTouchListener {
        boolean mIsDown = false;
        boolean mEnabled = true;
        WeakReference<Overlayor> outerPtr;


        public DragOnTouchListener(Overlayor outer) {
            outerPtr = new WeakReference<Overlayor>(outer);
        }

        /**
         * The default is enabled, and disabling only stops `MOVE` handling; `DOWN` and `UP` still
         * run.
         */
        public void enable(boolean enabled){
            this.mEnabled = enabled;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            Overlayor outer = outerPtr.get();
            if(outer == null)
                return false;

            outer.processRemoveOverlay(event);

            if (!outer.isVisible()) return false;

            int xRaw = (int) event.getRawX();
            int yRaw = (int) event.getRawY();

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // These are the params of whichever view is attached, so the same code drags the
                // content view or a pinned view.
                WindowManager.LayoutParams contentParams = (WindowManager.LayoutParams) outer.mCurrentView.getLayoutParams();
                outer.mStartDraggingX = xRaw - contentParams.x;
                outer.mStartDraggingY = yRaw - contentParams.y;
                mIsDown = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL
                    ) {
                mIsDown = false;
                outer.notifyOnPositionChangedListeners();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (mIsDown && mEnabled) {
                    outer.onDrag(v, xRaw, yRaw);
                }
            }
            return false;
        }

    }

    /**
     * `show` calls this first, so a new showing never starts pinned or with a leftover drag
     * offset.
     */
    private void resetParams() {
        mIsRightPinned = false;
        mIsLeftPinned = false;
        mIsDragging = false;
        mIsPinViewMoved = false;
        mStartDraggingX = 0;
        mStartDraggingY = 0;
    }
}
