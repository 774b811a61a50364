/*
 * Callback pair for confirming or cancelling a located point, in both drawn-page and document
 * coordinates.
 */
package com.almetix.iapppdf.listener;

public interface OnClickLocateViewOkBtnListener {
	public void clickOkBtn(int pageIndex, float drawPageX, float drawPageY,float docPageX, float docPageY);
	public void clickCancelBtn(int pageIndex, float drawPageX, float drawPageY,float docPageX, float docPageY);
}
