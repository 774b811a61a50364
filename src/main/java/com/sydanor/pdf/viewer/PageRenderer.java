/*
 * Renders a page as a binary tree of horizontal slices, each node holding one bitmap for its
 * slice. A node whose estimated pixel area exceeds MAX_AREA splits into top and bottom halves,
 * with bounds kept as fractions of the page. refresh walks the tree, decoding visible nodes small
 * enough to draw in the background and dropping bitmaps no longer needed; draw paints each node's
 * bitmap, then its children over it.
 */
package com.sydanor.pdf.viewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.concurrent.RejectedExecutionException;

public class PageRenderer {
	private final PageHandwritingView page;
	private final int depth;
	/**
	 * Fractions of the full page from 0 to 1, already composed with every ancestor's slice.
	 */
	private final RectF sliceBounds;
	private SPView view;
	private Bitmap bitmap;
	private SoftReference<Bitmap> softBitmap;
	private boolean decoding;
	/**
	 * Set by cancelDecoding so the next refresh decodes again even though a bitmap exists; cleared
	 * when a decode result arrives.
	 */
	private boolean dirty;
	private Rect deviceRect;
	private RectF deviceBounds;

	// 分割后的Bitmap
	private PageRenderer[] children;
	private static final String TAG = "SPPageViewNode";
	private Matrix matrix = new Matrix();
	private final Paint paint = new Paint();
	private static final int MAX_AREA = 256 * 256 - 1;

	private AsyncTask<Rect, Void, Void> decodeTask;
	private BitmapCacheTool bitmapCache = new BitmapCacheTool();

	public PageRenderer(SPView documentView, RectF localPageSliceBounds, PageHandwritingView page, int treeNodeDepthLevel, PageRenderer parent, BitmapCacheTool cacheBitmapTool) {
		this.view = documentView;
		this.sliceBounds = computeSliceBounds(localPageSliceBounds, parent);
		this.page = page;
		this.depth = treeNodeDepthLevel;
		this.bitmapCache = cacheBitmapTool;
	}

	/**
	 * Scales the child's unit bounds by the parent's size, then offsets by its top-left: parent
	 * (0, 0.5, 1, 1) maps local (0, 0, 1, 0.5) to (0, 0.5, 1, 0.75).
	 */
	private RectF computeSliceBounds(RectF localPageSliceBounds, PageRenderer parent) {
		if (parent == null)
			return localPageSliceBounds;

		Matrix matrix = new Matrix();
		matrix.postScale(parent.sliceBounds.width(), parent.sliceBounds.height());
		matrix.postTranslate(parent.sliceBounds.left, parent.sliceBounds.top);
		RectF sliceBounds = new RectF();
		matrix.mapRect(sliceBounds, localPageSliceBounds);
		return sliceBounds;
	}

	/**
	 * Device rectangles are computed once from page.pageBounds, so this must run over the subtree
	 * whenever those bounds change, or drawing and visibility use stale positions.
	 */
	void invalidateCache() {
		this.deviceRect = null;
		this.deviceBounds = null;
		if (children != null) {
			for (PageRenderer child : children)
				child.invalidateCache();
		}
	}

	public void refresh() {
		updateChildren();
		if (children != null) {
			for (PageRenderer child : children)
				child.refresh();
		}

		if (isVisible() && !isTooLargeToDraw()) {
			if ((getBitmap() == null || dirty)) {
				startDecode();
			} else {
				restoreBitmap();
			}
		}

		// needsDecode is false when the node is off screen or all its children hold bitmaps, so
		// its own bitmap is released; a visible leaf keeps it.
		if (!needsDecode()) {
			cancelDecode();
			setBitmap(null);
		}
	}

	public Bitmap getBitmap() {
		return softBitmap != null ? softBitmap.get() : null;
	}

	public void draw(Canvas canvas) {
		Bitmap bmp = getBitmap();
		if (bmp != null) {
			canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), computeDeviceRect(), paint);
		}
		if (children == null)
			return;
		for (PageRenderer child : children)
			child.draw(canvas);
	}

	/**
	 * Marks the whole subtree dirty and cancels pending decodes before refresh, so every visible
	 * node renders again.
	 */
	public void reload() {
		updateChildren();
		cancelDecoding();
		refresh();
	}

	private void cancelDecoding() {
		dirty = true;
		if (children != null) {
			for (PageRenderer child : children)
				child.cancelDecoding();
		}
		cancelDecode();
	}

	private void restoreBitmap() {
		setBitmap(getBitmap());
	}

	private void updateChildren() {
		if (isTooLargeToDraw() && children == null && isVisible()) {
			int newDepth = depth * 2;
			children = new PageRenderer[2];

			children[0] = new PageRenderer(view, new RectF(0, 0, 1, 0.5f), page, newDepth, this, bitmapCache);
			children[1] = new PageRenderer(view, new RectF(0, 0.5f, 1, 1), page, newDepth, this, bitmapCache);
		}

		// Children are recycled when the node is off screen, or when it can draw alone and already
		// has its bitmap, so they stay until a replacement exists.
		if ((!isTooLargeToDraw() && getBitmap() != null) || !isVisible()) {
			recycleChildren();
		}
	}

	private boolean isTooLargeToDraw() {
		float zoom = view.getZoom();
		final int mainWidth = view.getWidth();
		final float height = page.getScaledHeight(zoom);
		// Each split doubles depth, quartering the estimate: with view width 1000, zoom 1 and
		// scaled height 1000, depths 1 and 2 give 1,000,000 and 250,000, too large, while depth 4
		// gives 62,500 and fits.
		final float pixelArea = mainWidth * zoom * height / (depth * depth);
		if (pixelArea > MAX_AREA) {
			return true;
		}
		return false;
	}

	private boolean isVisible() {
		return RectF.intersects(view.getViewRect(), getDeviceBounds());
	}

	private RectF getDeviceBounds() {
		if (deviceBounds == null) {
			deviceBounds = new RectF(computeDeviceRect());
		}
		return deviceBounds;
	}

	/**
	 * Scales the slice fractions by pageBounds' size, offsets by its top-left and truncates to
	 * whole pixels; cached until invalidateCache.
	 */
	private Rect computeDeviceRect() {
		if (deviceRect == null) {
			matrix.reset();
			matrix.postScale(page.pageBounds.width(), page.pageBounds.height());
			matrix.postTranslate(page.pageBounds.left, page.pageBounds.top);
			RectF targetRectF = new RectF();
			matrix.mapRect(targetRectF, sliceBounds);
			deviceRect = new Rect((int) targetRectF.left, (int) targetRectF.top, (int) targetRectF.right, (int) targetRectF.bottom);
		}
		return deviceRect;
	}

	private void recycleChildren() {
		if (children == null)
			return;
		for (PageRenderer child : children) {
			child.recycleTree();
		}
		// The array is kept only if some descendant still reports a bitmap after recycling.
		if (!hasChildWithContent())
			children = null;
	}

	private boolean hasBitmapInTree() {
		if (getBitmap() != null || hasChildWithContent()) {
			return true;
		}
		return false;
	}

	private boolean hasChildWithContent() {
		if (children == null)
			return false;
		for (PageRenderer child : children) {
			if (child.hasBitmapInTree())
				return true;
		}
		return false;
	}

	private void recycleTree() {
		cancelDecode();
		setBitmap(null);
		if (children == null)
			return;
		for (PageRenderer child : children) {
			child.recycleTree(); // 递归recycle
		}
	}

	// 保存Bitmap引用
	private void setBitmap(Bitmap bitmap) {
		if (bitmap != null && bitmap.getWidth() == -1 && bitmap.getHeight() == -1)
			return;

		// Replacing the bitmap recycles the previous one first; passing the one already held
		// changes nothing, which makes restoreBitmap a no-op.
		if (this.bitmap != bitmap) {
			if (this.bitmap != null) {
				this.bitmap.recycle();
				this.bitmap = null;
				Log.d("recyle", "mBitmap recycle()");
				System.gc();
			}
			softBitmap = new SoftReference<Bitmap>(bitmap);
			view.postInvalidate();
			this.bitmap = bitmap;
		}
	}

	private boolean isDecoding() {
		return decoding;
	}

	private void setDecoding(boolean decodingNow) {
		if (decoding != decodingNow) {
			decoding = decodingNow;
		}
	}

	/**
	 * Only one decode per node runs at a time; the flag stays set until onResult or cancelDecode
	 * clears it.
	 */
	private void startDecode() {
		if (isDecoding())
			return;

		setDecoding(true);

		try {
			decodeTask = new AsyncTask<Rect, Void, Void>() {
				Bitmap bitmap = null;

				protected Void renderPage(Rect... params) {
					Rect dRect = new Rect(params[0]);
					// PDF renders at aspect ratio times zoom times 72 as resolution, OFD at the
					// same product without the 72.
					if (view.mDocType == SPView.DocType.PDF) {
						// 获取 缩放*此密度*原始大小(72dip) 倍的尺寸
						float dpi = page.getAspectRatio() * view.getZoom() * 72;
						bitmap = view.getDocument().renderPageToBitmap(page.pageIndex, dpi, dRect);
					} else if (view.mDocType == SPView.DocType.OFD) {
						float dpi = page.getAspectRatio() * view.getZoom();
						bitmap = view.getOFDDocument().drawPageByRect(page.pageIndex, dRect, dpi);
					}

					// A cancelled task discards its bitmap here; AsyncTask then skips
					// onPostExecute, so nothing is stored.
					if (isCancelled() && bitmap != null) {
						bitmap.recycle();
						bitmap = null;
						System.gc();
					}
					return null;
				};

				protected void onResult(Void result) {
					super.onPostExecute(result);
					setBitmap(bitmap);
					dirty = false;
					setDecoding(false);
					updateChildren();
				};

				@Override
				protected void onPostExecute(Void result) {
					onResult(result);
				}

				@Override
				protected Void doInBackground(Rect... params) {
					return renderPage(params);
				}
			};

			Rect rc = new Rect();
			// The request is the slice in page pixels without the pageBounds offset: slice (0,
			// 0.5, 1, 0.75) on 800 by 1200 bounds gives (0, 600, 800, 900). OFD uses page width
			// and height instead.
			if (view.mDocType == SPView.DocType.PDF) {
				// pageBound 对应原始页面的大小(以72dip为密度)*此密度
				rc.left = (int) (sliceBounds.left * page.pageBounds.width());
				rc.top = (int) (sliceBounds.top * page.pageBounds.height());
				rc.right = (int) (sliceBounds.right * page.pageBounds.width());
				rc.bottom = (int) (sliceBounds.bottom * +page.pageBounds.height());
			} else if (view.mDocType == SPView.DocType.OFD) {
				float width = page.getPageWidth();
				float height = page.getPageHeight();
				rc.left = (int) (sliceBounds.left * width);
				rc.top = (int) (sliceBounds.top * height);
				rc.right = (int) (sliceBounds.right * width);
				rc.bottom = (int) (sliceBounds.bottom * height);
			}
			decodeTask.execute(new Rect[] { rc });
		} catch (RejectedExecutionException e) {
			Log.e(TAG, e.getMessage());
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private boolean needsDecode() {
		if (isVisible() && !childrenAllLoaded()) {
			return true;
		}
		return false;
	}

	private void cancelDecode() {
		if (!isDecoding()) {
			return;
		}
		setDecoding(false);
		if (decodeTask != null && decodeTask.getStatus() != AsyncTask.Status.FINISHED) {
			decodeTask.cancel(false);
		}
	}

	private boolean childrenAllLoaded() {
		if (children == null)
			return false;
		for (PageRenderer child : children) {
			if (child.getBitmap() == null)
				return false;
		}
		return true;
	}

	/**
	 * Creates missing directories and the file, then writes at quality 75; returns false if
	 * creation or writing fails. A path with no parent makes new File(null) throw
	 * NullPointerException.
	 */
	public boolean saveBitmap(String filePath, Bitmap bitmap, Bitmap.CompressFormat format, boolean isDeleteExistFile) {
		File file = new File(filePath);
		File fileDirs = new File(file.getParent());

		if (!fileDirs.exists()) {
			fileDirs.mkdirs();

		}

		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		Bitmap outB = null;
		// JPEG holds no alpha, so the image is drawn over a white-filled copy and transparent
		// areas come out white.
		if (format == Bitmap.CompressFormat.JPEG) {
			outB = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			
			Canvas canvas = new Canvas(outB);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		
		try {
			FileOutputStream fos = new FileOutputStream(file);
			if (outB != null) {
				outB.compress(format, 75, fos);
			} else {
				bitmap.compress(format, 75, fos);
			}
			fos.close();
			if (outB != null) {
				outB.recycle();
				outB = null;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
