package com.talbevel.mtoken.k5.util;

import android.util.Log;

/**
 * The K5 SDK's log calls, over android.util.Log.
 */
public class LogUtil {
	/**
	 * Plain pass-through: tag and message reach android.util.Log unchanged.
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
