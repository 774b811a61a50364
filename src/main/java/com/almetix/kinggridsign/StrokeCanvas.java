/*
 * Declares the drawing operations a stroke renderer uses in surface coordinates, plus drawTo,
 * which copies the surface onto a canvas offset by left and top.
 */
package com.almetix.kinggridsign;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

interface StrokeCanvas {
	void drawRect(float left, float top, float right, float bottom, Paint paint);

	void drawCircle(float x, float y, float radius, Paint paint);

	void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint);
	
	void drawTo(Canvas drawCanvas, float left, float top);
}
