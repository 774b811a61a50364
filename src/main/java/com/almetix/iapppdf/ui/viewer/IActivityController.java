package com.almetix.iapppdf.ui.viewer;

import android.app.Activity;

import com.almetix.iapppdf.common.settings.books.BookSettings;
import com.almetix.iapppdf.core.models.ZoomModel;

/**
 * How views and models reach the activity, its book settings and its zoom.
 */
public interface IActivityController {

	Activity getActivity();

	BookSettings getBookSettings();

	ZoomModel getZoomModel();

	/** The activity has been created: open its document. */
	void afterPostCreate();
}
