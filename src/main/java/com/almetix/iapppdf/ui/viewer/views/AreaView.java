package com.almetix.iapppdf.ui.viewer.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draggable selection frame; floatFrame holds it in unmapped coordinates, and areaFrame is that
 * frame mapped through the map's matrix and rounded for drawing and hit-testing.
 */
public class AreaView extends View {
	enum ModifyMode {
		NONE, MOVE, GROW
	};
	private Context context;
	private float screenW;
	private float screenH;
	private RectF screenRect;

	private Paint framePaint;
	
    // is set to choose area frame color, default is "#7B68EE"
    private int frameColor;
    // is set to choose area frame when growing, default is "#87CEEB"
    private int growColor;
    
    /*
     * origin area frame can be computed based on map's matrix , 
     * it can be drawn on the screen
     */
    private Rect areaFrame = new Rect();
    // the float infomations of area frame
    private RectF floatFrame = new RectF();
    
    // four coordinate offsets
	private float left;
	private float right;
	private float top;
	private float bottom;
	/*
	 * map's matrix, used to compute the area frame's screen position
	 */
	private Matrix matrix;
	
	private ModifyMode touchMode = ModifyMode.NONE;
	
    /*
     * Enumeration constants to designate various mouse drag modes:
     *  GROW_LEFT_EDGE,            // Grow // left edge
	 *	GROW_RIGHT_EDGE,           // Grow // right edge
	 *	GROW_TOP_EDGE,             // Grow // top edge
	 *	GROW_BOTTOM_EDGE,          // Grow // bottom edge
	 *	MOVE,                      // Move 
     */
	private static final int GROW_NONE        =   1;
	private static final int GROW_LEFT_EDGE   =   1 << 1;
	private static final int GROW_RIGHT_EDGE  =   1 << 2;
	private static final int GROW_TOP_EDGE    =   1 << 3;
	private static final int GROW_BOTTOM_EDGE =   1 << 4;
	private static final int MOVE             =   1 << 5;
	// the state of area frame, default is GROW_NONE
	private int motionEdge = GROW_NONE;
	// minimum size of selection frame (the area view can not to small)
	private static final float NOTICE_WIDTH = 25;
	//Factor in how much slop you get when selecting the boundary of the frame
	private static final float GRABSLOP = 15;
	
	// the last coordinate offsets for motioning
	private float lastX;
	private float lastY;
	
	public AreaView(Context context, View areaMap, float width, float height ) {
		super(context);
		this.context = context;
		
		framePaint = new Paint();
		// set paint's features
		framePaint.setAntiAlias(true);// anti-aliasing effect
		framePaint.setStyle(Paint.Style.STROKE);// only draw paint
		framePaint.setStrokeWidth(5); // paint's width
		
		this.screenW = width;
		this.screenH = height;
		Log.v("tbz", "screenW = " + screenW + "; screenH = " + screenH);
		
		getAreaMatrix(areaMap);
		
		init();
		
	}
	
	private void init(){
		// paint's color which is on area frame
		frameColor = Color.parseColor("#7B68EE");
		// paint's color which is on average the area frame narrow
		growColor = Color.parseColor("#87CEEB");
		
		// Initialize and set the floatFrame
		float frameWidth = screenW / 4;
		// Starts a quarter of the width wide and a twelfth of the height tall, centred
		// horizontally and vertically within the top two thirds.
		float frameHeight = (screenH / 12);
		left = (screenW - frameWidth) / 2 ;
		top = (screenH * 2 / 3 - frameHeight) / 2;
		right = left + frameWidth;
		bottom = top + frameHeight;
		floatFrame.set(left, top, right, bottom);
		// Initializes and computes areaFrame/floatFrame
		areaFrame = computeLayout();
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		if(areaFrame == null){
			Log.v("tbz", "frame is null");
		}
		// Draw the area frame based on the current move mode.
		if ( touchMode != ModifyMode.GROW ) 
			framePaint.setColor(frameColor);
		else
			framePaint.setColor(growColor);
		canvas.drawRect(areaFrame, framePaint);
		super.onDraw(canvas);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event){
		Log.v("tbz", "onTouchEvent");
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN: {
			// Checks to see if the down event is near an area frame edge	
			int edge = getFrameState(event.getX(), event.getY());	
			
			Log.v("tbz", "edge = " + edge);
			if(edge != GROW_NONE) {
				motionEdge = edge;
				lastX = event.getX();
				lastY = event.getY();
				setMode((edge == MOVE) ? ModifyMode.MOVE: ModifyMode.GROW);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			motionEdge = GROW_NONE;
			setMode(ModifyMode.NONE);
			break;
		case MotionEvent.ACTION_MOVE:{
			if (motionEdge != GROW_NONE) {
				// Deltas are taken from the previous event, not from the down point, so
				// lastX/lastY must be updated after each move.
				handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
			}
			break;			
		}		
		}
		return true;
	}
	
	/**
	 * compute area frame's matrix which based on map's matrix, 
	 * if the map's scale is changed, the area frame also is changed 
	 * @param myMap
	 */
	@TargetApi(11)
	private void getAreaMatrix(View myMap){
		// View.getMatrix needs API 11; below that matrix stays null and computeLayout leaves the
		// frame unmapped.
		if(Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT){
			matrix = new Matrix(myMap.getMatrix());
		}
	}
	
	private void setMode(ModifyMode mode) {	
		if (mode != touchMode) {
			touchMode = mode;
			invalidate();
		}
	}
	
	/**
	 * Determines which edges the user is touching, or whether the touch is
	 * inside the frame (MOVE).
	 */
	private int getFrameState(float x, float y) {
		// Hit-testing uses the mapped screen frame, so GRABSLOP is in screen pixels.
		Rect r = computeLayout();
		// whether y lies within the vertical span of the frame (with slop)
		boolean yLargeEnough = y >= r.top - GRABSLOP && y < r.bottom + GRABSLOP;
		// whether x lies within the horizontal span of the frame (with slop)
		boolean xLargeEnough = x >= r.left - GRABSLOP && x < r.right + GRABSLOP;
		
		int retval = GROW_NONE;
		// switch selection buffer area 
		if (Math.abs(r.left - x) < GRABSLOP && yLargeEnough) 
			retval |= GROW_LEFT_EDGE;  
		if (Math.abs(r.right - x) < GRABSLOP && yLargeEnough) 
			retval |= GROW_RIGHT_EDGE;
		if (Math.abs(r.top - y) < GRABSLOP && xLargeEnough) 
			retval |= GROW_TOP_EDGE;
		if (Math.abs(r.bottom - y) < GRABSLOP && xLargeEnough) 
			retval |= GROW_BOTTOM_EDGE;
		
		// MOVE is chosen only when no edge is within slop, so a touch near an edge always resizes.
		if (retval == GROW_NONE && r.contains((int)x, (int)y)) 
			retval = MOVE;
		return retval;
	}	
	
	private void handleMotion(int motionEdge, float dx, float dy) {
		Log.v("tbz", "handleMotion::dx = " + dx + " dy = " + dy);
		Rect r = computeLayout();
		if (motionEdge == GROW_NONE) 
			return;
		else if ( motionEdge == MOVE ) 
			moveBy(dx * (floatFrame.width() / r.width()), dy * (floatFrame.height() / r.height()));
		else {
			// Only one axis can be zeroed; a corner keeps both deltas.
			if ( ((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & motionEdge) == 0 ) 
				dx = 0;
			else if ( ((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & motionEdge) == 0 ) 
				dy = 0;
			dx *= (floatFrame.width() / r.width());
			dy *= (floatFrame.height() / r.height());
			// Dragging the left or top edge outward is a negative delta, so it is negated into a
			// growth amount.
			growBy(((motionEdge & GROW_LEFT_EDGE) != 0) ? -dx : dx, ((motionEdge & GROW_TOP_EDGE) != 0) ? -dy : dy);
		}
	}

	/**
	 * Translates the area frame into the place where it should be.
	 */
	private Rect computeLayout() {
		RectF r = new RectF(floatFrame.left, floatFrame.top, floatFrame.right, floatFrame.bottom);	
		if ( matrix != null ) 
			matrix.mapRect(r);
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}
	
	/**
	 * Move the area frame
	 * @param dx the delta of x
	 * @param dy the delta of y
	 */
	private void moveBy(float dx, float dy) {
		Rect invalR = new Rect(areaFrame);
		getScreenRect();
		floatFrame.offset(dx, dy);
		// Pushes the frame back inside the screen rect after the move; the first offset fixes the
		// left and top sides, the second the right and bottom.
		floatFrame.offset(Math.max(0, screenRect.left - floatFrame.left), Math.max(0, screenRect.top - floatFrame.top));
		floatFrame.offset(Math.min(0, screenRect.right - floatFrame.right), Math.min(0, screenRect.bottom - floatFrame.bottom));
		Log.v("tbz", "bottom = " + (screenRect.bottom - floatFrame.bottom) + " floatFrame.bottom = " + floatFrame.bottom);
		areaFrame = computeLayout();
		invalR.union(areaFrame);
		// The old and new areas are redrawn with a 10px margin so the 5px stroke is not left
		// behind.
		invalR.inset(-10, -10);
		invalidate(invalR);
	}
	
	/**
	 * Grow or shrink the area frame in the direction specified by dx and dy
	 * @param dx  the delta of x
	 * @param dy  the delta of y
	 */
	private void growBy(float dx, float dy) {
		RectF r = new RectF(floatFrame);
		getScreenRect();
		// Growth is symmetric, since inset changes both sides, so the cap is half the remaining
		// room.
		if ( dx > 0F && r.width() + 2 * dx > screenRect.width() ) { // screen width
			float adj = (screenRect.width() - r.width()) / 2;
			dx = adj;
		}
		if ( dy > 0F && r.height() + 2 * dy > screenRect.height() ) { // screen height
			float adj = (screenRect.height() - r.height()) / 2;
			dy = adj;
		}
		r.inset(-dx, -dy);
		float widthCap = NOTICE_WIDTH;
		// Neither side may shrink below 25 units; the rect is widened evenly around its centre.
		if (r.width() < widthCap) {
			r.inset(-(widthCap - r.width()) / 2, 0);
		}
		float heightCap = NOTICE_WIDTH;
		if (r.height() < heightCap) {
			r.inset(0, -(heightCap - r.height()) / 2);
		}
		// Growth may have pushed one side past the screen; shifting keeps the size and brings it
		// back inside.
		if ( r.left < screenRect.left ) {
			r.offset(screenRect.left - r.left, 0);
		} else if ( r.right > screenRect.right ) {
			r.offset(-(r.right - screenRect.right), 0);
		}
		if ( r.top < screenRect.top ) {
			r.offset(0, screenRect.top - r.top);
		} else if (r.bottom > screenRect.bottom) {
			r.offset(0, -(r.bottom - screenRect.bottom));
		}
		floatFrame.set(r);
		areaFrame = computeLayout();
		invalidate();
	}
	
	/**
	 * Returns the coordinates of the screen.
	 */
	private RectF getScreenRect() { 
		// Built lazily once; if width or height is 0 it stays null and moveBy/growBy would throw.
		if ( screenRect == null && screenW != 0 && screenH != 0 ) 
			screenRect = new RectF(0F, 0F, screenW, screenH);
		return screenRect;
	}
	
	/**
	 * get the area frame's information, (used when get the area image)
	 * @return areaFrame
	 */
	public Rect getAreaFrameRect(){
		if(areaFrame == null)
			return computeLayout();
		return areaFrame;
	}
	
	/**
	 * get the float area frame's information
	 * @return floatFrame
	 */
	public RectF getFloatFrameRect(){
		return floatFrame;
	}
}
