package com.almetix.ireader.core;

import java.nio.ByteBuffer;

/**
 * Holds a native pixmap handle; release it either through destroy or through freePixmap with the
 * owning document handle.
 */
public class KgOfdPixmap {
    // native pixmap handle
    private long pixHandle;

    protected native void finalize(long handle);

    /**
     * Zeroes the handle afterwards so later getters do not use the released native pixmap.
     */
    public void destroy() {
        finalize(this.pixHandle);
        pixHandle = 0;
    }
    /**
     * constructor for pixmaphandle address input
     * @param pixmapHandle
     */
    public KgOfdPixmap(long pixmapHandle) {
        this.pixHandle = pixmapHandle;
    }

    /** 
     * Gets pixmap width. 
     * @return pixmap width  
     */
    public long getPixWidth() {
        return this.getWidth(this.pixHandle);
    }
    
    /** 
     * Gets pixmap height. 
     * @return pixmap height  
     */
    public long getPixHeight() {
        return this.getHeight(this.pixHandle);
    }
    
    /** 
     * Gets pixmap depth. 
     * @return pixmap depth  
     */
    public long getPixDepth() {
        return this.getDepth(this.pixHandle);
    }
    
    /** 
     * Get pixmap ByteData
     * @return pixmap ByteData  
     */
    public ByteBuffer getPixByteData() {
        return this.getSamples(this.pixHandle);
    }

    /**
     * Get pixmap pixels
     * @return pixmap pixels
     */
    public int[] getPixPixels() {
        return this.getPixels(this.pixHandle);
    }

    /**
     * Free pixmap
     * @param docHandle document handle
     */
    public void freePixmap(long docHandle) {
        long freeResult = this.free(docHandle, this.pixHandle);
        System.out.println("====pixmap free result: " + freeResult);
    }

    public long getPointer() {
        return this.pixHandle;
    }
    
    public native long getWidth(long pixmaphandle);
    public native long getHeight(long pixmaphandle);
    public native long getDepth(long pixmaphandle);
    public native ByteBuffer getSamples(long pixmaphandle);
    public native int[] getPixels(long pixmaphandle);
    public native long free(long docHandle, long pixmaphandle);
}
