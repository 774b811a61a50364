/*
 * Shows short toasts through two cached Toast objects: a plain one, and one placed by gravity and
 * offset. Each show method first cancels the other cached toast so the two do not stack. A toast
 * is built from the given context on first use and reused after that. Both methods share
 * lastMessage and the two timestamps.
 */
package com.almetix.iapppdf.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	private static Toast plainToast = null;
	private static Toast gravityToast = null;
	private static long previousTime = 0;
	private static long currentTime = 0;
	/**
	 * Set only when the text changes on a reused toast. A toast's first message is never stored
	 * here, so the next call with that same text still goes through setText.
	 */
	private static String lastMessage;

	public static void showToast(Context context, String info) {

		cancelToast2();
		if (null == plainToast) {
			plainToast = Toast.makeText(context, info, Toast.LENGTH_SHORT);
			plainToast.show();
			previousTime = System.currentTimeMillis();
		} else {
			currentTime = System.currentTimeMillis();
			// 比较前后两个字符串和两次点击的间隔
			if (info.equals(lastMessage)) {
				if (currentTime - previousTime > 0) {
					plainToast.show();
				}
			} else {
				lastMessage = info;
				plainToast.setText(info);
				plainToast.show();
			}
		}
		previousTime = currentTime;
	}

	public static void cancelToast() {
		if (null != plainToast) {
			plainToast.cancel();
		}
	}

	public static void cancelToast2() {
		if (null != gravityToast) {
			gravityToast.cancel();
		}
	}
	
	public static void showToastByGravity(Context context, String info, int gravity, int x, int y){
		cancelToast();
		if (null == gravityToast) {
			gravityToast = Toast.makeText(context, info, Toast.LENGTH_SHORT);
			gravityToast.setGravity(gravity, x, y);
			gravityToast.show();
			previousTime = System.currentTimeMillis();
		} else {
			currentTime = System.currentTimeMillis();
			// 比较前后两个字符串和两次点击的间隔
			if (info.equals(lastMessage)) {
				// The repeat path still re-applies gravity, so a repeated message shown with a new
				// x and y moves to that spot.
				if (currentTime - previousTime > 0) {
					gravityToast.setText(info);
					gravityToast.setGravity(gravity, x, y);
					gravityToast.show();
				}
			} else {
				lastMessage = info;
				gravityToast.setText(info);
				gravityToast.setGravity(gravity, x, y);
				gravityToast.show();
			}
		}
		previousTime = currentTime;
	}

}
