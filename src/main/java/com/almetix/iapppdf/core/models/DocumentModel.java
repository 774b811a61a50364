/*
 * The constructor builds the page array once from the decode service's document, and getPages
 * hands out that same array. setCurrentPageIndex stores any value, while getPageByDocIndex returns
 * null outside 0 to count - 1.
 */
package com.almetix.iapppdf.core.models;

import com.almetix.iapppdf.core.DecodeServiceBase;
import com.almetix.iapppdf.core.Page;
import com.almetix.iapppdf.core.codec.CodecPageInfo;

/**
 * The pages of the open document and which one is current; page indexes count from 0.
 */
public class DocumentModel {

	public final DecodeServiceBase decodeService;
	private final Page[] pages;
	private int currentIndex;

	/** No document: no pages. */
	public DocumentModel() {
		decodeService = null;
		pages = new Page[0];
	}

	public DocumentModel(DecodeServiceBase decodeService) {
		this.decodeService = decodeService;
		pages = new Page[decodeService.document.getPageCount()];
		for (int i = 0; i < pages.length; i++) {
			CodecPageInfo info = decodeService.document.getPageInfo(i);
			// A page whose info comes back null gets an empty CodecPageInfo (width and height 0),
			// so every Page has non-null info.
			pages[i] = new Page(i, info != null ? info : new CodecPageInfo());
		}
	}

	public Page[] getPages() {
		return pages;
	}

	public int getPageCount() {
		return pages.length;
	}

	public Page getPageByDocIndex(int index) {
		return index >= 0 && index < pages.length ? pages[index] : null;
	}

	public Page getCurrentPageObject() {
		// Null when the stored index is out of range, e.g. -1 or getPageCount().
		return getPageByDocIndex(currentIndex);
	}

	/**
	 * Both getters return the same field, since view order is document order.
	 */
	public int getCurrentViewPageIndex() {
		return currentIndex;
	}

	public int getCurrentDocPageIndex() {
		return currentIndex;
	}

	public void setCurrentPageIndex(int index) {
		currentIndex = index;
	}
}
