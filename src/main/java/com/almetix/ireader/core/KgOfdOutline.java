/*
 * Walks a native outline tree in which each node keeps its own handle plus the document handle.
 * getNext moves to a sibling and getChild to the first child, each returning null when the native
 * call gives 0, and the accessors return null or 0 for a zero handle.
 */
package com.almetix.ireader.core;

public class KgOfdOutline {
    private long mOutlineHandle;
    private long mDocHandle;

    public KgOfdOutline(long outlineHandle, long docHandle) {
        this.mOutlineHandle = outlineHandle;
        this.mDocHandle = docHandle;
    }

    public KgOfdOutline getNext() {
        if (this.mOutlineHandle != 0) {
            long nextHandle = next(this.mOutlineHandle);
            if (nextHandle != 0) {
                return new KgOfdOutline(nextHandle, this.mDocHandle);
            }
        }
        return null;
    }

    public KgOfdOutline getChild() {
        if (this.mOutlineHandle != 0) {
            long downHandle = down(this.mOutlineHandle);
            if (downHandle != 0) {
                return new KgOfdOutline(downHandle, this.mDocHandle);
            }
        }
        return null;
    }

    public String getOutlineTitle() {
        if (this.mOutlineHandle != 0) {
            return getTitle(this.mOutlineHandle);
        }
        return null;
    }

    /**
     * Native page numbers start at 1, so a native 3 becomes index 2; a zero handle also yields 0,
     * the same as the first page.
     */
    public int getPageIndex() {
        if (this.mOutlineHandle != 0) {
            return (int)getPageno(this.mOutlineHandle) - 1;
        }
        return 0;
    }

    public int[] getPosition() {
        if (this.mOutlineHandle != 0) {
            // Only getPos needs the document handle, which is why every node built by getNext or
            // getChild carries it along.
            return getPos(this.mDocHandle, this.mOutlineHandle);
        }
        return null;
    }

    public native long next(long outline);
    public native long down(long outline);
    public native String getTitle(long outline);
    public native long getPageno(long outline);
    public native int[] getPos(long doc, long outline);
}
