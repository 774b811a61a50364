/*
 * Smooths a stream of input points before they reach a Plotter. The six newest points are kept in
 * a list, newest first. Each add recomputes a weighted average in which older points count less,
 * and plots it with the pen down. finish drains the buffer by plotting averages while dropping the
 * oldest point, and lifts the pen on the last one.
 */
package com.almetix.kinggridsign;

import java.util.LinkedList;

public class SpotFilter
{
  private int mBufSize = 6;
  
  private float mPosDecay = 0.9F;
  
  private float mPressureDecay = 0.9F;
  
  private Plotter mPlotter;
  
  private LinkedList<Point> points;
  private int color;
  private int state;
  private int penType;
  
  public SpotFilter(Plotter plotter) {
	    this.points = new LinkedList<>();
	    this.mPlotter = plotter;
	}
  
  /**
   * Position weights start at 1 for the newest point and shrink by mPosDecay per older point. With
   * two points, newest x=10 and older x=0, x = (10·1 + 0·0.9)/1.9 ≈ 5.26. The result takes color,
   * state and pen type from the newest point. Callers must ensure the list is non-empty, because
   * get(0) is read.
   */
  public Point filteredOutput() {
	    float x = 0.0F;
	    float y = 0.0F;
	    long time = 0L;
	    
	    float pressure = 0.0F;
	    float size = 0.0F;
	    
	    float wi = 1.0F;
	    float w = 0.0F;
	    
	    float w_press = 0;  
	    float wi_press=1;
	    for (Point pi : this.points) {
	      x += pi.getX() * wi;
	      y += pi.getY() * wi;
	      time = (long)(time + pi.getTime() * wi);
	      
	      pressure += pi.getPressure() * wi_press;
	      size += pi.getSize() * wi_press;
	      
	      w += wi;
	      wi *= this.mPosDecay;
	      w_press+=wi_press;
	      wi_press *= this.mPressureDecay;
	      // A point whose tool is 2 is still counted, but no older point beyond it is.
	      if(pi.getTool()==2){
	    	  break;
	      }
	    }
	    return new Point(x / w, y / w,size/w_press, pressure/w_press, time,this.points.get(0).getTool(),color,state,penType);
	  }
  
  public void add(Point point)
  {
    addNoCopy(point);
  }
  
  protected void addNoCopy(Point point)
  {
    // Caps the buffer at mBufSize by dropping the oldest point before inserting the newest at the
    // head.
    if (this.points.size() == this.mBufSize) {
      this.points.removeLast();
    }
    
    this.points.add(0, point);
    
    this.color = point.getColor();
    this.state = point.getState();
    this.penType = point.getPenType();
    
    Point tmpPoint = filteredOutput();
    this.mPlotter.plot(tmpPoint, true);
  }
  
  public void finish()
  {
    while (this.points.size() > 0)
    {
      Point tmpPoint = filteredOutput();
      
      // Only the final remaining point is plotted with the pen up, which ends the stroke.
      if (this.points.size() == 1)
      {
        this.mPlotter.plot(tmpPoint, false);
      }
      else
      {
        this.mPlotter.plot(tmpPoint, true);
      }
      this.points.removeLast();
    }
    this.points.clear();
  }
}
