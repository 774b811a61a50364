package com.almetix.signature.commen;

import android.graphics.Bitmap;

/**
 * A trimmed signature image and where it sat in the pad: left, top, width and height in view pixels.
 */
public class SignInfo {
	/**
	 * Plain holder with no checks: zero, negative or swapped values are stored as given.
	 */
	private float x;
	private float y;
	private float width;
	private float height;
	/**
	 * The bitmap is held by reference, so recycling it elsewhere also affects this record.
	 */
	private Bitmap bitmap;

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
