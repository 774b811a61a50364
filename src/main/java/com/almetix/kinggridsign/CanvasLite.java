/*
 * Drawing surface for rectangles, circles and bitmaps whose accumulated content can later be
 * painted onto an Android Canvas.
 */
package com.almetix.kinggridsign;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 绘制接口
 */
public interface CanvasLite {

	void drawRect(float left, float top, float right, float bottom, Paint mPaint);
	void drawCircle(float cx,float cy,float radius,Paint mPaint);
	void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint);
	
	/**
	 * Paints what was drawn onto the given canvas, shifted by the offsets.
	 */
	void drawTo(Canvas canvas, float offsetX, float offsetY);
	
}
