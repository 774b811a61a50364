/*
 * Holds the canvas, path and paint a renderer draws with, and subclasses decide in onFillPath how
 * the path is filled in the given colour. The path must be set before a stroke starts.
 */
package com.almetix.handwriting.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * HandwritingRenderer把笔迹轮廓写入path，绘制时交给监听者
 */
public abstract class PenListener {
	protected Canvas canvas;
	protected Path path;
	protected Paint paint;

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	abstract void onFillPath(int color);
}
