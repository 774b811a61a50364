/*
 * Holds one bitmap with its bounds rectangle and page index. The edge getters read the stored Rect
 * directly, so they throw NullPointerException while bounds is null, and setBounds keeps the given
 * Rect itself rather than a copy.
 */
package com.sydanor.pdf.viewer;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class PageTile {
	private Bitmap bitmap;
	private Rect bounds;
	private int pageIndex;

	public PageTile(Rect rect, Bitmap bitmap, int pageIndex) {
		this.bounds = rect;
		this.bitmap = bitmap;
		this.pageIndex = pageIndex;
	}

	public int getLeft() {
		return bounds.left;
	}

	public int getTop() {
		return bounds.top;
	}

	public int getRight() {
		return bounds.right;
	}

	public int getBottom() {
		return bounds.bottom;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap mBitmap) {
		this.bitmap = mBitmap;
	}

	public Rect getBounds() {
		return bounds;
	}

	public void setBounds(Rect mRect) {
		this.bounds = mRect;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
}
