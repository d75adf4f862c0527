/*
 * A draggable, resizable rectangle overlay for a RelativeLayout parent. Its look (translucent
 * fill, inset stroked rectangle and four oval side handles) is painted into an offscreen bitmap,
 * which is rebuilt on size and grid color changes, and onDraw only copies that bitmap.
 * DragOnTouchListener first offers each touch to the handlers, which resize the view, and
 * otherwise drags the whole view clamped inside its parent. Color setters only store values until
 * setup() pushes them into the paints; size-dependent state is built in onSizeChanged.
 */
package com.privenex.taflib.ui.components.hotspot;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RectSelectorView extends View   {

	public String TAG 			= RectSelectorView.class.getSimpleName();	
	private 	Context mContext	;
	
	private		Paint mBgPaint		;
	private		Paint mRectPaint		;
	
	private 	DragOnTouchListener mDragOnTouchListener;
	int mGridColor			;
	int mBgColor				;
	int mNormalGridColor	;
	int mActiveGridColor	;
	
	int mWidth				;
	int mHeight				;
	
	private Bitmap background	;
	
	private Paint mMainPaint;
	
	private Canvas mBackgroundCanvas;	
	
	/**
	 * Guards the shared bitmap so a regeneration and a copy onto the screen canvas never overlap.
	 */
	private Object mDrawMutex = new Object();
		
	/**
	 * Finger offset inside the view at ACTION_DOWN, subtracted while dragging so the view does not
	 * jump its corner to the finger.
	 */
	private int mStartMovingX;
	private int mStartMovingY;
	/**
	 * Set on an ACTION_DOWN that no handler took and cleared on ACTION_UP; ACTION_MOVE drags only
	 * while it is set.
	 */
	private volatile boolean mIsMoving = false;
	
	int mRectStrokeWidth;
	int mHandlerLength;
	
	/**
	 * Extra margin of 25 dp added on every side by getAugmentedRect.
	 */
	int mTouchPadding;
	ArrayList<ResizingHandler> mHandlers;

	public RectSelectorView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public RectSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public RectSelectorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	
	/**
	 * Draw the background image (bitmap)
	 * 
	 * @param canvas
	 */
	private void drawBackground(Canvas canvas) {
		// The bitmap is null until the first non-zero size, so early draws only log.
		if (background != null && !background.isRecycled()) {
			synchronized(mDrawMutex) {
				canvas.drawBitmap(background, 0, 0, mMainPaint);
			}
		} else {
			if(Gtaf.isDebug()) LogHelper.log(TAG, "Background not created");
		}
	}
	
	private  void drawBase(Canvas canvas) {
		canvas.drawColor(mBgColor);
		
		// Insets the rectangle by half a handler plus half the stroke, so the stroke's outer edge
		// lies on the handlers' center lines; with stroke 2 and handler 30, padding is 16 and the
		// top handler's center is at 15.
		int padding = mHandlerLength/2 + mRectStrokeWidth/2;
	
		mRectPaint.setStrokeWidth(mRectStrokeWidth);
		canvas.drawRect(padding,padding, mWidth -padding, mHeight -padding, mRectPaint);
		
		for(ResizingHandler handler : mHandlers){
			handler.draw(canvas);
		}
	}

	private void initBackground() {		
		// The old bitmap is recycled before any new one is made; on a zero width or height none is
		// created and drawBackground skips drawing.
		ViewHelper.recycleBitmap(background);
		if(mWidth == 0 || mHeight == 0){
			return;
		}
		
		// ARGB_8888 keeps the alpha of the translucent background color.
		background = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		mBackgroundCanvas = new Canvas(background);			
	}
	
	private void initGraphicTools(){
		//paint obj gave us nice no edges ellipse
		mBgPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mBgPaint.setDither(true);
		mBgPaint.setStyle(Paint.Style.FILL);
		
		mBgPaint.setColor(mBgColor);
		
			
		
		//border for touch and resize
		mRectPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mRectPaint.setDither(true);
		mRectPaint.setStyle(Paint.Style.STROKE);
		
		mRectPaint.setColor(mGridColor);
		
		// Handlers are always filled with the active color, whatever color the rectangle stroke
		// currently has.
		for(ResizingHandler handler : mHandlers){
			handler.updateColor(mActiveGridColor);
		}
	}
	
	private void initSizes(){
		if(Gtaf.isDebug()) LogHelper.log("initSizes");
		
		mWidth = getMeasuredWidth();
		mHeight  = getMeasuredHeight();
		// Stroke width is the display density truncated to int, e.g. 2.0 gives 2 px, and handlers
		// become 15 strokes long (30 px), replacing the initial 50.
		mRectStrokeWidth = (int)DisplayHelper.getDensity(mContext);
		mHandlerLength = 15*mRectStrokeWidth;
		
		for(ResizingHandler handler : mHandlers){
			// Handler bounds are recomputed from the view's current width and height, which is why
			// this runs from onSizeChanged.
			handler.updateSideLength(mHandlerLength);
		}
		
		this.invalidate();
	}
	
	private void loadDefaults(){
		
		// Background is mostly transparent black, the idle grid is faint white and the active grid
		// is opaque white.
		mBgColor = Color.parseColor("#44000000");
		mNormalGridColor= Color.parseColor("#33ffffff");
		mActiveGridColor= Color.parseColor("#ffffff");
		
		mGridColor= mNormalGridColor;
	}
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void moveView(int xPos, int yPos){
		
		// The parent must be a RelativeLayout or this cast throws.
		RelativeLayout parent = (RelativeLayout)getParent();
		int parentWidth =parent.getWidth();
		int parentHeight =parent.getHeight();
		// Example: a touch at raw x 300 on a view whose window x is 250 gives offset 50, so moving
		// to raw 320 gives x 270. The result is then clamped; with parent 1000 and view 200, x 900
		// becomes 800. The right clamp runs last, so it wins when the view is wider than its
		// parent.
		int x  = Math.round(xPos - mStartMovingX);
		int y = Math.round(yPos - mStartMovingY);
		if (x < 0) x=0;
		if (x+ getWidth() >= parentWidth) x=parentWidth- getWidth();							
		setX(x);
		if (y < 0) y=0;
		if (y+getHeight()>= parentHeight) y=parentHeight-getHeight();
		setY(y);
	}
	
	
	private void regenerateBackground() {
		synchronized(mDrawMutex) {
			// Clearing first stops the translucent background color from stacking alpha on each
			// regeneration.
			mBackgroundCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			drawBase(mBackgroundCanvas);
		}
	}
	
	/**
	 * Only the rectangle stroke takes this color; handler paint is left unchanged.
	 */
	private void updateGridColor(int color) {
		
		mGridColor= color;
		
		mRectPaint.setColor(mGridColor);
		
		regenerateBackground();
		
		this.invalidate();
	}
	
	/**
	 * Window coordinates of the view's current top-left, extended by its width and height.
	 */
	public Rect getAbsRect(){
		Point absPos = ViewHelper.getLocationInWindow(RectSelectorView.this);
		return new Rect(absPos.x, absPos.y, absPos.x+ getWidth(), absPos.y+ getHeight());
	}
	
	/**
	 * Example: at density 2 each side grows by 50 px.
	 */
	public Rect getAugmentedRect(){
		Rect rect = getAbsRect(); 
		return new Rect(rect.left - mTouchPadding, rect.top - mTouchPadding,  rect.right + mTouchPadding, rect.bottom + mTouchPadding);
	}
	

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Point getPosition(){
		// getX and getY include the translation set by dragging and resizing, unlike getLeft and
		// getTop.
		Point point = new Point();
		point.x = (int)getX();
		point.y = (int) getY();
		return point;
	}				
	
	
	
	//------------------------------------------------------------------------------
	//Public API
	//-----------------------------------------------------------------------------
	

	public Rect getRect() {
		// Layout bounds in parent coordinates, which leave out the setX/setY translation used for
		// dragging.
		return new Rect(getLeft(), getTop(), getRight(), getBottom());
	}																							

	public Rect getSelected() {
		return new Rect(getLeft(), getTop(), getRight(), getBottom());
	}
	
	public Rect getSelectedArea() {
		return getAbsRect();
	}
	
	
	
	
	/**
	 * Order matters: paints and default colors must exist before the handlers are built with
	 * mGridColor, and the handlers must exist before initGraphicTools iterates them. At this point
	 * the view width is 0, so handler bounds sit around the origin until onSizeChanged remeasures
	 * them.
	 */
	void init() {
		
		mMainPaint = new Paint();
		
		mBgPaint = new Paint();
		mRectPaint = new Paint();
		mBackgroundCanvas = new Canvas();
		
		loadDefaults();
		
		setFocusable(true);
		setClickable(true);
	
		mTouchPadding = (int)(DisplayHelper.getDensity(mContext)*25);
		mHandlerLength = 50;
		mHandlers = new ArrayList<ResizingHandler>();
		
		// List order (top, right, bottom, left) is the order in which handlers are offered a
		// touch.
		mHandlers.add(new ResizingHandler(RectSelectorView.this, ResizingHandler.POSITION_TOP, mHandlerLength, mGridColor));
		mHandlers.add(new ResizingHandler(RectSelectorView.this, ResizingHandler.POSITION_RIGHT, mHandlerLength, mGridColor));
		mHandlers.add(new ResizingHandler(RectSelectorView.this, ResizingHandler.POSITION_BOTTOM, mHandlerLength, mGridColor));
		mHandlers.add(new ResizingHandler(RectSelectorView.this, ResizingHandler.POSITION_LEFT, mHandlerLength, mGridColor));
		
		initView();
		initGraphicTools();
	}

	
	void initView(){
		mDragOnTouchListener = new DragOnTouchListener(this);
		setOnTouchListener(mDragOnTouchListener);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		drawBackground(canvas);
		
	  }
	
	
	@Override  
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
		// Sizes and handler bounds come first, then the bitmap is sized to them, then it is drawn.
		initSizes();
		initBackground();
		regenerateBackground();
        invalidate();
	}
	
	
	//------------------------------------------------------------------------------
	//Public API
	//-----------------------------------------------------------------------------

	public void setBgColor(int color){
		// Stored only; it shows at the next bitmap regeneration, on a size or grid color change.
		mBgColor = color;
	}
	
	public void setPosition(int xPos, int yPos){
		// Zero offsets make (xPos, yPos) the target top-left, subject to the same clamping.
		mStartMovingX = 0;
		mStartMovingY = 0;
		
		moveView(xPos, yPos);
	}

	/**
	 * Stored only; the stroke picks it up at the next ACTION_DOWN on a handler, and handlers need
	 * setup() to repaint with it.
	 */
	public void setSelectorActiveColor(int color) {
		mActiveGridColor = color;	
	}

	public void setSelectorColor(int color) {
		mNormalGridColor = color;	
	}
	
	public void setup(){
		
		// Pushes the stored colors into the paints and handlers, then redraws with the idle grid
		// color.
		initGraphicTools();
		updateGridColor(mNormalGridColor);
	}


//-----------------------------------------------------------
//classes
//-----------------------------------------------------------
	private static class DragOnTouchListener implements View.OnTouchListener  {
		
		/**
		 * Weak reference, so the listener does not keep the view alive; touches are ignored once
		 * it is gone.
		 */
		WeakReference<RectSelectorView> outerPtr;
		
		public DragOnTouchListener(RectSelectorView outer){
			this.outerPtr = new WeakReference<RectSelectorView>(outer);
		}
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	
		    	RectSelectorView outer = this.outerPtr.get();
				if(outer == null) return false;
		    	
		    	// Raw screen coordinates stay stable while the view itself moves under the finger.
		    	int xPos = (int) event.getRawX();
				int yPos = (int) event.getRawY();
				
				//try to process click on any of the handlers; a pressed one takes every event until
				//it is released, even over another handler
				List<ResizingHandler> handlers = outer.mHandlers;
				for(ResizingHandler handler : outer.mHandlers){
					if(handler.mIsTouchDown) handlers = Collections.singletonList(handler);
				}
				// With no handler held, all four are tried in list order and the first whose
				// bounds contain the point takes the event.
				for(ResizingHandler handler : handlers){
					if(handler.processTouchEvent(event)){
						
						int gridColor;
						// A handler-consumed ACTION_DOWN switches the stroke to active and
						// ACTION_UP or CANCEL switches it back; other actions return without
						// recoloring.
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							if(Gtaf.isDebug()) LogHelper.log("ACTION_DOWN");
							gridColor = outer.mActiveGridColor;
						}else if(event.getAction() == MotionEvent.ACTION_UP||
										 event.getAction() == MotionEvent.ACTION_CANCEL){
							if(Gtaf.isDebug()) LogHelper.log("ACTION_UP or mNormalGridColor");
							gridColor = outer.mNormalGridColor;
						}else{
							return false;
						}
						
						outer.updateGridColor(gridColor);
						return false;
					}
				}
				
				
				RelativeLayout.LayoutParams layoutParams;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					layoutParams = (RelativeLayout.LayoutParams) outer.getLayoutParams();

					Point absPos = ViewHelper.getLocationInWindow(outer);

					// Offset of the finger inside the view, in window coordinates.
					outer.mStartMovingX = xPos - absPos.x;
					outer.mStartMovingY = yPos - absPos.y;
					
					outer.mIsMoving = true;
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					
					outer.mIsMoving = false;
				}
					
				else if (event.getAction() == MotionEvent.ACTION_MOVE && outer.mIsMoving) {
					outer.moveView(xPos, yPos);
				}
				

					// Returning false still lets the clickable view's own touch handling run.
					return false;
			}
		}
	
	/**
	 * One oval grab area centered on a side of the target view, kept in view-local coordinates,
	 * that resizes the view while held.
	 */
	private static class ResizingHandler{

		// ROI object who owns this handler
		private View mTargetView;

		// touch down positions relative to the window and the view who owns 
		//us to update the window LayoutParam
		private Point mDownAbsPos;
		private Point mDownLocalPos;
		/**
		 * Set only in the constructor, so it stays at the initial side length even after
		 * updateSideLength.
		 */
		private int mTargetMinSize ;

		private int mPosition ;

		public static int POSITION_TOP = 0;
		public static int POSITION_RIGHT = 1;
		public static int POSITION_BOTTOM = 2;
		public static int POSITION_LEFT = 3;

		
		private RectF mBounds;
		private int mSideLength ;
		
		private boolean mIsTouchDown ;
		private Paint mHandlerPaint;
		int mBgColor ;
		
		public ResizingHandler(View targetView,int position, int sideLength, int bgColor){

			mTargetView = targetView;
			mPosition = position;
			mSideLength = sideLength;
			mBgColor = bgColor;
			
			mTargetMinSize = sideLength;
			
			setup();
		}
		
		
		

		private void measure(){
			int w = mTargetView.getWidth();
			int h = mTargetView.getHeight() ;
			int centerX = w/2;
			int centerY = h/2;

			// Example: w 200, h 100, side 30 gives center (100,50), top bounds (85,0,115,30) and
			// right bounds (170,35,200,65).
			int startX = centerX - mSideLength/2;
			int endX = centerX + mSideLength/2;
			int startY = centerY - mSideLength/2;
			int endY = centerY + mSideLength/2;


			if(mPosition == POSITION_TOP){
				mBounds = new RectF(startX, 0, endX, mSideLength);

			}else if(mPosition == POSITION_RIGHT){
				mBounds = new RectF(w-mSideLength , startY, w, endY);

			}else if(mPosition == POSITION_BOTTOM){
				mBounds = new RectF(startX, h-mSideLength, endX, h);

			}else if(mPosition == POSITION_LEFT){
				mBounds = new RectF(0, startY, mSideLength, endY);

			}

		}

		public void draw(Canvas canvas){				

			canvas.drawOval(mBounds, mHandlerPaint);
		}

		private void resize(){

		}

		//used by the draggable handlers. Used by DragOnTouch class to identify the clicked object.		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public boolean processTouchEvent( MotionEvent event){

			// Local coordinates are used for the hit test against mBounds; raw ones for movement
			// deltas.
			int xPos = (int) event.getX();
			int yPos = (int) event.getY();
			int rawXPos = (int) event.getRawX();
			int rawYPos = (int) event.getRawY();
			
			
			boolean ret = false;
			// Once held, the handler keeps taking events even when the finger leaves its bounds.
			if(mBounds.contains(xPos, yPos)  || mIsTouchDown){
				ret = true;
				
				//here we get the x, y of the view relative to the whole window and the drawing canvas
				Point viewPos = ViewHelper.getLocationInWindow(mTargetView);

				//here we modify the motion event getX(), getY() values to be related to the window
				//this event codes is related to the canvas only
				int posX = rawXPos - viewPos.x;
				int posY = rawYPos - viewPos.y;



				//store the mouse down event position as reference for when the move 
				//event is called.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					mDownLocalPos.x = posX;
					mDownLocalPos.y = posY;

					mDownAbsPos.x = rawXPos;
					mDownAbsPos.y = rawYPos;

					mIsTouchDown = true;
					
				} 
				else if(event.getAction() == MotionEvent.ACTION_UP ||
						event.getAction() == MotionEvent.ACTION_CANCEL )
					{
						mIsTouchDown = false;
					} 
				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					
					if(mIsTouchDown){
						
						// Delta since the previous event, not since ACTION_DOWN; e.g. a down at
						// raw y 400 then a move to 390 gives dY -10, and a top handler grows the
						// height by 10.
						int dX = rawXPos - mDownAbsPos.x;
						int dY = rawYPos - mDownAbsPos.y;
						
						if(mPosition == POSITION_TOP){
							// Top and left handlers also move the view's edge with the finger,
							// keeping the grab offset, so the opposite edge stays put; right and
							// bottom only resize.
							mTargetView.setY(rawYPos - mDownLocalPos.y);
							ViewHelper.updateViewSize(mTargetView, 0, -dY, mTargetMinSize);
							
						}else if(mPosition == POSITION_RIGHT){
							
							ViewHelper.updateViewSize(mTargetView, dX, 0, mTargetMinSize);
							
						}else if(mPosition == POSITION_BOTTOM){
							ViewHelper.updateViewSize(mTargetView, 0, dY, mTargetMinSize);
							
						}else if(mPosition == POSITION_LEFT){
							mTargetView.setX(rawXPos - mDownLocalPos.x);
							ViewHelper.updateViewSize(mTargetView, -dX, 0, mTargetMinSize);
							
						}
						
						// Resetting the reference makes each move apply only its own increment.
						mDownAbsPos.x = rawXPos;
						mDownAbsPos.y = rawYPos;
					}
				}

			}

			return ret;
		}



		public void setup(){
			mDownLocalPos = new Point();
			mDownAbsPos = new Point();
			
			
			// Bounds are computed before the paint exists; draw relies on both being set here.
			measure();


			mHandlerPaint = new Paint();
			//paint obj gave us nice no edges ellipse
			mHandlerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
			mHandlerPaint.setDither(true);
			mHandlerPaint.setStyle(Paint.Style.FILL);
			mHandlerPaint.setColor(mBgColor);
		}


		public void updateColor(int color){
			
			mBgColor = color;
			
			mHandlerPaint.setColor(mBgColor);
		}

		public void updateSideLength( int length){
			mSideLength = length;
			measure();
		}


	}
}
