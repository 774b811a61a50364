package com.almetix.iapppdf.core.codec;

import android.graphics.RectF;

import com.almetix.iapppdf.common.bitmaps.ByteBufferBitmap;
import com.almetix.iapppdf.core.ViewState;

/**
 * For renderBitmap, pageSliceBounds {0, 0.5, 1, 1} is the lower half of the page.
 */
public interface CodecPage {

	/**
	 * Renders the part pageSliceBounds of the page (fractions of its width and height, 0 to 1)
	 * into width x height pixels.
	 */
	ByteBufferBitmap renderBitmap(ViewState viewState, int width, int height, RectF pageSliceBounds);
}
