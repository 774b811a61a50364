/*
 * Picks layout params of the parent's own class so the parent accepts them as its kind; any other
 * parent gets plain ViewGroup params, with both sizes MATCH_PARENT.
 */
package com.almetix.iapppdf.emdev.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class LayoutUtils {

	/**
	 * Gives child layout params of the parent's kind that fill the parent, and returns the child.
	 */
	public static View fillInParent(View parent, View child) {
		// Checked in this order with instanceof, so a subclass of one of these layouts gets that
		// layout's params.
		if (parent instanceof FrameLayout) {
			child.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else if (parent instanceof LinearLayout) {
			child.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else if (parent instanceof RelativeLayout) {
			child.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Returned so the call can sit inside an expression.
		return child;
	}
}
