/*
 * A no-argument callback for when page loading has finished.
 */
package com.sydanor.pdf.viewer;

public interface OnPageLoadFinishListener {
	public void onPageLoadFinish();
}
