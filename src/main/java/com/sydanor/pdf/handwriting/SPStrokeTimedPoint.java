/*
 * Holds one stroke as an ordered list of timed points, plus a colour and a pen-type value.
 * SPHandwritingView appends points as it draws and replays them in order on redraw. getTimedPoints
 * returns the live list, so callers can change it.
 */
package com.sydanor.pdf.handwriting;

import java.util.LinkedList;

public class SPStrokeTimedPoint {
    private LinkedList<SPTimedPoint> timedPoints = new LinkedList<SPTimedPoint>();
    private int strokeColor;
    private int penType;

    public LinkedList<SPTimedPoint> getTimedPoints() {
        return timedPoints;
    }

    public boolean add(SPTimedPoint timedPoint) {
        return timedPoints.add(timedPoint);
    }
    
    public void clear() {
        timedPoints.clear();
    }
    
    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }
    public int getStrokeColor() {
        return strokeColor;
    }
    public void setPenType(int type) {
        this.penType = type;
    }
    public int getPenType() {
        return penType;
    }
}
