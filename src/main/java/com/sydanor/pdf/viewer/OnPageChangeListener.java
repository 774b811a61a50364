package com.sydanor.pdf.viewer;

/**
 * 
 * Listener notified when the displayed page changes.
 *
 */
public interface OnPageChangeListener {
	/**
	 * Callback when page changed. 
	 * @param page The current page.
	 */
	public void onPageChange(String page);
}
