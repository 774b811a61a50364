/*
 * Contract for a multi-touch zoom handler that takes touch events and exposes a zoom cap, a reset
 * flag and a save listener.
 */
package com.sydanor.pdf.viewer.zoom;

import android.view.MotionEvent;

import com.sydanor.pdf.viewer.OnSingleViewSaveListener;

/**
 * 多点触摸缩放
 */
public interface SPMultiTouchZoom {
	boolean onTouchEvent(MotionEvent ev);

	boolean isResetLastPointAfterZoom();

	void setResetLastPointAfterZoom(boolean reset);

	void setMaxZoom(float maxZoom);

	void setSingleViewSaveListener(OnSingleViewSaveListener listener);
}
