/*
 * Represents one page of a native document, loading the page handle lazily on first use and
 * reusing it until free is called. Text extraction, search and annotation lookups all build on
 * that handle. searchFirst loads the page text and starts a search, searchNext and searchPrev
 * replace the stored result handle step by step, and searchResultRect turns the current match into
 * a bounding box. free drops the search result and text handle and then releases the page, and a
 * later call loads the page again.
 */
package com.almetix.ireader.core;

import android.util.Log;

public class KgOfdPage {
    private static final String LOG_TAG = "KgOfdPage";
    private long mNativeDoc;
    private long mNativePage;
    private long mPageIndex;
    private long mPageText;
    private long mSearchResult;

    /**
     * pageIndex goes straight to loadPage, so it must already be in native numbering; KgOfdPages
     * passes a 1-based value.
     */
    public KgOfdPage(long docHandle, long pageIndex) {
        this.mNativeDoc = docHandle;
        this.mPageIndex = pageIndex;
        this.mNativePage = 0;
    }

    public long getPageHandle() {
        load();
        return this.mNativePage;
    }

    /**
     * Loads only while no handle is held, so repeated calls cost nothing; it returns false when
     * the native load gives 0, and the methods below call it only for its side effect and then use
     * mNativePage directly.
     */
    public boolean load() {
        if (this.mNativePage == 0) {
            this.mNativePage = loadPage(this.mNativeDoc, (int)this.mPageIndex);
        }
        return this.mNativePage != 0;
    }

    public void loadPageText() {
        load();
        // Text is loaded once per page; freeText zeroes the handle, so the next call loads it
        // again.
        if (this.mPageText != 0) return;
        Log.i(LOG_TAG, "====loadPageText mNativePage:" + this.mNativePage);
        this.mPageText = loadText(this.mNativePage);
        Log.i(LOG_TAG, "====loadPageText mPageText:" + this.mPageText);
    }

    /**
     * Frees the search result if one is held, and always resets the page text handle.
     */
    public void freeText() {
        if (this.mSearchResult != 0) {
            // The search result is freed against the page handle, which is why free runs this
            // before releasePage.
            searchFree(this.mNativePage, this.mSearchResult);
            this.mSearchResult = 0;
        }
        this.mPageText     = 0;
    }

    /**
     * Returns true only when a page was held and releasePage returned 0; with no page loaded it
     * returns false and leaves the text and search state as they are.
     */
    public boolean free() {
        long ret = -1;
        if (this.mNativePage != 0) {
            freeText();
            ret = releasePage(this.mNativePage);
            this.mNativePage = 0;
        }
        return ret == 0;
    }

    public KgOfdAnnotation addAnnotation(KgOfdAnnotSubType subtype) {
        load();
        if (this.mNativePage != 0) {
            // The native annotation type is the enum ordinal, so reordering KgOfdAnnotSubType
            // changes which type gets created.
            long annotHandle = createAnnot(this.mNativePage, subtype.ordinal());
            if (annotHandle != 0) {
                return new KgOfdAnnotation(annotHandle, this);
            }
        }
        return null;
    }

    public KgOfdAnnotation annotationFromPoint(int x, int y) {
        load();
        long annot = queryPageAnnot(this.mNativePage, x, y);
        if (annot != 0) {
            return new KgOfdAnnotation(annot, this);
        }
        return null;
    }

    public KgOfdAnnotation loadAnnotation() {
        load();
        long annotHandle = queryAllAnnotAtPage(this.mNativePage);
        if (annotHandle != 0) {
            return new KgOfdAnnotation(annotHandle, this);
        }
        return null;
    }

    public int getAnnotationCount() {
        load();
        return (int)queryAnnotCountAtPage(this.mNativePage);
    }

    public boolean searchFirst(String needle, boolean matchCase, boolean whole, boolean reverse) {
        load();
        loadPageText();
        // The flags are passed as 1 or 0, and the handle stored here is what searchNext,
        // searchPrev and searchResultRect work from.
        this.mSearchResult = searchKeyword(this.mNativePage, this.mPageText, needle, whole ? 1 : 0, matchCase ? 1 : 0, reverse ? 1 : 0);
        return this.mSearchResult != 0;
    }

    public boolean searchNext() {
        // Each step overwrites the stored result, so once a step yields 0 the position is lost and
        // searchFirst must be called again.
        this.mSearchResult = searchNext(this.mSearchResult);
        return this.mSearchResult != 0;
    }

    public boolean searchPrev() {
        this.mSearchResult = searchPrev(this.mSearchResult);
        return this.mSearchResult != 0;
    }

    public float[] searchResultRect() {
        // info[0] is the first glyph index of the match, or -1 when no glyph is looked up, and
        // info[1] is the glyph count; for info {5, 3}, glyphs 5, 6 and 7 are read.
        int[] info = getInfo(this.mSearchResult);
        float[] rect = new float[4]; // l,t,r,b
        if (info == null) {
            return null;
        }
        // A match with zero glyphs gives an all-zero rectangle rather than null.
        if (info[1] == 0) {
            return rect;
        }
        for (int i = 0; i < info[1]; i++) {
            long hGlyph = 0;
            if (info[0] != -1) {
                hGlyph = getGlyph(this.mNativePage, this.mPageText, i + info[0]);
            }
            if (hGlyph != 0) {
                // glyphInfo[2] to [5] are used as x, y, width and height, and the result is their
                // union; glyphs at x 10 and x 14, each 4 wide, give left 10 and right 18.
                float[] glyphInfo = getGlyphInfo(this.mNativePage, hGlyph);
                if (i == 0) {
                    rect[0] = glyphInfo[2];
                    rect[1] = glyphInfo[3];
                    rect[2] = glyphInfo[2] + glyphInfo[4];
                    rect[3] = glyphInfo[3] + glyphInfo[5];
                } else {
                    rect[0] = Math.min(rect[0], glyphInfo[2]);
                    rect[1] = Math.min(rect[1], glyphInfo[3]);
                    rect[2] = Math.max(rect[2], glyphInfo[2] + glyphInfo[4]);
                    rect[3] = Math.max(rect[3], glyphInfo[3] + glyphInfo[5]);
                }
            }
        }
        return rect;
    }

    public native long loadPage(long doc, int pageno);
    public native long releasePage(long page);
    public native long createAnnot(long page, int type);
    public native long queryPageAnnot(long page, int x, int y);
    public native long queryAllAnnotAtPage(long page);
    public native long queryAnnotCountAtPage(long page);

    public native long loadText(long tpage);
    public native long searchKeyword(long page, long ptext, String needle, int whole, int matchCase, int reverse);
    public native long searchFree(long page, long sf);
    public native long searchNext(long sm);
    public native long searchPrev(long sm);
    public native int[] getInfo(long sm);
    public native long getGlyph(long page, long ptext, int i);
    public native float[] getGlyphInfo(long page, long hGlyph);
}
