// Stand-in for the Eben e-ink tablet's system pen settings: a black pen 4 px wide.
package com.ebensz.util;

import android.graphics.Color;

public class PenUtils {

	public static int getCurrentPenColor(String packageName) {
		return Color.BLACK;
	}

	public static float getCurrentPenWidth(String packageName) {
		return 4.0f;
	}
}
