package com.sydanor.pdf.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the page-count native of the native PDF engine istylepdfengine, over PDFBox
 * (PdfEngine).
 */
@Implements(SPPages.class)
public class ShadowSPPages {

    @Implementation
    protected long nativePagesCount(long doc) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        return d == null ? 0 : d.pageCount();
    }
}
