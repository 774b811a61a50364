/*
 * Hands out the same two listener objects on every call, so setters applied to a returned listener
 * affect every caller of that type. Each listener draws only when both its canvas and paint are
 * set.
 */
package com.almetix.handwriting.render;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * 每种类型一个监听者：DRAW把轮廓画到画布，ERASER以CLEAR模式擦除（轮廓留在path中供命中检测）
 */
public class PenListenerFactory {
	public enum ListenerType {
		DRAW, ERASER
	}

	private static PenListenerFactory instance;
	private final PenListener drawListener = new PenListener() {
		@Override
		void onFillPath(int color) {
			if (canvas != null && paint != null) {
				paint.setColor(color);
				canvas.drawPath(path, paint);
			}
		}
	};
	private final PenListener eraserListener = new PenListener() {
		@Override
		void onFillPath(int color) {
			if (canvas != null && paint != null) {
				// Copies the paint so that the CLEAR mode never lands on the caller's paint; the
				// colour argument is not used here.
				Paint clearPaint = new Paint(paint);
				clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawPath(path, clearPaint);
			}
		}
	};

	public static synchronized PenListenerFactory getInstance() {
		if (instance == null) {
			instance = new PenListenerFactory();
		}
		return instance;
	}

	public PenListener createListener(ListenerType type) {
		// Any type other than ERASER, null included, yields the draw listener.
		return type == ListenerType.ERASER ? eraserListener : drawListener;
	}
}
