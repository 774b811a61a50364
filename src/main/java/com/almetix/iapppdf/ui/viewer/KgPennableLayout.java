/*
 * Extends the PennableLayout view so that every draw and each of the three invalidate overloads
 * first writes a verbose log line under tag "tbz", then hands off to the superclass unchanged.
 */
package com.almetix.iapppdf.ui.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import com.ebensz.eink.api.PennableLayout;

public class KgPennableLayout extends PennableLayout {

	public KgPennableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KgPennableLayout(Context context) {
		super(context);
	}

	public KgPennableLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/**
	 * The log call comes before super.onDraw, so the message marks the start of a draw pass, not
	 * its end.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Log.v("tbz", "KgPennableLayout start draw");
		super.onDraw(canvas);
	}
	
	@Override
	public void invalidate() {
		Log.v("tbz", "KgPennableLayout invalidate");
		super.invalidate();
	}
	
	@Override
	public void invalidate(Rect dirty) {
		Log.v("tbz", "KgPennableLayout invalidate rect");
		super.invalidate(dirty);
	}
	
	@Override
	public void invalidate(int l, int t, int r, int b) {
		Log.v("tbz", "KgPennableLayout invalidate ltrb");
		super.invalidate(l, t, r, b);
	}
}
