/*
 * Callback that receives saved handwriting data as a JSON array.
 */
package com.almetix.iapppdf.listener;

import org.json.JSONArray;

/**
 * 保存手写签批数据的监听器
 */
public interface OnHandwritingSavedListener {
	public void onHandwritingSaved(JSONArray datas);
}
