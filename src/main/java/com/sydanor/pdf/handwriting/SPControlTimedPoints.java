/*
 * Holds two mutable timed points that calculateCurveControlPoints overwrites.
 */
package com.sydanor.pdf.handwriting;

public class SPControlTimedPoints {
    public SPTimedPoint c1, c2;
    
    public SPControlTimedPoints(SPTimedPoint c1, SPTimedPoint c2) {
        this.c1 = c1;
        this.c2 = c2;
    }
}
