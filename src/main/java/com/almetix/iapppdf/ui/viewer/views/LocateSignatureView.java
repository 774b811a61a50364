/*
 * Shows a rectangle over a page that the user drags or resizes to choose a signature position.
 * positionRect holds the rectangle in unmapped coordinates. displayRect is that rectangle mapped
 * through a copy of the parent's matrix, and it is what gets drawn and hit-tested. A touch down
 * picks an edge or the interior; each move converts the pixel delta into position units, then
 * either shifts the rectangle or grows it about its centre, clamped to 0..width by 0..height.
 * After every touch event the listener receives positionRect and the action.
 */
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

public class LocateSignatureView extends View {
	private Paint borderPaint;
	private Rect displayRect = new Rect();
	private RectF positionRect = new RectF();
	/**
	 * Created lazily by getBounds, and stays null while the width or height is 0.
	 */
	private RectF boundsRect;
	private Matrix matrix;
	private int normalColor;
	private int growColor;
	public interface ILocatePosition{
		public void setLocatePosition(RectF rectF,int event);
	}
	enum DragMode {NONE, MOVE, GROW};
	private float viewWidth;
	private float viewHeight;
	
	/**
	 * getEdgeAt returns only one of these codes at a time. A check later in its sequence overrides
	 * an earlier one.
	 */
	private static final int EDGE_NONE = 1;
	private static final int EDGE_LEFT = 2;
	private static final int EDGE_RIGHT = 4;
	private static final int EDGE_TOP = 8;
	private static final int EDGE_BOTTOM = 16;
	private static final int EDGE_MOVE = 32;
	
	private DragMode mode = DragMode.NONE;
	private int activeEdge = EDGE_NONE;
	/**
	 * The last touch point is updated after each move, so every delta is measured from the
	 * previous event.
	 */
	private float touchDownX,touchDownY;
	private ILocatePosition locatePositionListener;
	public LocateSignatureView(Context context,View parent,int width,int height,RectF init_pos_rectF) {
		super(context);
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(3); 
		viewWidth = width;
		viewHeight = height;
		captureMatrix(parent);
		setPosition(init_pos_rectF);
	}
	private void setPosition(RectF rectF)
	{
		// The normal colour is drawn at rest and while moving, and the grow colour while resizing.
		normalColor = Color.parseColor("#7B68EE");
		growColor = Color.parseColor("#87CEEB");
		positionRect.set(rectF);
		displayRect = getTransformedRect();
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		if (mode != DragMode.GROW) {
			borderPaint.setColor(normalColor);
		} else {
			borderPaint.setColor(growColor);
		}

		canvas.drawRect(displayRect, borderPaint);

		super.onDraw(canvas);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				int edge = getEdgeAt(event.getX(), event.getY());
				Log.v("tbz", "edge = " + edge);
				// A touch outside the snap zone and the rectangle starts no drag.
				if (edge != EDGE_NONE) {
					activeEdge = edge;
					touchDownX = event.getX();
					touchDownY = event.getY();
					setMode(edge == EDGE_MOVE ? DragMode.MOVE : DragMode.GROW);
				}
				break;
			case MotionEvent.ACTION_UP:
				activeEdge = EDGE_NONE;
				setMode(DragMode.NONE);
				break;
			case MotionEvent.ACTION_MOVE:
				if (activeEdge != EDGE_NONE) {
					applyDrag(activeEdge, event.getX() - touchDownX, event.getY() - touchDownY);
					touchDownX = event.getX();
					touchDownY = event.getY();
					
				}
				break;
		}
		if(null != locatePositionListener){
			// The listener is called for every event, including touches that start no drag, and it
			// receives the live positionRect object.
			locatePositionListener.setLocatePosition(positionRect,event.getAction());
		}
		
		return true;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void captureMatrix(View view) {
		if (android.os.Build.VERSION_CODES.HONEYCOMB <= android.os.Build.VERSION.SDK_INT) {
			// The parent's matrix is copied once at construction. Before API 11 the matrix stays
			// null and positions are drawn unmapped.
			this.matrix = new Matrix(view.getMatrix());
		}	
	}
	
	private void setMode(DragMode mode) {
		if (mode != this.mode) {
			this.mode = mode;
			invalidate();
		}
	}
	
	private int getEdgeAt(float x, float y) {
		Rect r = getTransformedRect();
		// The snap zone is 15 pixels. For example, with left at 100, a touch at x 110 whose y lies
		// within 15 pixels of the vertical span picks EDGE_LEFT. When edges overlap, bottom beats
		// top and right beats left.
		final float kDragSnap = 15;
		int retval = EDGE_NONE;
		boolean verticalCheck = ( y >= r.top - kDragSnap ) && (y < r.bottom + kDragSnap);
		boolean horizCheck = (x >= r.left - kDragSnap) && (x < r.right + kDragSnap);

		if ((Math.abs(r.left - x) < kDragSnap) && verticalCheck)
			retval = EDGE_LEFT;
		if ((Math.abs(r.right - x) < kDragSnap) && verticalCheck )
			retval = EDGE_RIGHT;
		if (( Math.abs(r.top - y) < kDragSnap) && horizCheck)
			retval = EDGE_TOP;
		if (( Math.abs(r.bottom - y) < kDragSnap) && horizCheck)
			retval = EDGE_BOTTOM;
		if (retval == EDGE_NONE && r.contains((int) x, (int) y))
			retval = EDGE_MOVE;
		return retval;
	}
	
	private void applyDrag(int edge, float dx, float dy) {
		Rect r = getTransformedRect();
		
		if ( edge == EDGE_NONE) {
			return;
		} else if (edge == EDGE_MOVE) {
			// Pixel deltas are scaled to position units. If a 100-unit width is shown 200 pixels
			// wide, a 10-pixel drag moves 5 units.
			moveBy(dx * (positionRect.width() / r.width()),
					dy * (positionRect.height() / r.height()));
		} else {
			float xDelta = dx * (positionRect.width() / r.width());
			float yDelta = dy * (positionRect.height() / r.height());
			// A move with no change on either axis is ignored while resizing.
			if(xDelta==0&&yDelta==0) return;
			if ( (edge == EDGE_BOTTOM) || (edge == EDGE_TOP)) {
				// Top and left drags are negated so that dragging outward grows the rectangle.
				// Both axes get the same delta, so dragging the bottom down 4 units widens the
				// rectangle 4 on each side as well as heightening it.
				growBy((((edge & EDGE_TOP) != 0) ? -1 : 1) * yDelta,  (((edge & EDGE_TOP) != 0) ? -1 : 1) * yDelta);
			} else {
				growBy((((edge & EDGE_LEFT) != 0) ? -1 : 1) * xDelta, (((edge & EDGE_LEFT) != 0) ? -1 : 1) * xDelta);
			}
		}
	}
	
	private Rect getTransformedRect() {
		RectF r = new RectF(positionRect.left, positionRect.top, positionRect.right, positionRect.bottom);
		if(null != matrix)
		{
			matrix.mapRect(r);
		}
		return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
	}
	
	private void moveBy(float dx, float dy) {
		// Move the rectangle according to the change in the touch position
		Rect r = new Rect(displayRect);
		// Keep the rectangle within the bounds
		getBounds();
		positionRect.offset (dx, dy);
		// After moving, the rectangle is pushed back inside the bounds. If it is larger than the
		// bounds, the right and bottom clamp wins.
		positionRect.offset(Math.max(0, boundsRect.left-positionRect.left), Math.max(0,boundsRect.top-positionRect.top));
		positionRect.offset(Math.min(0, boundsRect.right-positionRect.right), Math.min(0, boundsRect.bottom-positionRect.bottom));
		displayRect = getTransformedRect();
		// Invalidate the area covered by the old and the new rectangle
		r.union(displayRect);
		// The union of the old and new rectangles, padded by 10 pixels, covers the stroke width
		// when redrawing.
		r.inset(-10, -10);
		invalidate(r);
	}

	private void growBy(float dx, float dy) {
		RectF r = new RectF(positionRect);
		RectF bounds = getBounds();
		// Don't let the rectangle grow beyond the bounds
		if(dx>0 && r.width() + 2 * dx > bounds.width() ) {
			dx = (bounds.width() - r.width()) / 2f;
		}
		if( dy > 0 && r.height() + 2 * dy > bounds.height()) {
			dy = (bounds.height() - r.height()) / 2f;
		}
		r.inset(-dx, -dy);
		
		// The minimum size is 25 units per side, reached by expanding about the centre.
		float length = 25;
		// Don't let the rectangle get too small
		if( r.width() < length ) {
			r.inset( -(length-r.width())/2, 0 );
		}
		if( r.height() < length ) {
			r.inset( 0, -(length-r.height())/2 );
		}
		// The rectangle is shifted back inside the bounds without changing its size.
		if( r.left < bounds.left ) {
			r.offset( bounds.left-r.left, 0 );
		} else if ( r.right > bounds.right ) {
			r.offset( -(r.right -bounds.right), 0);
		}
		if( r.top < bounds.top ) {
			r.offset( 0,  bounds.top-r.top );
		} else if ( r.bottom > bounds.bottom ) {
			r.offset( 0, -(r.bottom -bounds.bottom));
		}
		positionRect.set(r);
		displayRect = getTransformedRect();
		invalidate();
	}
	
	private RectF getBounds() {
		if( boundsRect == null ) {
			if (viewWidth != 0 && viewHeight != 0) {
				boundsRect = new RectF(0, 0, viewWidth, viewHeight);
			}
		}
		return boundsRect;
	}
	public void setLocatePosition(ILocatePosition locatePosition){
		locatePositionListener = locatePosition;
	}

}
