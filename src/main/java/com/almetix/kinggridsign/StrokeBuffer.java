/*
 * Smooths a stream of pen points by keeping the last six, newest first, and handing a weighted
 * average of them to a PointSink on every add. flush drains the window oldest-first, emitting an
 * average before each removal, and passes penDown false on the last one.
 */
package com.almetix.kinggridsign;

import java.util.LinkedList;

class StrokeBuffer {
	private int windowSize = 6;
	private float weightDecay = 0.9f;
	private float pressureDecay = 0.9f;
	private int color,state,penType;
	private LinkedList<Point> points;
	private PointSink plotter;

	public StrokeBuffer(PointSink plotter) {
		points = new LinkedList<Point>();
		this.plotter = plotter;
	}

	/**
	 * The newest point weighs 1, the next 0.9, then 0.81, and so on. For x=10 (newest) and x=0,
	 * the result is (10 + 0)/1.9 ≈ 5.26. Pressure and size use pressureDecay, and the tool comes
	 * from the newest point. The window must not be empty.
	 */
	public Point computeSmoothed() {
		float wi = 1;
		float w = 0;
		float wi_press = 1;
		float w_press = 0;
		float x = 0;
		float y = 0;
		float pressure = 0;
		float size = 0;
		double time = 0;
		for (Point pi : points) {
			x += pi.getX() * wi;
			y += pi.getY() * wi;
			time += pi.getTime() * (double) wi;
			pressure += pi.getPressure() * wi_press;
			size += pi.getSize() * wi_press;
			w += wi;
			wi *= weightDecay;
			w_press += wi_press;
			wi_press *= pressureDecay;
			// a point with tool value 2 ends the averaging window
			if (pi.getTool() == 2) {
				break;
			}
		}
		return new Point(x / w, y / w, size / w_press, pressure / w_press, (long) (time / w),points.get(0).getTool(), color,state,penType);
	}

	public void add(Point point) {
		pushPoint(point);
	}

	protected void pushPoint(Point point) {
		// A full window drops its oldest point before the new one goes in at the front.
		if (points.size() == windowSize)
			points.removeLast();
		points.add(0, point);
		color = point.getColor();
		state = point.getState();
		penType = point.getPenType();
		Point tmpPoint = computeSmoothed();
		plotter.plot(tmpPoint, true);
	}
	
	public void flush(){
		while(points.size()>0){
			Point tmpPoint = computeSmoothed();
			if(points.size()==1){
				plotter.plot(tmpPoint, false);
			}else{
				plotter.plot(tmpPoint, true);
			}
			// Removing the oldest point each pass lets the final averages lean more and more on
			// the newest points.
			points.removeLast();
		}
		points.clear();
	}
}
