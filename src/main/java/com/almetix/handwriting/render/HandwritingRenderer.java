/*
 * A single process-wide renderer draws strokes and must be given a listener whose path is set
 * before startStroke. A stroke runs startStroke, then addPoint for each point, then endStroke,
 * then drawPath. The last point and its radius are kept between calls so that each new segment
 * joins the previous circle. drawPath fills the path through the listener in the style's colour,
 * or black when no style is set, and resets the path unless endStroke asked to keep it.
 */
package com.almetix.handwriting.render;

import android.graphics.Color;
import android.graphics.Path;

/**
 * 笔迹渲染：按点的压力把一笔构造成填充轮廓（每点一个圆，相邻点之间一个四边形），写入监听者的path
 */
public class HandwritingRenderer {
	private static HandwritingRenderer instance;
	private PenListener listener;
	private boolean antiAlias;
	private float maxWidth = 10.0f;
	private PenStroke.PenStyle penStyle;
	private float lastX, lastY, lastRadius;
	private boolean keepOutline;

	public static synchronized HandwritingRenderer getInstance() {
		if (instance == null) {
			instance = new HandwritingRenderer();
		}
		return instance;
	}

	public boolean init() {
		return true;
	}

	public void setAntiAlias(boolean antiAlias) {
		this.antiAlias = antiAlias;
	}

	public void setMaxWidth(float maxWidth) {
		this.maxWidth = maxWidth;
	}

	public void setListener(PenListener listener) {
		this.listener = listener;
	}

	public void setPenStyle(PenStroke.PenStyle penStyle) {
		this.penStyle = penStyle;
	}

	private float radius(float pressure) {
		float width = penStyle != null ? penStyle.maxWidth : maxWidth;
		// Pressure above 1 is capped and the width is a diameter, so it is halved. For example,
		// width 10 at pressure 0.6 gives 3, and at pressure 0.05 gives 0.25, which is raised to
		// the 0.5 floor.
		return Math.max(0.5f, width * Math.min(pressure, 1.0f) / 2);
	}

	public void startStroke(float x, float y, float pressure) {
		Path path = listener.path;
		path.reset();
		// Cleared at each new stroke so that only the stroke's own endStroke decides whether the
		// outline survives drawPath.
		keepOutline = false;
		lastX = x;
		lastY = y;
		lastRadius = radius(pressure);
		path.addCircle(x, y, lastRadius, Path.Direction.CCW);
	}

	public void addPoint(float x, float y, float pressure, boolean last) {
		Path path = listener.path;
		float r = radius(pressure);
		float dx = x - lastX;
		float dy = y - lastY;
		float len = (float) Math.sqrt(dx * dx + dy * dy);
		// A repeated point adds no shape and avoids dividing by zero, but it still updates the
		// last radius.
		if (len > 0) {
			// Unit normal to the segment; the quad's corners sit at each end's radius along it.
			// For example, (0,0) to (4,0) gives normal (0,1).
			float nx = -dy / len;
			float ny = dx / len;
			path.moveTo(lastX + nx * lastRadius, lastY + ny * lastRadius);
			path.lineTo(x + nx * r, y + ny * r);
			path.lineTo(x - nx * r, y - ny * r);
			path.lineTo(lastX - nx * lastRadius, lastY - ny * lastRadius);
			path.close();
			path.addCircle(x, y, r, Path.Direction.CCW);
		}
		lastX = x;
		lastY = y;
		lastRadius = r;
	}

	public void endStroke(float x, float y, float pressure, boolean keepOutlineInPath) {
		addPoint(x, y, pressure, true);
		keepOutline = keepOutlineInPath;
	}

	public void drawPath() {
		if (listener.paint != null) {
			listener.paint.setAntiAlias(antiAlias);
		}
		listener.onFillPath(penStyle != null ? penStyle.color : Color.BLACK);
		if (!keepOutline) {
			listener.path.reset();
		}
	}
}
