/*
 * A plain mutable stroke point whose position, pressure and action code are all floats given to
 * the constructor.
 */
package com.almetix.handwriting.render;

/**
 * 笔迹点，action：0 按下，2 移动，1 抬起
 */
public class PenPoint {
	public float x;
	public float y;
	public float pressure;
	public float action;

	public PenPoint(float x, float y, float pressure, float action) {
		this.x = x;
		this.y = y;
		this.pressure = pressure;
		this.action = action;
	}
}
