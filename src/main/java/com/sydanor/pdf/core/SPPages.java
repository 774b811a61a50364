/*
 * Keeps one SPPage per index in a sparse array, so repeated getPage calls return the same object
 * with its loaded handle, and caches the page count once native code reports a positive one.
 * destroy() frees every cached page and empties the cache.
 */
package com.sydanor.pdf.core;

import android.util.SparseArray;

public final class SPPages {
    private static final String LOG_TAG = SPPages.class.getSimpleName();

    private long mNativeDoc;
    private long mPageCount = 0;

    private SparseArray<SPPage> mPages = new SparseArray<>();


    public SPPages(long nativeDoc) {
        mNativeDoc = nativeDoc;
    }


    public void destroy() {
        for (int i = 0; i < mPages.size(); i++) {
            SPPage page = mPages.valueAt(i);
            if (page != null)
                page.free();
        }
        mPages.clear();
    }

    public SPPage getPage(int pageIndex) {
        SPPage page = null;

        // Out-of-range indices return null; with a count of 5, only 0 to 4 give pages.
        if (pageIndex >= 0 && pageIndex < getCount()) {
            page = mPages.get(pageIndex);

            if (page != null)
                return page;

            page = new SPPage(mNativeDoc, pageIndex);
            mPages.put(pageIndex, page);
        }
        return page;
    }

    public long getCount() {
        // A count of 0 or less is not kept, so native code is asked again on the next call.
        if (mPageCount > 0)
            return mPageCount;

        mPageCount = nativePagesCount(mNativeDoc);
        return mPageCount;
    }


    public native long nativePagesCount(long doc);
}
