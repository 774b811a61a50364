package com.almetix.iapppdf.droids.mupdf.codec;

import android.graphics.RectF;

import com.almetix.iapppdf.common.bitmaps.ByteBufferBitmap;
import com.almetix.iapppdf.core.ViewState;
import com.almetix.iapppdf.core.codec.CodecPage;
import com.almetix.iapppdf.core.codec.CodecPageInfo;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * A page the engine has opened; its size is the page as shown, in points.
 */
public class MuPdfPage implements CodecPage
{
	private final long pageHandle;
	private final CodecPageInfo info = new CodecPageInfo();

	private MuPdfPage(long docHandle, long pageHandle, int pageno)
	{
		this.pageHandle = pageHandle;
		// The size is read once, when the page is created.
		MuPdfDocument.getPageInfo(docHandle, pageno, info);
	}

	/**
	 * pageno counts from 1.
	 */
	static MuPdfPage createPage(long docHandle, int pageno)
	{
		// pageno goes to both openPage and getPageInfo, so both take the same 1-based number.
		return new MuPdfPage(docHandle, MuPdfDocument.openPage(docHandle, pageno), pageno);
	}

	public long getPageHandle()
	{
		return pageHandle;
	}

	public int getWidth()
	{
		return info.width;
	}

	public int getHeight()
	{
		return info.height;
	}

	/**
	 * Asked of the engine on each call, not taken from info.
	 */
	public int getRatote()
	{
		return MuPdfDocument.getPageRotate(pageHandle);
	}

	/**
	 * The rects of each place the text is found, in page points from the top left of the page as
	 * shown.
	 */
	public List<RectF> searchText(String text)
	{
		// To draw them, scale by the drawn width over the page width, as the viewer does.
		return search(pageHandle, text);
	}

	@Override
	public ByteBufferBitmap renderBitmap(ViewState viewState, int width, int height, RectF pageSliceBounds)
	{
		ByteBufferBitmap bitmap = new ByteBufferBitmap(width, height);
		// The engine writes straight into bitmap.pixels, which must hold width * height ARGB ints.
		// For example, 100 x 50 needs 20000 bytes.
		renderPage(pageHandle, width, height, new float[] { pageSliceBounds.left, pageSliceBounds.top, pageSliceBounds.right, pageSliceBounds.bottom }, bitmap.pixels);
		return bitmap;
	}

	/**
	 * slice is {left, top, right, bottom} as fractions of the page; pixels takes width * height
	 * ARGB ints.
	 */
	private static native void renderPage(long pageHandle, int width, int height, float[] slice, ByteBuffer pixels);

	private static native List<RectF> search(long pageHandle, String text);
}
