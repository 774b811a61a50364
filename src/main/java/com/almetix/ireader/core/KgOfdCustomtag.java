/*
 * Wraps a native custom tag handle together with its document handle and walks a tree of tags.
 * getChild and getNext wrap the first child and the next sibling, and return null when the native
 * call gives 0. Title, text and position come straight from native calls. getTextRect walks a
 * native list of highlight records, groups their rectangles by a key, then frees the list.
 */
package com.almetix.ireader.core;

import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class KgOfdCustomtag {

	private final String TAG = "KgOfdCustomtag";

	private long nativeCustomtag;
	/**
	 * Passed with the tag handle to the native calls that need both, and handed on to every child
	 * and sibling wrapper.
	 */
	private long nativeDocHandle;

	public KgOfdCustomtag(long docHandle, long customTagHandle) {
		nativeCustomtag = customTagHandle;
		nativeDocHandle = docHandle;
	}
	
	/**
	 * 获取书签的标题名称
	 * @return
	 */
	public String getTitle() {
		return getCustomtagName(nativeCustomtag);
	}
	
	/**
	 * 获取书签的子书签
	 * @return
	 */
	public KgOfdCustomtag getChild() {
		long chd = Down(nativeCustomtag);
		if (chd != 0) {
			return new KgOfdCustomtag(nativeDocHandle, chd);
		}
		return null;
	}
	
	/**
	 * 获取同级的下一个书签
	 * @return
	 */
	public KgOfdCustomtag getNext() {
		long chd = Next(nativeCustomtag);
		if (chd != 0) {
			return new KgOfdCustomtag(nativeDocHandle, chd);
		}
		return null;
	}

	/**
	 * 获取书签的文字域
	 * @return
	 */
	public String getText() {
		return getCustomtagText(nativeDocHandle, nativeCustomtag);
	}
	
	/**
	 * 获取书签的坐标位置
	 * @return
	 */
	public int[] getPosition() {
		int pos[] = getCustomtagPos(nativeDocHandle, nativeCustomtag);
		// Lowers the first value by one, e.g. 3 becomes 2, changing the array returned by the
		// native call in place.
		pos[0]--;
		return pos;
	}

	/**
	 * 获取书签的文字框
	 * @return
	 */
	public HashMap<Integer, ArrayList<RectF>> getTextRect() {
		Log.i(TAG, "====getTextRect call");
		HashMap<Integer, ArrayList<RectF>> textRects = new HashMap<Integer, ArrayList<RectF>>();
		// A head of 0 skips the loop, so the method returns an empty map, and the free call still
		// runs with 0.
		long hightLightObj = getHighLight(nativeDocHandle, nativeCustomtag);
		long hightLightHead = hightLightObj;
		int index = 0;
		Log.i(TAG, "====getTextRect hightLightObj:" + hightLightObj);
		while (hightLightObj != 0) {
			float info[] = getHighLightInfo(nativeDocHandle, hightLightObj);
			// A record whose info is null adds nothing, but the walk still moves on to the next
			// record.
			if (info != null) {
				// info holds a key, then x, y, width and height. For example, {2, 10, 20, 5, 8}
				// files RectF(10, 20, 15, 28) under key 1.
				index = (int) info[0] - 1;
				ArrayList<RectF> rects = null;
				if (textRects.containsKey(index)) {
					rects = textRects.get(index);
					rects.add(new RectF(info[1], info[2], info[1] + info[3], info[2] + info[4]));
				} else {
					rects = new ArrayList<RectF>();
					rects.add(new RectF(info[1], info[2], info[1] + info[3], info[2] + info[4]));
					textRects.put(index, rects);
				}
			}
			hightLightObj = getHighLightNext(nativeDocHandle, hightLightObj);
			Log.i(TAG, "====getTextRect hightLightObj next:" + hightLightObj);

		}
		// The loop only ends when the handle is 0, so the list is freed from its first handle.
		getHighLightFree(nativeDocHandle, hightLightHead);
		return textRects;
	}
	
	

	/**
	 * 获取书签的嵌套的下一个书签
	 * @param customTag 当前书签
	 * @return 获取嵌套的下一个书签节点
	 */
	public native long Next(long customTag);
	
	/**
	 * 获取书签的嵌套下的书签
	 * @param customTag 当前书签
	 * @return 获取下级书签节点
	 */
	public native long Down(long customTag);
	
	/**
	 * 获取书签的标题名称
	 * @return 
	 */
	public native String getCustomtagName(long customTag);
	
	/**
	 * 获取书签的文字域	
	 * @return 书签的文字域
	 */
	public native String getCustomtagText(long docHandle, long customTag);
	
	/**
	 * 获取书签的坐标位置
	 * @return 书签的坐标位置
	 */
	public native int[] getCustomtagPos(long docHandle, long customTag);
	
	/**
	 * 获取描绘同一颜色的文字的信息（包括:文字开始位置、文字框左上角所在点在显存中的水平位置、垂直位置、文字框的宽度、高度）
	 * @return 
	 */
	public native long getHighLight(long docHandle, long customTag);
	
	/**
	 * A return of 0 ends the walk in getTextRect.
	 */
	public native long getHighLightNext(long docHandle, long highLight);
	
	/**
	 * 释放高亮信息
	 * @return 
	 */
	public native long getHighLightFree(long docHandle, long highLight);
	
	/**
	 * 获取高亮信息
	 * @return 
	 */
	public native float[] getHighLightInfo(long docHandle,long highLight);
}
