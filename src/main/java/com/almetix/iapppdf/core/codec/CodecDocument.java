package com.almetix.iapppdf.core.codec;

import com.almetix.iapppdf.OutlineLink;

import java.util.List;

public interface CodecDocument {

	List<OutlineLink> getOutline();

	/** pageNumber counts from 0. */
	CodecPage getPage(int pageNumber);

	int getPageCount();

	/**
	 * DocumentModel passes 0-based numbers and treats null as an empty size.
	 */
	CodecPageInfo getPageInfo(int pageNumber);

	/** Frees the document; it can't be used after. */
	void recycle();
}
