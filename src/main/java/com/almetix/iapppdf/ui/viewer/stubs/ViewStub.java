/*
 * Answers the view calls with nothing: every size and scroll position reads 0, getView returns
 * null and onDestroy does nothing.
 */
package com.almetix.iapppdf.ui.viewer.stubs;

import android.view.View;

import com.almetix.iapppdf.ui.viewer.IView;

/**
 * No view yet: nothing is shown and nothing is scrolled.
 */
public class ViewStub implements IView {

	/**
	 * One shared instance; it holds no state, so every caller can reuse it.
	 */
	public static final IView STUB = new ViewStub();

	@Override
	public View getView() {
		return null;
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public int getScrollX() {
		return 0;
	}

	@Override
	public int getScrollY() {
		return 0;
	}

	@Override
	public void onDestroy() {
	}
}
