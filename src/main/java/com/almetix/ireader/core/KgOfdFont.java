/*
 * Wraps a native font handle given at construction, and each getter passes that handle to the
 * matching native call and returns the result unchanged, with no zero-handle check.
 */
package com.almetix.ireader.core;

public class KgOfdFont {
    private long mNativeFont;

    public KgOfdFont(long fontHandle) {
        this.mNativeFont = fontHandle;
    }
    
    public String getFontName() {
        return getName(this.mNativeFont);
    }
    
    public String getFontType() {
        return getType(this.mNativeFont);
    }
    
    public String getFontCharset() {
        return getCharset(this.mNativeFont);
    }
    
    public int fontIsMissing() {
        return isMissing(this.mNativeFont);
    }
    
    public native String getName(long fontHandle);
    public native String getType(long fontHandle);
    public native String getCharset(long fontHandle);
    public native int isMissing(long fontHandle);
}
