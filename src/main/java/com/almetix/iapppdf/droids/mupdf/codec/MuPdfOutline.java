package com.almetix.iapppdf.droids.mupdf.codec;

import com.almetix.iapppdf.OutlineLink;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a document's outline from the engine, depth first, each item with its level.
 */
public class MuPdfOutline
{
	public List<OutlineLink> getOutline(long docHandle)
	{
		List<OutlineLink> links = new ArrayList<OutlineLink>();
		add(links, open(docHandle), 0);
		return links;
	}

	private void add(List<OutlineLink> links, long item, int level)
	{
		// Each item is followed by its children one level deeper, then by its next sibling. A with
		// child B, then C, gives A at 0, B at 1, C at 0. Recursion goes as deep as the nesting.
		for (; item != 0; item = getNext(item))
		{
			links.add(new OutlineLink(getTitle(item), getPage(item), level));
			add(links, getChild(item), level + 1);
		}
	}

	/** The first top-level item, or 0 when the document has no outline. */
	private static native long open(long docHandle);

	private static native long getNext(long item);

	private static native long getChild(long item);

	private static native String getTitle(long item);

	/** The 0-based page the item goes to, or -1. */
	private static native int getPage(long item);
}
