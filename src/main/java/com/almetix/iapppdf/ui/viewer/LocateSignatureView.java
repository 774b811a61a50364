/*
 * Shows a movable, resizable signature-placement frame and reports where it ends up. The frame
 * lives in floatFrame, and each change is mapped through the parent's matrix into displayRect,
 * which onDraw strokes together with round OK, close and scale handles on its corners.
 * onTouchEvent sorts each press with getTouchArea, then routes drags to moveBy or resizeBy; both
 * keep the frame inside screenRect before remapping and redrawing. Every touch event reports the
 * live frame to the position listener, and on release the click listener gets the frame and the id
 * of an OK or close handle that was pressed.
 */
package com.almetix.iapppdf.ui.viewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.almetix.iapppdf.util.SPLayoutUtil;

public class LocateSignatureView extends View {
    public static final String LOG_TAG = "LocateSignatureView";
    private android.graphics.Paint paint;

    /**
     * Receives the live floatFrame and BTN_CLOSE (64) or BTN_OK (128) on release after one of
     * those handles was pressed.
     */
    public interface ClickViewBtnListener {
        public void onClickViewBtn(RectF rectf, int clickedBtnID);
    }

	/**
	 * Called on every touch event with the live floatFrame and the raw MotionEvent action, after
	 * that event has moved or resized the frame.
	 */
	public interface ILocatePosition{
		void setLocatePosition(RectF locate, int actionId);
	}
	/**
	 * MOVE is set by a press inside the frame and GROW by a press on the scale handle; GROW
	 * switches the border to growColor.
	 */
	enum DragMode { NONE, MOVE, GROW };

    /**
     * floatFrame mapped through parentMatrix and rounded to whole pixels; drawing and the handle
     * hit zones use it, so it must be recomputed whenever floatFrame changes.
     */
    private Rect displayRect = new Rect();
	/**
	 * Frame before the parent's matrix is applied; this same object goes to both listeners and is
	 * returned by getFloatFrame, so holders see later changes.
	 */
	private RectF floatFrame = new RectF();
	/**
	 * Area the frame is kept inside; built once by getScreenRect and still null while the width or
	 * height is zero.
	 */
	private RectF screenRect;
	private float viewWidth;
	private float viewHeight;
	private float originX;//x坐标的原点，即左上角x坐标
	private float originY;//y坐标的原点，即左上角y坐标
	private int  normalColor;//一般情况下边框颜色
	private int  growColor;//缩放情况下边框的颜色
	/**
	 * Pointer position at the previous down or move event, so each move applies only the distance
	 * since then.
	 */
	private float lastX;
	private float lastY;

	/**
	 * Copy of the parent's transform taken once at construction; below API 11 it stays null and
	 * frame and screen coordinates are the same.
	 */
	private Matrix parentMatrix;

    /**
     * Touch-area codes are distinct powers of two, so dragEdge can test them with bit masks as
     * well as by equality.
     */
    static final private int EDGE_NONE = 1;
    static final private int EDGE_LEFT = 2;
    static final private int EDGE_RIGHT = 4;
    static final private int EDGE_TOP = 8;
    static final private int EDGE_BOTTOM = 16;
	static final private int EDGE_MOVE = 32;
    static final private int BTN_CLOSE = 64;
    static final private int BTN_OK = 128;

    /**
     * When false the scale handle is not drawn and resizeBy does nothing, though a press on that
     * corner still enters GROW mode.
     */
    private boolean growEnabled = true;
	/**
	 * Set when a press lands outside the frame and outside every handle; together with
	 * transferEvent it makes onTouchEvent return false.
	 */
	private boolean missedTouch = false;
	private boolean transferEvent = false;
	private boolean alwaysRight = false;
	private DragMode mode = DragMode.NONE;
    private int activeEdge = EDGE_NONE;
    private int clickedButton = 0;
    private Bitmap scaleBitmap;
	private Bitmap exitBitmap;
	private Bitmap okBitmap;
    private ClickViewBtnListener clickListener;
    private IAppPDFView pdfView;

	/**
	 * The icon fills a 12dp square inside a 22dp-wide circle; edgeSensitivity is the half-size of
	 * each corner hit zone and the margin resizeBy keeps.
	 */
	private float iconHalfSize;
	private float circleRadius;
	private float edgeSensitivity;
	private PaintFlagsDrawFilter pfd1 = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * resizeBy rejects any result whose width minus edgeSensitivity falls below this value.
	 */
	private int mScaleMinWidth = 0;
	/**
	 * Set once in the constructor from the starting size: viewWidth less edgeSensitivity on both
	 * sides, and viewHeight less it once.
	 */
	private float mMaxScaleWidth = 0;
	private float mMaxScaleHeight = 0;
	private ILocatePosition locatePositionListener;

    /**
     * An empty rectF makes the bounds come from initWidth, initHeight and the parent's top-left;
     * otherwise rectF gives them. displayrect sets the starting frame.
     */
    public LocateSignatureView(Context c, View parent, int initWidth, int initHeight,
			RectF displayrect, IAppPDFView pdfView, boolean isPopLayout, RectF rectF) {
		super(c);

        paint = new android.graphics.Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2F);
        this.pdfView= pdfView;
        if(rectF.isEmpty()){
        	viewWidth = initWidth;
            viewHeight = initHeight;
            originX = parent.getLeft();
            originY = parent.getTop();
        }else{
            viewWidth = rectF.width();
            viewHeight = rectF.height();
            originX = rectF.left;
            originY = rectF.top;
        }
        // Builds screenRect from the values just set; it is only built once, so later size changes
        // are not picked up.
        getScreenRect();

		Log.i(LOG_TAG, "====parent left & top:" + originX + ", "+originY);

		scaleBitmap = SPLayoutUtil.getBitmapByStream(c, "scale.png");
		exitBitmap = SPLayoutUtil.getBitmapByStream(c, "exit.png");
		okBitmap = SPLayoutUtil.getBitmapByStream(c, "ok.png");

		if(okBitmap==null){
			Log.i(LOG_TAG, "====okImg is NULL");
		}else{
			Log.i(LOG_TAG, "====okImg is not NULL");
			Log.i(LOG_TAG, "====okImg w&h:(" + okBitmap.getWidth() + ", " + okBitmap.getHeight() + ")");
		}


        iconHalfSize = SPLayoutUtil.dip2px(c, 6.0f);
		circleRadius = SPLayoutUtil.dip2px(c, 11.0f);
		edgeSensitivity = SPLayoutUtil.dip2px(c, 13.0f);
		// Example: viewWidth 1000 and edgeSensitivity 39 give a maximum width of 922, and a height
		// of 1500 gives a maximum height of 1461.
		mMaxScaleWidth = viewWidth - edgeSensitivity*2;
		mMaxScaleHeight = viewHeight - edgeSensitivity;

        // The matrix has to be captured before updateFrame, because updateFrame maps the frame
        // through it.
        updateParentMatrix(parent);
        updateFrame(displayrect);
    }
	
    private void updateFrame(RectF displayrect) {

    	normalColor = Color.parseColor("#7B68EE");
    	growColor = Color.parseColor("#87CEEB");
    	// displayrect is copied into floatFrame unmapped, so it has to be in frame coordinates.
    	floatFrame.set(displayrect);
		displayRect = getMappedRect();
        invalidate();
    }
    
	public void setOnClickViewBtnListener(ClickViewBtnListener l){
		clickListener = l;
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
        if(mode != DragMode.GROW){
        	paint.setColor(this.normalColor);
        }else{
        	paint.setColor(this.growColor);
        }

		//画frame
        canvas.drawRect(displayRect, paint);
		if(growEnabled){
			drawHandle(canvas, scaleBitmap, displayRect.right, displayRect.bottom);//画scale，右下角
		}

		// Handles are drawn after the border so they sit on top of its corners.
		drawHandle(canvas, exitBitmap, displayRect.right, displayRect.top);//画exit，右上角
		drawHandle(canvas, okBitmap, displayRect.left, displayRect.top);//画ok，左上角
        super.onDraw(canvas);
    }
	private void dismissPopup() {
		if (pdfView != null) {
			pdfView.dismissPopWindow();
		}
	}
    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	dismissPopup();//让已显示的pencil popup消失
                int edge = getTouchArea(event.getX(), event.getY());//得到触摸区域
                // Close and OK presses neither record a start point nor change the mode, so move
                // events are ignored until release.
                if (edge == BTN_CLOSE) {
                    activeEdge = EDGE_NONE;
                    clickedButton = BTN_CLOSE;
                    missedTouch = false;
                } else if (edge == BTN_OK) {
                    activeEdge = EDGE_NONE;
                    clickedButton = BTN_OK;
                    missedTouch = false;
				} else if (edge != EDGE_NONE) {
					missedTouch = false;
					activeEdge = edge;
					lastX = event.getX();
					lastY = event.getY();
					// Only the bottom-right corner yields a resize code, so any code other than
					// EDGE_MOVE here means GROW.
					setMode(edge == EDGE_MOVE ? DragMode.MOVE : DragMode.GROW);
				} else {
					missedTouch = true;
					activeEdge = EDGE_NONE;
					setMode(DragMode.NONE);
				}
            	break;
            case MotionEvent.ACTION_UP:
				// With alwaysRight, a finished move shifts the frame sideways until its right edge
				// meets the right edge of screenRect; a resize is left where it is.
				if (alwaysRight) {
					if (activeEdge == EDGE_MOVE) {
						moveBy(screenRect.right
								- floatFrame.right, 0);
					}
				}
            	activeEdge = EDGE_NONE;
            	setMode(DragMode.NONE);
                break;
            case MotionEvent.ACTION_MOVE:
            	if(activeEdge != EDGE_NONE){
            		// Because lastX and lastY are updated after each move, the delta is measured
            		// from the previous event, not from the press point.
            		dragEdge(activeEdge,event.getX() - lastX,event.getY() - lastY);
            		lastX = event.getX();
            		lastY = event.getY();
            	}
                break;
            default:
                break;
        }
		if(locatePositionListener != null){
			locatePositionListener.setLocatePosition(floatFrame, event.getAction());
		}
        if(event.getAction() == MotionEvent.ACTION_UP && clickListener != null){
            if(clickedButton == BTN_CLOSE){
                clickListener.onClickViewBtn(floatFrame, BTN_CLOSE);
            }else if(clickedButton == BTN_OK){
                clickListener.onClickViewBtn(floatFrame, BTN_OK);
            }
        }
        
        // A press outside the frame is not consumed when transferEvent is set; in every other case
        // the view consumes the event.
        if(transferEvent && missedTouch){
        	return false;
        }else{
        	return true;
        }
    }
    
    @TargetApi(11)
    private void updateParentMatrix(View v) {
        if(Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT){
            parentMatrix =new Matrix(v.getMatrix());
        }
    }
    
    /**
     * Draws a light filled circle with a gray outline centred on the given point, then scales the
     * icon into a square reaching iconHalfSize on each side of it. The colour is restored, but the
     * stroke width is left at 3, so borders drawn afterwards use that width.
     */
    private void drawHandle(Canvas canvas, Bitmap icon, float centerx, float centery) {
        RectF iconRect = new RectF(
                centerx - iconHalfSize,
                centery - iconHalfSize,
                centerx + iconHalfSize,
                centery + iconHalfSize);
        int origcol = paint.getColor();
		paint.setStrokeWidth(1f);

        paint.setColor(Color.parseColor("#F5F5F5"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerx, centery, circleRadius, paint);

        paint.setColor(Color.parseColor("#8A8A8A"));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(centerx, centery, circleRadius, paint);
        
        // Anti-aliasing and bitmap filtering smooth the scaled icon; the filter stays set on the
        // canvas after this call.
        canvas.setDrawFilter(pfd1);
        canvas.drawBitmap(icon, null, iconRect, paint);
        paint.setColor(origcol);
		paint.setStrokeWidth(3f);
    }
    
    /**
     * Redraws only when the mode really changes, since the mode picks the border colour.
     */
    private void setMode(DragMode mode) {
        if(mode != this.mode){
        	this.mode = mode;
        	invalidate();
        }

    }

    
    private int getEdgeAt(float x, float y) {
    	Rect r1  = getMappedRect();
        float k_touch_toleranceX = 15.0f;
        float k_touch_toleranceY = 15.0f;
        int retval = EDGE_NONE;
        RectF rectF5 = new RectF(displayRect.right - 25, displayRect.bottom - 25, displayRect.right + 25, displayRect.bottom + 25);
        boolean yInRange = (y >= r1.top - k_touch_toleranceY) &&
                (y < r1.bottom + k_touch_toleranceY);
        boolean xInRange = (x >= r1.left - k_touch_toleranceX) &&
            (x < r1.right + k_touch_toleranceX);
        if((Math.abs(r1.left - x) < k_touch_toleranceX) && yInRange){
            retval = EDGE_LEFT;
        }
        if((Math.abs(r1.right - x) < k_touch_toleranceX) && yInRange){
            retval = EDGE_RIGHT;
        }
        if((Math.abs(r1.top - y) < k_touch_toleranceY) && xInRange){
        	retval = EDGE_TOP;
        }
        if((Math.abs(r1.bottom - y) < k_touch_toleranceY) && xInRange){
            retval = EDGE_BOTTOM;
        }
        if(rectF5.contains(x, y)){
            retval = EDGE_BOTTOM;
        }
        if(retval == EDGE_NONE && r1.contains((int)x,(int)y)){
        	retval = EDGE_MOVE;
        }
        return retval;
    }

    /**
     * Each corner zone is a square of side 2*edgeSensitivity centred on that corner of
     * displayRect. Later checks override earlier ones, so where zones overlap on a small frame OK
     * wins over close and close over scale; only a point in no zone but inside the mapped frame
     * counts as a move.
     */
    private int getTouchArea(float x, float y) {
        Rect r1  = getMappedRect();
		int retval = EDGE_NONE;
		RectF rectF1 = new RectF(displayRect.right - edgeSensitivity, displayRect.bottom - edgeSensitivity, displayRect.right + edgeSensitivity, displayRect.bottom + edgeSensitivity); // 右下角
		RectF rectF2 = new RectF(displayRect.right - edgeSensitivity, displayRect.top - edgeSensitivity, displayRect.right + edgeSensitivity, displayRect.top + edgeSensitivity); // 右上角
		RectF rectF3 = new RectF(displayRect.left - edgeSensitivity, displayRect.top - edgeSensitivity, displayRect.left + edgeSensitivity, displayRect.top + edgeSensitivity);  // 左上角
		if (rectF1.contains(x, y)) {
			retval = EDGE_BOTTOM;
		}
		if (rectF2.contains(x, y)) {
			retval = BTN_CLOSE;
		}
		if (rectF3.contains(x, y)) {
			retval = BTN_OK;
		}
		if (retval == EDGE_NONE && r1.contains((int) x, (int) y)) {
			retval = EDGE_MOVE;
		}
		return retval;
	}

    /**
     * Screen deltas are converted back to frame units by the ratio of frame size to mapped size;
     * with the parent scaled 2x, a 10 px drag moves the frame by 5.
     */
    private void dragEdge(int edge, float dx, float dy){
    	Rect r1  = getMappedRect();
    	if(edge == EDGE_NONE){
    		return;
    	}
    	if(edge == EDGE_MOVE){
            moveBy(dx * (floatFrame.width()/r1.width()),dy * (floatFrame.height()/r1.height()));
    	}else{
            float xDiff = dx * (floatFrame.width()/r1.width());
            float yDiff = dy * (floatFrame.height()/r1.height());
            // Resizes only when both deltas are nonzero, so a purely horizontal or vertical drag
            // of the scale handle does nothing.
            if(xDiff != 0 && yDiff != 0){
                // EDGE_BOTTOM, the scale handle's code, uses the vertical delta for both axes: a
                // downward drag of 10 frame units grows width and height by 20 each, about the
                // centre.
                if ( edge == EDGE_TOP || edge == EDGE_BOTTOM ) {
                    resizeBy((( edge & EDGE_TOP ) != 0 ? -1 : 1 ) * yDiff,
                                     (( edge & EDGE_TOP ) != 0 ? -1 : 1 ) * yDiff );
                } else {
                    resizeBy((( edge & EDGE_LEFT ) != 0 ? -1 : 1 ) * xDiff,
                                     (( edge & EDGE_LEFT ) != 0 ? -1 : 1 ) * xDiff );
                }
            }
    	}
    }

	/**
	 * Works on a copy so floatFrame itself is never transformed; rounding gives whole-pixel edges
	 * for drawing and hit tests.
	 */
	private Rect getMappedRect() {
		RectF r = new RectF(floatFrame.left, floatFrame.top,
				floatFrame.right, floatFrame.bottom);
		if(parentMatrix != null)
			parentMatrix.mapRect(r);
		return new Rect(Math.round(r.left), Math.round(r.top),
				Math.round(r.right), Math.round(r.bottom));
	}

    /**
     * The two offsets push the moved frame back inside screenRect: with screen left 0, a frame at
     * left 5 moved by -20 lands at -15 and is shifted 15 to the right. A frame larger than
     * screenRect ends up aligned to its right and bottom, since the second offset runs last.
     */
    private void moveBy(float dx, float dy) {
    	// The old position is kept so the redrawn area covers both where the frame was and where
    	// it is now.
    	Rect r = new Rect(displayRect);
    	getScreenRect();
    	RectF tempr = new RectF(floatFrame);
    	tempr.offset(dx, dy);
        tempr.offset(Math.max(0, this.screenRect.left - tempr.left),
                     Math.max(0 , this.screenRect.top - tempr.top));
        tempr.offset(Math.min(0 , this.screenRect.right - tempr.right) ,
                     Math.min(0 , this.screenRect.bottom - tempr.bottom) );
        floatFrame.set(tempr);
        
        displayRect = getMappedRect();

        r.union(displayRect);
        // Grown by 10 px on each side so that strokes drawn just outside the frame edges are
        // redrawn too.
        r.inset(-10,-10);
        invalidate(r);
    }
    
    /**
     * Grows the frame about its centre by dx on each horizontal side and dy on each vertical side
     * (negative values shrink it), then keeps it inside screenRect. Growth is capped first: with a
     * 1000-wide screen, a 200-wide frame and dx 500, dx becomes 400 and the width would reach
     * 1000.
     */
    private void resizeBy(float dx, float dy){
        if(!growEnabled) return;
        RectF r = new RectF(floatFrame);
        getScreenRect();
		if((dx > 0) && r.width() + 2*dx > screenRect.width()) {
			dx = (screenRect.width() - r.width()) / 2;//保证大小不超出屏幕
		}
        if((dy > 0) && r.height() + 2*dy > screenRect.height()) {
			dy = (screenRect.height() - r.height()) / 2;//保证大小不超出屏幕
		}
        r.inset(-dx,-dy);
        // Sizes under 25 are widened back to 25 around the centre before the position checks.
        float MIN_SIZE = 25;
        if(r.width() < MIN_SIZE){
            r.inset(-(MIN_SIZE - r.width())/2, 0);
        }
        if(r.height() < MIN_SIZE){
            r.inset(0, -(MIN_SIZE - r.height())/2);
        }
        // Shifts rather than trims the frame back inside screenRect, so its size is kept.
        if(r.left < screenRect.left){
            r.offset(screenRect.left - r.left, 0);
        }else if(r.right > screenRect.right){
            r.offset(-(r.right - screenRect.right), 0);
        }
        if(r.top < screenRect.top){
            r.offset(0, screenRect.top - r.top);
        }else if(r.bottom > screenRect.bottom){
            r.offset(0, -(r.bottom - screenRect.bottom));
        }
        // A result outside the size limits is dropped and the frame stays as it was; the 1000-wide
        // example above exceeds mMaxScaleWidth and is rejected.
        if(r.width() - edgeSensitivity < this.mScaleMinWidth || r.width() < edgeSensitivity*2){
            return;
        }
        if(r.width() > mMaxScaleWidth){
            return;
        }
        if(r.height() > mMaxScaleHeight){
            return;
        }
        // Keeps an edgeSensitivity margin from zero on the left and top and from the right and
        // bottom of screenRect, which can trim the size.
        r.left = Math.max(0.0f + edgeSensitivity, r.left);
        r.top = Math.max(0.0f + edgeSensitivity, r.top);
        r.right = Math.min(screenRect.right - edgeSensitivity, r.right);
        r.bottom = Math.min(screenRect.bottom - edgeSensitivity, r.bottom);
        floatFrame.set(r);

        displayRect = getMappedRect();
        invalidate();
    }
    
    public void setGrowState(boolean s){
        growEnabled = s;
    }

    /**
     * Returns the live frame, not a copy.
     */
    public RectF getFloatFrame(){
    	return floatFrame;
    }

	public void setIsAlwaysRight(boolean right){
		alwaysRight = right;
	}
    
    public void setTransferEvent(boolean flag){
        transferEvent = flag;
    }

	private RectF getScreenRect(){
		if(screenRect==null && viewWidth!=0 && viewHeight!=0){
			screenRect = new RectF(originX, originY, viewWidth+originX, viewHeight+originY);
		}
		return screenRect;
	}

	public void setLocatePosition(ILocatePosition locatePosition){
		locatePositionListener = locatePosition;
	}

    public void setMinScaleWidth(int scaleWidth){
		mScaleMinWidth = scaleWidth;

	}
    
}
