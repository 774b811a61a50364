/*
 * Records one stylus or touch sample: position, pressure, action and tool codes, and a millisecond
 * timestamp, plus text forms of pressure and position with one decimal digit. Constructors and
 * update overloads each take one of three shapes: current clock, caller-supplied time, or extra
 * converted coordinates. Only the converted variants set cvtX and cvtY and build scoor from them;
 * the other updates leave those fields unchanged. Distance and velocity always use raw x and y.
 */
package com.sydanor.pdf.handwriting;

public class SPTimedPoint {
	public float x;
	public float y;
	public float cvtX; 
	public float cvtY; 
	public float p;
	public String sp;
	public int a;
	public int tool;
	public long timestamp;
	/**
	 * Indexed by precision, so fastFormat accepts precision 0 through 6 and throws
	 * ArrayIndexOutOfBoundsException beyond that.
	 */
	public static final int POW10[] = {1, 10, 100, 1000, 10000, 100000, 1000000};
    public static final int precision = 1;    
	public String scoor;
	
	public SPTimedPoint(float x, float y, float pressure, int action, int tool) {
        this.x = x;
        this.y = y;
        this.p = pressure;
        this.a = action;
        this.tool = tool;
        this.timestamp = System.currentTimeMillis();
        this.sp = fastFormat(pressure, precision);       
        this.scoor = fastFormat(x, precision) + " " + fastFormat(y, precision);
    }
	
	public SPTimedPoint(float x, float y, float pressure, long time, int action, int tool) {
        this.x = x;
        this.y = y;
        this.p = pressure;
        this.a = action;
        this.tool = tool;
        this.timestamp = time;
        this.sp = fastFormat(pressure, precision);
        this.scoor = fastFormat(x, precision) + " " + fastFormat(y, precision);
    }
	
	public SPTimedPoint(float x, float y, float pressure, float cvtx, float cvty, int action, int tool) {
        this.x = x;
        this.y = y;
        this.p = pressure;
        this.cvtX = cvtx; 
        this.cvtY = cvty; 
        this.a = action;
        this.tool = tool;
        this.timestamp = System.currentTimeMillis();
        this.sp = fastFormat(pressure, precision);
        this.scoor = fastFormat(cvtx, precision) + " " + fastFormat(cvty, precision);
    }
	
	public void update(float x, float y, float pressure, int action, int tool) {
        this.x = x;
        this.y = y;
        this.p = pressure;
        this.a = action;
        this.tool = tool;
        this.timestamp = System.currentTimeMillis();
        this.sp = fastFormat(pressure, precision);
        this.scoor = fastFormat(x, precision) + " " + fastFormat(y, precision);
    }
	
	public void update(float x, float y, float pressure, long time, int action, int tool) {
        this.x = x;
        this.y = y;
        this.p = pressure;
        this.a = action;
        this.tool = tool;
        this.timestamp = time;
        this.sp = fastFormat(pressure, precision);
        this.scoor = fastFormat(x, precision) + " " + fastFormat(y, precision);
    }
	
	public void update(float x, float y, float pressure, float cvtx, float cvty, int action, int tool) {
        this.x = x;
        this.y = y;
        this.p = pressure;
        this.cvtX = cvtx;
        this.cvtY = cvty;
        this.a = action;
        this.tool = tool;
        this.timestamp = System.currentTimeMillis();
        this.sp = fastFormat(pressure, precision);
        this.scoor = fastFormat(cvtx, precision) + " " + fastFormat(cvty, precision);
    }
	
	/**
	 * Raw coordinate distance per millisecond; equal timestamps make the divisor zero, giving
	 * Infinity, or NaN when the points also coincide.
	 */
	public float velocityFrom(SPTimedPoint start) {
        return this.distanceTo(start) / (this.timestamp - start.timestamp);
    }
	
	public float distanceTo(SPTimedPoint point) {
        return (float)Math.sqrt(Math.pow(point.x - this.x, 2) + Math.pow(point.y - this.y, 2));
    }
	
	/**
	 * high speed string formatation method, easy to customize and you can reduce unnecessary accurate
	 * 
	 * @param val from high accurate
	 * 
	 * @param precision point position
	 * 
	 * @return high speed string
	 */
	public static String fastFormat(double val, int precision) {
        // Rounds the magnitude half up, then prints integer part, dot and zero-padded fraction:
        // -3.26 at precision 1 gives sign "-", 3.26*10+0.5 = 33.1 truncated to 33, then "3" "."
        // "3", so "-3.3".
        StringBuilder sb = new StringBuilder();
        if (val < 0) {
            sb.append('-');
            val = -val;
        }
        int exp = POW10[precision];
        long lval = (long)(val * exp + 0.5);
        sb.append(lval / exp).append('.');
        // Leading zeros keep small fractions in place: at precision 3, 1.005 gives fval 5, padded
        // twice to "005". Precision 0 gives exp 1 and fval 0, so output still ends in ".0".
        long fval = lval % exp;
        for (int digit = precision - 1; digit > 0 && fval < POW10[digit]; --digit)
            sb.append('0');
        sb.append(fval);
        return sb.toString();
    }	
};
