/*
 * Draws a red, 2-pixel outlined rectangle whose edges are clamped to a screen size given at
 * construction. reDrawRect replaces the stored rectangle, and onDraw clamps a fresh copy each time
 * it draws, so the stored coordinates themselves are never clamped.
 */
package com.almetix.iapppdf.ui.viewer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

public class MyRectView extends View {

	private Paint paint = null;
	private RectF rect = null;
	float left = 0, top = 0, right = 0, bottom = 0;
	/**
	 * Upper limits that checkRectF applies to the right and bottom edges.
	 */
	private final int screenWidth, screenHeight;

	public MyRectView(Context context, float left, float top, float right,
			float bottom, boolean isStroke, int screenWidth, int screenHeight) {
		super(context);
		paint = new Paint();
		paint.setAntiAlias(true);// 消除锯齿
		paint.setColor(Color.RED);// 绘制红色
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2.0f);
		rect = new RectF(left, top, right, bottom);
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		Log.d("Kevin", "MyRectView:" + left+","+top+","+right+","+bottom+","+screenWidth+","+screenHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Clamping is done at draw time, so a rectangle set through reDrawRect is limited to the
		// screen bounds held by this view.
		RectF rectnewF = checkRectF(rect.left, rect.top, rect.right, rect.bottom);
		RectF rectf = new RectF(rectnewF.left, rectnewF.top, rectnewF.right, rectnewF.bottom);
		canvas.drawRect(rectf, paint);// 绘制矩形
		Log.d("Kevin", "onDraw:" + rectf.toString());
		super.onDraw(canvas);
	}

	/**
	 * 重绘矩形框
	 */
	public void reDrawRect(float left, float top, float right, float bottom) {
		// Only stores the rectangle; it is shown, clamped by onDraw, when the view is next drawn.
		rect = new RectF(left, top, right, bottom);
		rect.left = left;
		rect.top = top;
		rect.right = right;
		rect.bottom = bottom;
	}
	
	/**
	 * Raises left and top to at least 0 and lowers right and bottom to at most the screen size.
	 * For example, (-10, 5, 1100, 700) on a 1080 by 1920 screen becomes (0, 5, 1080, 700). Edges
	 * are not reordered.
	 */
	private RectF checkRectF(float left, float top, float right, float bottom) {
		if (left < 0) {
			left = 0;
		}
		if (top < 0) {
			top = 0;
		}
		if (right > screenWidth) {
			right = screenWidth;
		}
		if (bottom > screenHeight) {
			bottom = screenHeight;
		}
		return new RectF(left, top, right, bottom);
	}
	
}
