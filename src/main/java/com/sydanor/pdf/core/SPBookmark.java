/*
 * Wraps a native bookmark handle so an outline tree can be walked: getChild goes down a level and
 * getNext moves to the following sibling. Each returns null when native code gives 0, and getDest
 * does the same when there is no destination.
 */
package com.sydanor.pdf.core;

public final class SPBookmark {
	private final static String LOG_TAG = "SPBookmark";
	
	/**
	 * Handle passed to every native call; each navigation call builds a new wrapper around the
	 * handle it gets back.
	 */
	private long mNativeBookmarkHandle;
	
	public SPBookmark(long bookmark) {
		mNativeBookmarkHandle = bookmark;
	}
	
	public String getTitle() {
		return nativeBookmarkGetTitle(mNativeBookmarkHandle);
	}
	
	public SPBookmark getChild() {
		long child = nativeBookmarkGetChild(mNativeBookmarkHandle);
		if (child != 0) {
			return new SPBookmark(child);
		}
		else {
			return null;
		}
	}
	
	public SPBookmark getNext() {
		long next = nativeBookmarkGetNext(mNativeBookmarkHandle);
		if (next != 0) {
			return new SPBookmark(next);
		}
		else {
			return null;
		}
	}
	
	public SPDestination getDest() {
		long dest = nativeBookmarkGetDest(mNativeBookmarkHandle);
		if (dest != 0) {
			return new SPDestination(dest);
		}
		else {
			return null;
		}
	}
	
	public native String nativeBookmarkGetTitle(long bookmark);
	public native long nativeBookmarkGetChild(long bookmark);
	public native long nativeBookmarkGetNext(long bookmark);
	public native long nativeBookmarkGetDest(long bookmark);
}
