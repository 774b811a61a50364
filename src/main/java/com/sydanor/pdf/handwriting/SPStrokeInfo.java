/*
 * Pairs a recorded stroke with a page index in a mutable holder with no checks. The stroke is
 * stored by reference, so later changes to its points show through here.
 */
package com.sydanor.pdf.handwriting;

public class SPStrokeInfo {
    private int pageIndex;
    private SPStrokeTimedPoint stroke;

    public SPStrokeInfo(int pageIndex, SPStrokeTimedPoint stroke) {
        this.pageIndex = pageIndex;
        this.stroke = stroke;
    }
    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public SPStrokeTimedPoint getStroke() {
        return stroke;
    }

    public void setStroke(SPStrokeTimedPoint stroke) {
        this.stroke = stroke;
    }
}
