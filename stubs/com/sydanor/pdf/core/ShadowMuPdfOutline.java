package com.sydanor.pdf.core;

import com.almetix.iapppdf.droids.mupdf.codec.MuPdfOutline;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Stand-in for the outline natives of the MuPDF engine (MuPdfOutline), over the PDFBox outline
 * (PdfEngine.Bookmark).
 */
@Implements(MuPdfOutline.class)
public class ShadowMuPdfOutline {

    private static long put(PdfEngine.Doc doc, PDOutlineItem item) {
        return doc == null || item == null ? 0 : PdfEngine.put(new PdfEngine.Bookmark(doc, item));
    }

    @Implementation
    protected static long open(long docHandle) {
        PdfEngine.Doc d = PdfEngine.get(docHandle, PdfEngine.Doc.class);
        PDDocumentOutline outline = d == null || d.pd == null ? null : d.pd.getDocumentCatalog().getDocumentOutline();
        return put(d, outline == null ? null : outline.getFirstChild());
    }

    @Implementation
    protected static long getNext(long item) {
        PdfEngine.Bookmark b = PdfEngine.get(item, PdfEngine.Bookmark.class);
        return b == null ? 0 : put(b.doc, b.item.getNextSibling());
    }

    @Implementation
    protected static long getChild(long item) {
        PdfEngine.Bookmark b = PdfEngine.get(item, PdfEngine.Bookmark.class);
        return b == null ? 0 : put(b.doc, b.item.getFirstChild());
    }

    @Implementation
    protected static String getTitle(long item) {
        PdfEngine.Bookmark b = PdfEngine.get(item, PdfEngine.Bookmark.class);
        return b == null ? "" : b.item.getTitle();
    }

    @Implementation
    protected static int getPage(long item) {
        PdfEngine.Bookmark b = PdfEngine.get(item, PdfEngine.Bookmark.class);
        try {
            PDPage page = b == null ? null : b.item.findDestinationPage(b.doc.pd);
            return page == null ? -1 : b.doc.pd.getPages().indexOf(page);
        } catch (IOException e) {
            return -1;
        }
    }
}
