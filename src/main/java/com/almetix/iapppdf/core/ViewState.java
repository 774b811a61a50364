package com.almetix.iapppdf.core;

/**
 * The view's zoom when a page is rendered.
 */
public class ViewState {

	public final float zoom;

	private ViewState(float zoom) {
		this.zoom = zoom;
	}

	/**
	 * The zoom is taken now. Later changes don't reach this state.
	 */
	public static ViewState get(AbstractViewController ctrl) {
		return new ViewState(ctrl.base.getZoomModel().getZoom());
	}
}
