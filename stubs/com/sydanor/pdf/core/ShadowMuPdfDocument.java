package com.sydanor.pdf.core;

import com.almetix.iapppdf.core.codec.CodecPageInfo;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfDocument;

import org.apache.pdfbox.pdmodel.PDPage;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the document natives of the MuPDF engine (MuPdfDocument): open, page count, page
 * info and rotation, opening a page, freeing; over PDFBox, sharing the handles of the
 * istylepdfengine stand-in (PdfEngine). Pages count from 1.
 */
@Implements(MuPdfDocument.class)
public class ShadowMuPdfDocument {

    /** 0 when the file can't be read or the password doesn't open it. */
    @Implementation
    protected static long open(int fileLimit, int format, String fileName, String password) {
        PdfEngine.Doc doc = new PdfEngine.Doc(new File(fileName), null);
        try {
            doc.load(password == null ? "" : password);
        } catch (IOException e) {
            return 0;
        }
        return PdfEngine.put(doc);
    }

    @Implementation
    protected static int getPageCount(long muPdfDocHandle) {
        PdfEngine.Doc d = PdfEngine.get(muPdfDocHandle, PdfEngine.Doc.class);
        return d == null ? 0 : d.pageCount();
    }

    /** The page as shown: the crop box turned by /Rotate, in points; -1 when there is no page. */
    @Implementation
    protected static int getPageInfo(long docHandle, int pageNumber, CodecPageInfo pageInfo) {
        PdfEngine.Doc d = PdfEngine.get(docHandle, PdfEngine.Doc.class);
        PDPage page = d == null ? null : d.page(pageNumber - 1);
        if (page == null)
            return -1;
        int rotation = page.getRotation();
        boolean turned = rotation % 180 != 0;
        pageInfo.width = Math.round(turned ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
        pageInfo.height = Math.round(turned ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
        pageInfo.rotation = rotation;
        return 0;
    }

    @Implementation
    protected static long openPage(long documentHandle, int pageno) {
        PdfEngine.Doc d = PdfEngine.get(documentHandle, PdfEngine.Doc.class);
        return d == null || d.page(pageno - 1) == null ? 0 : PdfEngine.put(new PdfEngine.Page(d, pageno - 1));
    }

    @Implementation
    protected static int getPageRotate(long pageHandle) {
        PdfEngine.Page p = PdfEngine.get(pageHandle, PdfEngine.Page.class);
        return p == null ? 0 : (int) p.doc.rotation(p.index);
    }

    @Implementation
    protected static void free(long muPdfDocHandle) {
        PdfEngine.Doc d = PdfEngine.get(muPdfDocHandle, PdfEngine.Doc.class);
        PdfEngine.remove(muPdfDocHandle);
        try {
            if (d != null)
                d.close();
        } catch (IOException e) {
            // already unreadable
        }
    }
}
