/*
 * Callback that receives the touched form field together with the touch point.
 */
package com.almetix.iapppdf.listener;

import android.graphics.PointF;

import com.almetix.iapppdf.Field;

/**
 * PDF表单键(签名域,输入框)点击监听器
 */
public interface OnFieldTouchListener {
	public void onFieldTouch(Field field, PointF touchPoint);
}
