/*
 * A horizontal bar aligned to the bottom and hidden at first, holding one ZoomRoll that fills it
 * and is bound to the given ZoomModel.
 */
package com.almetix.iapppdf.ui.viewer.views;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.almetix.iapppdf.core.models.ZoomModel;
import com.almetix.iapppdf.emdev.utils.LayoutUtils;

// This is the zoom buttons at the bottom of the screen
public class PageViewZoomControls extends LinearLayout {
	public PageViewZoomControls(Context context, ZoomModel zoomModel) {
		super(context);
		setVisibility(View.GONE);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.BOTTOM);
		View zoomRoll = new ZoomRoll(context, zoomModel);
		addView(LayoutUtils.fillInParent(this, zoomRoll));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches on the bar itself are not consumed, so they pass on to the views underneath.
		return false;
	}
}
