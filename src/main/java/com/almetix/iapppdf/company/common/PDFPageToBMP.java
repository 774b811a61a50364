package com.almetix.iapppdf.company.common;

import android.graphics.Bitmap;

/**
 * Encodes a bitmap as a 24-bit uncompressed .bmp file.
 */
public class PDFPageToBMP {

	/**
	 * The bytes of a .bmp file: a 14-byte file header, a 40-byte BITMAPINFOHEADER, then the rows
	 * bottom-up as B, G, R, each row padded to a multiple of 4 bytes. Alpha is dropped.
	 */
	public byte[] createBMPBuffer(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Each row is padded to 4 bytes, so a width of 5 is 15 bytes stored as 16.
		int rowSize = (width * 3 + 3) / 4 * 4;
		int imageSize = rowSize * height;
		// Fields left unset, compression among them, and the row padding stay 0 from the new
		// array.
		byte[] buffer = new byte[54 + imageSize];
		buffer[0] = 'B';
		buffer[1] = 'M';
		putInt(buffer, 2, buffer.length);
		putInt(buffer, 10, 54);
		putInt(buffer, 14, 40);
		putInt(buffer, 18, width);
		// A positive height marks the rows as stored bottom-up.
		putInt(buffer, 22, height);
		buffer[26] = 1; // planes
		buffer[28] = 24; // bits per pixel
		putInt(buffer, 34, imageSize);
		int[] pixels = new int[width];
		for (int y = 0; y < height; y++) {
			bitmap.getPixels(pixels, 0, width, 0, height - 1 - y, width, 1);
			int offset = 54 + y * rowSize;
			for (int x = 0; x < width; x++) {
				// The ARGB int holds blue in its low byte, then green, then red.
				buffer[offset++] = (byte) pixels[x];
				buffer[offset++] = (byte) (pixels[x] >> 8);
				buffer[offset++] = (byte) (pixels[x] >> 16);
			}
		}
		return buffer;
	}

	/**
	 * Little-endian, as the format needs.
	 */
	private static void putInt(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) value;
		buffer[offset + 1] = (byte) (value >> 8);
		buffer[offset + 2] = (byte) (value >> 16);
		buffer[offset + 3] = (byte) (value >> 24);
	}
}
