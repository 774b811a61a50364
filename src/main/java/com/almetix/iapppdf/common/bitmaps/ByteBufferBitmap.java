/*
 * Allocates a direct buffer in native byte order with four bytes per pixel, so 100 by 50 takes
 * 20000 bytes, and copies it into a new ARGB_8888 bitmap on request.
 */
package com.almetix.iapppdf.common.bitmaps;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Pixels rendered by the engine: width * height ARGB ints in a byte buffer.
 */
public class ByteBufferBitmap {

	public final int width;
	public final int height;
	public final ByteBuffer pixels;

	public ByteBufferBitmap(int width, int height) {
		this.width = width;
		this.height = height;
		this.pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
	}

	public BitmapRef toBitmap() {
		int[] argb = new int[width * height];
		// Reads from the buffer's current position, which must leave width times height ints.
		pixels.asIntBuffer().get(argb);
		return new BitmapRef(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
	}
}
