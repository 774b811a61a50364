package com.almetix.iapppdf.core.models;

/**
 * The view's zoom, 1 (page fitted to the view) to MAX_ZOOM. Each change goes to the listener at
 * once; commit tells it the change is over.
 */
public class ZoomModel {

	public static final float MAX_ZOOM = 8.0f;

	private final ZoomListener listener;
	private float zoom = 1.0f;

	public interface ZoomListener {
		void zoomChanged(float oldZoom, float newZoom);

		void zoomCommitted(float zoom);
	}

	public ZoomModel(ZoomListener listener) {
		this.listener = listener;
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		// setZoom(10) becomes 8 and setZoom(0.5) becomes 1. The listener hears only real changes.
		float newZoom = Math.max(1.0f, Math.min(MAX_ZOOM, zoom));
		if (newZoom != this.zoom) {
			float oldZoom = this.zoom;
			// Stored before the listener runs, so getZoom there returns the new zoom.
			this.zoom = newZoom;
			listener.zoomChanged(oldZoom, newZoom);
		}
	}

	public void commit() {
		listener.zoomCommitted(zoom);
	}
}
