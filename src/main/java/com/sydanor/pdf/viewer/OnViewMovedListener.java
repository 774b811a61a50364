/*
 * Callbacks reporting a view's new position and its zoom against the initial zoom.
 */
package com.sydanor.pdf.viewer;

public interface OnViewMovedListener {
	public void onViewMoved(int x, int y);
	public void onViewZoomChanged(float currentZoom, float initZoom);
}
