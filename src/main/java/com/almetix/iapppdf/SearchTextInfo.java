/*
 * Holds one text-search hit: its page index plus a rectangle and a center point as float arrays.
 * The arrays are kept and returned by reference, and the fields are public, so callers can change
 * them directly.
 */
package com.almetix.iapppdf;

public class SearchTextInfo{
	
	public int textPageIndex;
	public float[] textRect;
	public float[] textCenterPoint;
	
	public SearchTextInfo(int textPageIndex, float[] textRect, float[] textCenterPoint){
		this.textPageIndex = textPageIndex;
		this.textRect = textRect;
		this.textCenterPoint = textCenterPoint;
	}
	public int getTextPageIndex() {
		return textPageIndex;
	}
	public void setTextPageIndex(int textPageIndex) {
		this.textPageIndex = textPageIndex;
	}
	public float[] getTextRect() {
		return textRect;
	}
	public void setTextRect(float[] textRect) {
		this.textRect = textRect;
	}
	public float[] getTextCenterPoint() {
		return textCenterPoint;
	}
	public void setTextCenterPoint(float[] textCenterPoint) {
		this.textCenterPoint = textCenterPoint;
	}
	

	
}
