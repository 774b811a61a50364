/*
 * A fixed-size translucent grey box that the user drags within the bounds of a GLView, with a move
 * listener told when each gesture ends. ACTION_DOWN records the touch point and whether it falls
 * inside the frame. Each ACTION_MOVE shifts the box by the pointer's change since the last event,
 * clamps it to the GLView's width and height while keeping its size, and stores the new top-left
 * corner in x and y. setOnMoveListener must be called before the first touch ends, because
 * ACTION_UP calls the listener directly.
 */
package com.almetix.iapppdf.ui.viewer.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.almetix.iapppdf.ui.viewer.viewers.GLView;

public class OpticView extends View {

	private Rect frameRect = new Rect();
	private Rect fillRect = new Rect();
	private Paint framePaint;
	private Paint fillPaint;
	private static final String FRAME_COLOR = "#80808080";
	private static final String FILL_COLOR = "#50808080";
	private static final float FRAME_WIDTH = 5f;
	/**
	 * width and height stay fixed; x and y are the top-left corner, kept current by drags and by
	 * setXY.
	 */
	private int width, height, x, y;
	private boolean moveable = true;
	private Rect edgeRect;
	private int last_x;
	private int last_y;
	private GLView view;
	/**
	 * Whether the current gesture began inside the frame; moves are ignored when it did not.
	 */
	private boolean isContain = true;

	public OpticView(Context context, int width, int height, int x, int y, GLView view) {
		super(context);
		this.width = width;
		this.height = height;
		this.x = x;
		this.y = y;
		this.view = view;
		init();
	}

	private void init() {
		framePaint = new Paint();
		framePaint.setColor(Color.parseColor(FRAME_COLOR));
		framePaint.setAntiAlias(true);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(FRAME_WIDTH);

		fillPaint = new Paint();
		fillPaint.setColor(Color.parseColor(FILL_COLOR));
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);

		frameRect.set(x, y, x + width, y + height);
		fillRect.set(x, y, x + width, y + height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRect(frameRect, framePaint);
		canvas.drawRect(fillRect, fillPaint);
		super.onDraw(canvas);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A locked box still consumes the events, so touches do not reach views below it.
		if (!moveable) {
			return true;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				last_x = (int) event.getX();
				last_y = (int) event.getY();
				isContain = frameRect.contains(last_x, last_y);				
				break;
				
			case MotionEvent.ACTION_MOVE:
				if(isContain){
					// The offset is measured from the previous event, not from the gesture start,
					// because last_x and last_y are updated after every move.
					int offsetX = (int) event.getX() - last_x;
					int offsetY = (int) event.getY() - last_y;
					int left = x + offsetX;
					int top = y + offsetY;
					int right = x + width + offsetX;
					int bottom = y + height + offsetY;
					// The box is shifted back rather than shrunk. For example, with a width of 200
					// and a view width of 1000, left 850 gives right 1050, which becomes right
					// 1000 and left 800. Right is checked after left, so a box wider than the view
					// ends up with a negative left.
					if (left < 0) {
						left = 0;
						right = left + width;
					}
					if (right > view.getWidth()) {
						right = view.getWidth();
						left = right - width;
					}
					if (top < 0) {
						top = 0;
						bottom = top + height;
					}
					if (bottom > view.getHeight()) {
						bottom = view.getHeight();
						top = bottom - height;
					}
					frameRect.set(left, top, right, bottom);
					fillRect.set(left, top, right, bottom);
					invalidate();
					x = left;
					y = top;
					last_x = (int) event.getX();
					last_y = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				// onMove fires at the end of every gesture, including one that began outside the
				// frame.
				if(!isContain)isContain = true;
				moveListener.onMove();
				break;
		}
		return true;
	}

	/**
	 * Places the box without clamping it to the GLView.
	 */
	public void setXY(int x, int y) {
		this.x = x;
		this.y = y;
		frameRect.set(x, y, x + width, y + height);
		fillRect.set(x, y, x + width, y + height);
		invalidate();
	}

	public int getLastX() {
		return x;
	}

	public int getLastY() {
		return y;
	}

	public int getViewWidth() {
		return width;
	}

	public int getViewHeight() {
		return height;
	}

	public void setMoveable(boolean moveable) {
		this.moveable = moveable;
	}

	public void setEdge(Rect r) {
		this.edgeRect = r;
	}
	
	public interface onMoveListener{
		public void onMove();
	}
	
	public onMoveListener moveListener;

	public void setOnMoveListener(onMoveListener moveListener) {
		this.moveListener = moveListener;
	}
	
}
