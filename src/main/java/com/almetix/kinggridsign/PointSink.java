/*
 * Receives smoothed stroke points; StrokeBuffer passes penDown false only for a stroke's final
 * point.
 */
package com.almetix.kinggridsign;

interface PointSink {
	public void plot(Point p, boolean penDown);
}
