/*
 * Holds one sample of a stroke. The nine-argument constructor records pen input. The five-argument
 * one sets only position, colour, state and radius and leaves the rest at zero. The copy
 * constructor duplicates every field. Only position, state and radius can change after creation.
 */
package com.almetix.kinggridsign;

/**
 * One ink sample: position, size, pressure, time, tool type, colour, action state, pen type and
 * the drawn radius. Equality is object identity: the view keys sets and maps by Point.
 */
public class Point {
	private float x;
	private float y;
	private float size;
	private float pressure;
	private long time;
	private int tool;
	private int color;
	private int state;
	private int penType;
	/**
	 * The nine-argument constructor does not set this, so it stays 0 until setRadius, the copy
	 * constructor or the five-argument constructor gives it a value.
	 */
	private float radius;

	public Point(float x, float y, float size, float pressure, long time, int tool, int color, int state, int penType) {
		this.x = x;
		this.y = y;
		this.size = size;
		this.pressure = pressure;
		this.time = time;
		this.tool = tool;
		this.color = color;
		this.state = state;
		this.penType = penType;
	}

	public Point(float x, float y, int color, int state, float radius) {
		this.x = x;
		this.y = y;
		this.color = color;
		this.state = state;
		this.radius = radius;
	}

	public Point(Point p) {
		this(p.x, p.y, p.size, p.pressure, p.time, p.tool, p.color, p.state, p.penType);
		// The delegated constructor leaves radius at 0, so it is copied here; without this line
		// copies would lose their radius.
		this.radius = p.radius;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getSize() {
		return size;
	}

	public float getPressure() {
		return pressure;
	}

	public long getTime() {
		return time;
	}

	public int getTool() {
		return tool;
	}

	public int getColor() {
		return color;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getPenType() {
		return penType;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}
}
