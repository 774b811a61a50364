/*
 * Wraps one PDF page of a native document as a set of handles and routes page queries,
 * annotations, coordinate transforms, text search and object lookups to native methods. The page
 * handle is opened lazily: most public methods first call load(), which asks native code for the
 * page only while the handle is 0, so repeated calls reuse it. free() releases the text handles
 * and then the page, after which load() can open it again. A search runs searchFirst (which loads
 * page and text), then searchNext and searchResultRect.
 */
package com.sydanor.pdf.core;

import com.sydanor.pdf.core.kgsignature.cosobject.PdfObject;

import java.util.ArrayList;

public final class SPPage {
    private static final String LOG_TAG = SPPage.class.getSimpleName();

    /**
     * Document handle, set once in the constructor and passed as is to document-level native calls
     * such as search and setPageId.
     */
    private long mNativeDoc;
    private long mPageIndex;
    /**
     * Native page handle; 0 means not loaded or already freed, and isValid() and the null checks
     * in this class rely on that.
     */
    private long mNativePage;

    /**
     * Text and sheet handles used by search; freeText() treats an mPageText of 0 as nothing to
     * release and clears both together.
     */
    private long mPageText;
    private long mPageSheet;

    public SPPage(long nativeDoc, long pageIndex) {
        mNativeDoc = nativeDoc;
        mPageIndex = pageIndex;
        mNativePage = 0;
    }


    public long getDocumentHandle() {
        return mNativeDoc;
    }

    public long getPageHandle() {
        return mNativePage;
    }

    public int getIndex() {
        return (int)mPageIndex;
    }

    public boolean isValid() {
        return  mNativePage != 0;
    }

    /**
     * The native load runs only while no handle is held, and a failed load leaves the handle at 0,
     * so the next call tries again.
     */
    public boolean load() {
        if (mNativePage == 0)
            mNativePage = nativePageLoad(mNativeDoc, mPageIndex);

        return mNativePage != 0;
    }

    /**
     * Returns false when the page was never loaded, since ret starts at E_FAILED; text is released
     * first because freeText() passes the page handle, which must still be set.
     */
    public boolean free() {
        long ret = SPConstant.E_FAILED;

        if (mNativePage != 0) {
            freeText();
            ret = nativePageFree(mNativePage);
            // Cleared even when the native free fails, so a later load() opens a new handle
            // instead of reusing this one.
            mNativePage = 0;
        }

        return ret == SPConstant.E_OK;
    }

    /**
     * The box goes to native code as its enum ordinal, so the order of SPBoxEnum constants must
     * match what native code expects; an unloaded page or a native error gives an empty SPRect,
     * not null.
     */
    public SPRect getBounds(SPBoxEnum box) {
        load();
        if (mNativePage == 0)
            return new SPRect();

        float[] bds = new float[4];
        long ret = nativePageBounds(mNativePage, box.ordinal(), bds);
        if (ret == SPConstant.E_OK)
            return new SPRect(bds[0], bds[1], bds[2], bds[3]);

        return new SPRect();
    }

    public float getWidth() {
        SPRect rc = getBounds(SPBoxEnum.CROP);
        return rc.width();
    }

    public float getHeight() {
        SPRect rc = getBounds(SPBoxEnum.CROP);
        return rc.height();
    }

    public long getRotation() {
        load();
        if (mNativePage != 0)
            return nativePageRotation(mNativePage);
        else
            return 0;
    }

    public long loadLinks() {
        load();
        if (mNativePage != 0)
            return nativePageLoadLinks(mNativePage);
        else
            return 0;
    }

    /**
     * A native result of 0 means no annotation and becomes null; otherwise the handle is wrapped
     * with this page as its owner.
     */
    public SPAnnotation loadAnnotation() {
        load();
        long annot = nativePageLoadAnnots(mNativePage);
        if (annot != 0)
            return new SPAnnotation(annot, this);

        return null;
    }

    /**
     * The subtype goes to native code as its enum ordinal, so reordering SPAnnotSubtype changes
     * which annotation is created.
     */
    public SPAnnotation addAnnotation(SPAnnotSubtype subType) {
        load();
        if (mNativePage == 0)
            return null;

        long annot = nativePageAddAnnotation(mNativePage, subType.ordinal());
        if (annot != 0)
            return new SPAnnotation(annot, this);

        return null;
    }

    /**
     * The direction flag is 1 for page-to-user and 0 for user-to-page; the point and device
     * variants below use the same flags.
     */
    public long transformPageToUser(float[] rect) {
        load();
        return nativePageTransformUser(mNativePage, 1, rect);
    }

    public long transformUserToPage(float[] rect) {
        load();
        return nativePageTransformUser(mNativePage, 0, rect);
    }

    public long transformPointPageToUser(float[] pt) {
        load();
        return nativePageTransformUserPt(mNativePage, 1, pt);
    }

    public long transformPointUserToPage(float[] pt) {
        load();
        return nativePageTransformUserPt(mNativePage, 0, pt);
    }

    /**
     * Device transforms also take the view's zoom and rotation; flag 1 maps page to device space,
     * flag 0 maps back.
     */
    public long transformPageToDev(float zoom, long rotate, float[] pt) {
        load();
        return nativePageTransformDevPt(mNativePage, zoom, rotate, 1, pt);
    }

    public long transformDevToPage(float zoom, long rotate, float[] pt) {
        load();
        return nativePageTransformDevPt(mNativePage, zoom, rotate, 0, pt);
    }

    public SPAnnotation annotationFromPoint(float x, float y) {
        load();
        long annot = nativePageIsOverlapAnnot(mNativePage, x, y);
        if (annot != 0)
            return new SPAnnotation(annot, this);
        return null;
    }
    public SPAnnotation stampAnnotationFromPoint(float x, float y) {
        load();
        long annot = nativePageIsOverlapStampAnnot(mNativePage, x, y);
        if (annot != 0)
            return new SPAnnotation(annot, this);
        return null;
    }

    public SPAnnotation addField(SPField field) {
        load();
        long annot = nativePageAddField(mNativePage, field.getHandle());
        if (annot != 0)
            return new SPAnnotation(annot, this);
        else
            return null;
    }

    /**
     * Returns early while text handles are held, so searchFirst can call it every time without
     * loading the text again.
     */
    public void loadText() {
        load();

        if (mPageText != 0)
            return;

        nativePageLoadText(mNativePage);
    }

    public void freeText() {
        if (mPageText == 0)
            return;
        nativePageFreeText(mNativePage, mPageText, mPageSheet);
        mPageText = 0;
        mPageSheet = 0;
    }

    /**
     * Loads the page and its text, then starts the search over mPageText; true only when native
     * code returns E_OK.
     */
    public boolean searchFirst(String text, boolean caseSensitive, boolean matchWholeWord) {
        load();
        loadText();
        long ret = nativePageSearchFirst(mNativeDoc, mPageText, text, caseSensitive, matchWholeWord);
        return ret == SPConstant.E_OK;
    }

    /**
     * Continues the search using the document handle alone, without calling load(); true when
     * native code returns 0.
     */
    public boolean searchNext() {
        return nativePageSearchNext(mNativeDoc) == 0;
    }

    /**
     * Returns null when no rectangle is found, whereas getBounds returns an empty SPRect.
     */
    public SPRect searchResultRect() {
        float[] rect = new float[4];
        long ret = nativePageSearchResultRect(mNativeDoc, mNativePage, mPageText, rect);

        if (ret == SPConstant.E_OK)
            return new SPRect(rect[0], rect[1], rect[2], rect[3]);

        return null;
    }

    /**
     * This and the accessors below do not call load(), so they pass a page handle of 0 until the
     * page has been loaded.
     */
    public String getPageId() {
        return nativePageId(mNativePage);
    }

    public String getPageObjectNum() {
        return nativePageObjNum(mNativePage);
    }

    public void setPageId(String id) {
        nativePageSetId(mNativeDoc, mNativePage, id);
    }

    public PdfObject getPageObjectContents() {
        return nativePageGetObjectContents(mNativePage);
    }

    public ArrayList<PdfObject> getResObjectContents() {
        return nativePageGetResObjectContents(mNativePage);
    }


    public native long nativePageLoad(long doc, long pageIndex);

    public native long nativePageFree(long page);

    public native long nativePageBounds(long page, long boxType, float[] bds);

    public native long nativePageRotation(long page);

    public native long nativePageLoadLinks(long page);

    public native long nativePageLoadAnnots(long page);

    public native long nativePageAddAnnotation(long page, long subtype);

    public native long nativePageTransformUser(long page, int toUser, float[] rect);

    public native long nativePageTransformUserPt(long page, int toUser, float[] pt);

    public native long nativePageTransformDevPt(long page, float scale, long rotate, int toUser, float[] pt);

    public native long nativePageIsOverlapAnnot(long page, float x, float y);

    public native long nativePageAddField(long page, long field);

    public native long nativePageLoadText(long page);
    public native long nativePageFreeText(long page, long pgText, long pgSheet);

    public native long nativePageSearchFirst(long doc, long page, String text, boolean caseSensitive, boolean matchWholeWord);
    public native long nativePageSearchNext(long doc);
    public native long nativePageSearchResultRect(long doc, long page, long pgText, float[] rect);

    public native String nativePageId(long page);

    public native String nativePageObjNum(long page);

    public native long nativePageSetId(long doc, long page, String id);

    public native PdfObject nativePageGetObjectContents(long page);

    public native ArrayList<PdfObject> nativePageGetResObjectContents(long page);
    public native long nativePageIsOverlapStampAnnot(long page, float x, float y);
}
