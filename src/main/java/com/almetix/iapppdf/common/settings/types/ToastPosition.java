/*
 * Where a toast appears: each value carries a Gravity, and Invisible carries 0, with no gravity
 * bits set.
 */
package com.almetix.iapppdf.common.settings.types;

import android.view.Gravity;

public enum ToastPosition {
	Invisible(0), LeftBottom(Gravity.LEFT | Gravity.BOTTOM), RightBottom(Gravity.RIGHT | Gravity.BOTTOM);

	/** The toast's gravity. */
	public final int position;

	ToastPosition(int position) {
		this.position = position;
	}
}
