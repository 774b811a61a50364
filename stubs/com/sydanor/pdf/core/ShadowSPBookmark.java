package com.sydanor.pdf.core;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Stand-in for the outline natives of the native PDF engine istylepdfengine, over the PDFBox
 * outline (PdfEngine.Bookmark).
 */
@Implements(SPBookmark.class)
public class ShadowSPBookmark {

    private static long put(PdfEngine.Bookmark b, PDOutlineItem item) {
        return b == null || item == null ? 0 : PdfEngine.put(new PdfEngine.Bookmark(b.doc, item));
    }

    @Implementation
    protected String nativeBookmarkGetTitle(long bookmark) {
        PdfEngine.Bookmark b = PdfEngine.get(bookmark, PdfEngine.Bookmark.class);
        return b == null ? "" : b.item.getTitle();
    }

    @Implementation
    protected long nativeBookmarkGetChild(long bookmark) {
        PdfEngine.Bookmark b = PdfEngine.get(bookmark, PdfEngine.Bookmark.class);
        return put(b, b == null ? null : b.item.getFirstChild());
    }

    @Implementation
    protected long nativeBookmarkGetNext(long bookmark) {
        PdfEngine.Bookmark b = PdfEngine.get(bookmark, PdfEngine.Bookmark.class);
        return put(b, b == null ? null : b.item.getNextSibling());
    }

    /** Always a destination: page -1 when the item goes to no page of the document. */
    @Implementation
    protected long nativeBookmarkGetDest(long bookmark) {
        PdfEngine.Bookmark b = PdfEngine.get(bookmark, PdfEngine.Bookmark.class);
        if (b == null)
            return 0;
        int index = -1;
        try {
            PDPage page = b.item.findDestinationPage(b.doc.pd);
            if (page != null)
                index = b.doc.pd.getPages().indexOf(page);
        } catch (IOException e) {
            // no page
        }
        return PdfEngine.put(new PdfEngine.Dest(index));
    }
}
