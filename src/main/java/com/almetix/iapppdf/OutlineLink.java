/*
 * Holds one outline row: a display title, a nesting level, a target page and the source object the
 * row came from. Each constructor takes a different source (a PDF bookmark, an OFD outline, an OFD
 * custom tag or a plain page number) and derives targetPage from it. Three of them also record the
 * kind in objectType. It implements CharSequence by delegating to the title, so a link can be used
 * directly wherever text is expected.
 */
package com.almetix.iapppdf;

import android.graphics.RectF;

import com.sydanor.pdf.core.SPBookmark;
import com.almetix.ireader.core.KgOfdCustomtag;
import com.almetix.ireader.core.KgOfdOutline;

public class OutlineLink implements CharSequence {
	private final String logTag = "OutlineLink";
	private static final long serialVersionUID = 1L;
	public final String title;
	public final int level;
	/**
	 * Every constructor overwrites this initial -1.
	 */
	public int targetPage = -1;
	public RectF targetRect;
	public String targetUrl;
	
	private SPBookmark bookmark;
	private KgOfdOutline outline;
	private KgOfdCustomtag customtag;
	private ObjectType objectType; 
    
	public enum ObjectType {
		PDFBOOKMARK, OFDOUTLINE, OFDCUSTOMTAG
	}

	public OutlineLink(final String Title, SPBookmark bookmark, final int level) {
		this.title = Title;
		this.level = level;
		// The page comes from the bookmark's goto destination, not from a separate argument.
		this.targetPage = bookmark.getDest().getGotoPageIndex();
		
		this.bookmark = bookmark;
		this.objectType = ObjectType.PDFBOOKMARK;
	}

	public OutlineLink(final String Title, KgOfdOutline outline,
			final int level) {
		this.title = Title;
		this.level = level;
		this.outline = outline;
		this.targetPage = outline.getPageIndex();
		
		this.objectType = ObjectType.OFDOUTLINE;
	}
	
	/**
	 * This constructor leaves objectType null, so getObjectType returns null for links made this
	 * way.
	 */
	public OutlineLink(final String Title, final int targetPage, final int level) {
		this.title = Title;
		this.level = level;
		this.targetPage = targetPage;
	}

	public OutlineLink(final String Title, KgOfdCustomtag customtag,
			final int level) {
		this.title = Title;
		this.level = level;
		this.customtag = customtag;

		// The first element of the tag's position array is used as the page, so the array needs at
		// least one element.
		int[] pos = customtag.getPosition();
		this.targetPage = pos[0];
		
		this.objectType = ObjectType.OFDCUSTOMTAG;
	}	
	
	public SPBookmark getBookmark() {
		return this.bookmark;
	}
	
	public KgOfdOutline getOutline() {
		return this.outline;
	}
	
	public KgOfdCustomtag getCustomtag() {
		return this.customtag;
	}
	
	public ObjectType getObjectType() {
    	return this.objectType;
    }	

	@Override
	public char charAt(int index) {
		return this.title.charAt(index);
	}

	@Override
	public int length() {
		return this.title.length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return this.title.subSequence(start, end);
	}

	@Override
	public String toString() {
		return this.title;
	}
}
