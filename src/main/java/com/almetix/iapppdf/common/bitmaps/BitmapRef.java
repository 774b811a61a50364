/*
 * Wraps one Bitmap and returns it as it was given.
 */
package com.almetix.iapppdf.common.bitmaps;

import android.graphics.Bitmap;

public class BitmapRef {

	private final Bitmap bitmap;

	public BitmapRef(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
