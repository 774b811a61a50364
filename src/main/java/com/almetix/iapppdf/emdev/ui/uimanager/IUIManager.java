/*
 * The shared instance reads AppSettings.current() on every call, so a changed showTitle takes
 * effect at the activity's next onResume.
 */
package com.almetix.iapppdf.emdev.ui.uimanager;

import android.app.ActionBar;
import android.app.Activity;

import com.almetix.iapppdf.common.settings.AppSettings;

/**
 * Shows or hides an activity's title bar as AppSettings.showTitle says.
 */
public interface IUIManager {

	IUIManager instance = new IUIManager() {

		@Override
		public void onResume(Activity activity) {
			ActionBar bar = activity.getActionBar();
			// An activity without an action bar is left as it is.
			if (bar != null) {
				if (AppSettings.current().showTitle) {
					bar.show();
				} else {
					bar.hide();
				}
			}
		}

		@Override
		public void onPause(Activity activity) {
		}

		@Override
		public boolean isTitleVisible(Activity activity) {
			// Reports the setting, not the bar's state, so this is true even for an activity with
			// no action bar.
			return AppSettings.current().showTitle;
		}
	};

	void onResume(Activity activity);

	void onPause(Activity activity);

	boolean isTitleVisible(Activity activity);
}
