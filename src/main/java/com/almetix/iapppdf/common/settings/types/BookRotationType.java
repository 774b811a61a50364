/*
 * Rotation choices for a document; each carries the ActivityInfo screen orientation that
 * SettingsManager.setBookRotation requests from the activity.
 */
package com.almetix.iapppdf.common.settings.types;

import android.content.pm.ActivityInfo;

public enum BookRotationType {
	UNSPECIFIED(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED), LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE), PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	/** The activity orientation it asks for. */
	public final int orientation;

	BookRotationType(int orientation) {
		this.orientation = orientation;
	}
}
