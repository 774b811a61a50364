package com.almetix.iapppdf.common.cache;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.SparseArray;

/**
 * The rendered part of each page the viewer shows, by page index.
 */
public class CacheManager {

	/**
	 * One slice per page for the whole process; put replaces, get returns null when there is none.
	 */
	private static final SparseArray<Slice> slices = new SparseArray<Slice>();

	/** A page's rendered part: the bitmap and the rect it covers, in view content pixels. */
	public static class Slice {
		public final RectF rect;
		public final Bitmap bitmap;

		public Slice(RectF rect, Bitmap bitmap) {
			this.rect = rect;
			this.bitmap = bitmap;
		}
	}

	/**
	 * Synchronized on the class, so render and UI threads can both call these.
	 */
	public static synchronized Slice get(int page) {
		return slices.get(page);
	}

	public static synchronized void put(int page, Slice slice) {
		slices.put(page, slice);
	}

	public static synchronized void remove(int page) {
		slices.remove(page);
	}

	public static synchronized void clear() {
		slices.clear();
	}
}
