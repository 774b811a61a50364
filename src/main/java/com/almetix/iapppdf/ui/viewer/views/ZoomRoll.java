/*
 * A strip that shows the current zoom and changes it with horizontal drags. It sets the zoom model
 * while the finger moves and commits when the finger lifts.
 */
package com.almetix.iapppdf.ui.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.almetix.iapppdf.core.models.ZoomModel;

/**
 * A bar showing the zoom; dragging along it zooms in (right) or out (left), a bar's width once
 * doubling the zoom.
 */
public class ZoomRoll extends View {

	private final ZoomModel zoomModel;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * x of the last touch seen, so each move applies only the distance since the previous event.
	 */
	private float lastX;

	public ZoomRoll(Context context, ZoomModel zoomModel) {
		super(context);
		this.zoomModel = zoomModel;
		paint.setTextSize(32);
		setBackgroundColor(Color.DKGRAY);
		setMinimumHeight(48);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(Color.WHITE);
		canvas.drawText(String.format("%.2fx", zoomModel.getZoom()), getWidth() / 2f, getHeight() * 0.7f, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// The factor is 2 raised to the move divided by the width. On a 400 px bar, 200 px
			// right multiplies the zoom by about 1.41, and 200 px left divides it by the same
			// amount.
			zoomModel.setZoom(zoomModel.getZoom() * (float) Math.pow(2, (event.getX() - lastX) / getWidth()));
			lastX = event.getX();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// Only the lift commits, so one drag yields one committed zoom.
			zoomModel.commit();
			break;
		}
		return true;
	}
}
