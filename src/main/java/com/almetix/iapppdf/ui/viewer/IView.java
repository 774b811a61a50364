package com.almetix.iapppdf.ui.viewer;

import android.view.View;

/**
 * The view that shows the document's pages.
 */
public interface IView {

	/**
	 * May be null when there is no view yet, as ViewStub returns.
	 */
	View getView();

	int getWidth();

	int getHeight();

	int getScrollX();

	int getScrollY();

	void onDestroy();
}
