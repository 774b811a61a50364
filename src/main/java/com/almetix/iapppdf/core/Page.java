package com.almetix.iapppdf.core;

import android.graphics.RectF;

import com.almetix.iapppdf.core.codec.CodecPageInfo;

/**
 * A page of the open document and where it lies in the view's content.
 */
public class Page {

	public final int index;
	public final CodecPageInfo info;
	/** At zoom 1, in view content pixels; AbstractViewController lays it out. */
	final RectF bounds = new RectF();

	public Page(int index, CodecPageInfo info) {
		this.index = index;
		this.info = info;
	}

	/**
	 * A new rect on each call, so callers can change it without moving the page.
	 */
	public RectF getBounds(float zoom) {
		return new RectF(bounds.left * zoom, bounds.top * zoom, bounds.right * zoom, bounds.bottom * zoom);
	}

	public float getAspectRatio() {
		// A height of 0 gives an infinite or NaN ratio, which is why layout checks the height
		// first.
		return info.width / (float) info.height;
	}
}
