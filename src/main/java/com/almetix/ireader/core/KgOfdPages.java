/*
 * Caches the page objects of one document in a sparse array keyed by 1-based page number, creating
 * each page on first request and freeing them all in destroy. getPage converts a 0-based index, so
 * getPage(0) stores and returns the page keyed 1, while an index outside the page count yields
 * null.
 */
package com.almetix.ireader.core;

import android.util.SparseArray;

public class KgOfdPages {
    private static final String LOG_TAG = "KgOfdPages";
    private long mNativeDoc;
    private long mPageCount = 0;
    private SparseArray<KgOfdPage > mPages;

    public KgOfdPages(long docHandle, int pageCount) {
        this.mPages = new SparseArray();
        this.mNativeDoc = docHandle;
        this.mPageCount = pageCount;
    }

    public void destroy() {
        for (int i = 0; i < this.mPages.size(); i++) {
            KgOfdPage page = this.mPages.valueAt(i);
            if (page != null) {
                page.free();
            }
        }
        // clear only drops the entries, since each page was already freed in the loop above.
        this.mPages.clear();
    }

    public KgOfdPage getPage(int page_index) {
        KgOfdPage page = null;
        ++page_index;
        if (page_index >= 1 && page_index <= getCount()) {
            page = this.mPages.get(page_index);
            if(page != null){
                return page;
            }
            page = new KgOfdPage(this.mNativeDoc, page_index);
            this.mPages.put(page_index, page);
        }
        return page;
    }

    public long getCount() {
        return this.mPageCount;
    }
}
