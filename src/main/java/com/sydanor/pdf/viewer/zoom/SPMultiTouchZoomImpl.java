/*
 * Turns two-finger gestures into zoom on a shared SPZoomModel: a second finger down records the
 * finger gap, each move scales zoom by the gap ratio within 1..maxZoom, and a finger up commits
 * and raises the reset flag. A zero lastZoomDistance means no pinch is in progress.
 */
package com.sydanor.pdf.viewer.zoom;

import android.view.MotionEvent;

import com.sydanor.pdf.viewer.OnSingleViewSaveListener;

/**
 * 两指缩放：按两指间距的变化改变缩放，抬起一指时提交
 */
public class SPMultiTouchZoomImpl implements SPMultiTouchZoom {
	private final SPZoomModel zoomModel;
	private boolean resetLastPointAfterZoom;
	private float lastZoomDistance;
	private float maxZoom = 5.0f;
	private OnSingleViewSaveListener singleViewSaveListener;

	public SPMultiTouchZoomImpl(SPZoomModel zoomModel) {
		this.zoomModel = zoomModel;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// A third finger going down does not restart the gap.
			if (ev.getPointerCount() == 2) {
				lastZoomDistance = getZoomDistance(ev);
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastZoomDistance > 0 && ev.getPointerCount() >= 2) {
				float zoomDistance = getZoomDistance(ev);
				// Example: zoom 2 with the gap going from 100 to 150 gives 3, which stands since
				// maxZoom defaults to 5.
				float zoom = zoomModel.getZoom() * zoomDistance / lastZoomDistance;
				zoomModel.setZoom(Math.max(1.0f, Math.min(zoom, maxZoom)));
				lastZoomDistance = zoomDistance;
				return true;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (lastZoomDistance > 0) {
				lastZoomDistance = 0;
				zoomModel.commit();
				// Stays true until a caller clears it with setResetLastPointAfterZoom.
				resetLastPointAfterZoom = true;
				return true;
			}
			break;
		}
		return false;
	}

	private float getZoomDistance(MotionEvent ev) {
		float x = ev.getX(0) - ev.getX(1);
		float y = ev.getY(0) - ev.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	public boolean isResetLastPointAfterZoom() {
		return resetLastPointAfterZoom;
	}

	public void setResetLastPointAfterZoom(boolean reset) {
		resetLastPointAfterZoom = reset;
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	public void setSingleViewSaveListener(OnSingleViewSaveListener listener) {
		singleViewSaveListener = listener;
	}
}
