package com.almetix.iapppdf.ui.viewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that also scrolls to a y given as a float (a view's position). It is
 * scrolled by code only: touches go to the pad inside it.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The float is truncated toward zero, e.g. 12.9 scrolls to 12.
	 */
	public void scrollTo(int x, float y) {
		scrollTo(x, (int) y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never intercepting keeps every touch with the child views.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
