/*
 * Callbacks from SPZoomModel: each zoom change with both values, then the commit.
 */
package com.sydanor.pdf.viewer.zoom;

/**
 * 缩放变化的监听
 */
public interface SPZoomListener {
	void zoomChanged(float newZoom, float oldZoom);

	void commitZoom();
}
