/*
 * Keeps one stroke's points in insertion order together with one style object that the setters
 * change in place. A PenStyle taken from getPenStyle and handed to HandwritingRenderer.setPenStyle
 * therefore sees later colour or width changes. getPoints returns the live list.
 */
package com.almetix.handwriting.render;

import android.graphics.Color;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * 一笔笔迹：点、颜色、笔型、宽度、绘制时的缩放和范围
 */
public class PenStroke {
	/**
	 * 笔型、颜色和最大宽度，交给HandwritingRenderer.setPenStyle
	 */
	public static class PenStyle {
		public int penType;
		public int color = Color.BLACK;
		public float maxWidth = 10.0f;
	}

	private final PenStyle penStyle = new PenStyle();
	private final List<PenPoint> points = new ArrayList<PenPoint>();
	private final RectF bounds = new RectF();
	private float zoom = 1.0f;

	public void setPenType(int penType) {
		penStyle.penType = penType;
	}

	public void setColor(int color) {
		penStyle.color = color;
	}

	public int getColor() {
		return penStyle.color;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public float getZoom() {
		return zoom;
	}

	public void setMaxWidth(float maxWidth) {
		penStyle.maxWidth = maxWidth;
	}

	public void addPoint(PenPoint point) {
		points.add(point);
	}

	public Iterable<PenPoint> getPoints() {
		return points;
	}

	public void setBounds(RectF rect) {
		// Copies the rect's values, so later changes to the argument do not move the bounds.
		bounds.set(rect);
	}

	public RectF getBounds() {
		// Returns the stored rect itself, so changing it changes the stroke's bounds.
		return bounds;
	}

	public PenStyle getPenStyle() {
		return penStyle;
	}
}
