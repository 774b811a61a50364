/*
 * Holds the current zoom, starting at 1, and passes changes and commits to listeners in the order
 * they were added.
 */
package com.sydanor.pdf.viewer.zoom;

import java.util.ArrayList;
import java.util.List;

/**
 * 缩放级别的模型，变化时通知监听者
 */
public class SPZoomModel {
	private float zoom = 1.0f;
	private final List<SPZoomListener> listeners = new ArrayList<SPZoomListener>();

	public void addEventListener(SPZoomListener listener) {
		listeners.add(listener);
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		// Setting an equal value notifies nobody.
		if (this.zoom == zoom) {
			return;
		}
		float oldZoom = this.zoom;
		this.zoom = zoom;
		for (SPZoomListener listener : listeners) {
			listener.zoomChanged(zoom, oldZoom);
		}
	}

	public void commit() {
		for (SPZoomListener listener : listeners) {
			// Commit notifies even when the zoom did not change.
			listener.commitZoom();
		}
	}
}
