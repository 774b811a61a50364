/*
 * Plain data holder whose public fields native code fills in SPField.getFieldInfo() with a field
 * widget's layout values.
 */
package com.sydanor.pdf.core;

public final class SPFieldInfo {
	
    public int mRotate;
    public int mMaxlen;

	public float mBorder;
	public float mFontsize;
	public float mOrignFontSize;

    public float mAscent;
    public float mDescent;
    public int mHalign;
    public int mValign;
	public float mGlyphHeight;
	public float mStartPos;
	public float mLineHeight;
}
