package com.almetix.iapppdf.ui.viewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that also scrolls to a y given as a float (a view's position).
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void scrollTo(int x, float y) {
		scrollTo(x, (int) y);
	}
}
