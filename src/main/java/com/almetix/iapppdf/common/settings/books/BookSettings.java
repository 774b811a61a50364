package com.almetix.iapppdf.common.settings.books;

import com.almetix.iapppdf.common.settings.types.BookRotationType;
import com.almetix.iapppdf.common.settings.types.PageAlign;

/**
 * What the viewer keeps for one document: its current page, zoom, page alignment and rotation.
 */
public class BookSettings {

	public final String fileName;
	/**
	 * These defaults hold until SettingsManager loads page, zoom and rotation; pageAlign is never
	 * loaded.
	 */
	public PageAlign pageAlign = PageAlign.WIDTH;
	public BookRotationType rotation = BookRotationType.UNSPECIFIED;
	public float zoom = 1.0f;
	/**
	 * Final: the page changes through docIndex, not by replacing the object.
	 */
	private final PageIndex currentPage = new PageIndex();

	public BookSettings(String fileName) {
		this.fileName = fileName;
	}

	public float getZoom() {
		return zoom;
	}

	public PageIndex getCurrentPage() {
		return currentPage;
	}

	public static class PageIndex {
		/** The 0-based page of the document. */
		public int docIndex;
	}
}
