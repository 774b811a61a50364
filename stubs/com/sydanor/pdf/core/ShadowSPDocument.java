package com.sydanor.pdf.core;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the document natives of the native PDF engine istylepdfengine, over PDFBox
 * (PdfEngine). Opening sets mOpenRet on the caller: left E_OK, E_NEEDSPASS or E_OPENFILE.
 */
@Implements(SPDocument.class)
public class ShadowSPDocument {
    @RealObject
    private SPDocument document;

    @Implementation
    protected long nativeDocumentOpen(String FileName) {
        return open(new PdfEngine.Doc(new File(FileName), null));
    }

    @Implementation
    protected long nativeDocumentOpenByByte(byte data[]) {
        return open(new PdfEngine.Doc(null, data));
    }

    /** The font files are not used: PDFBox finds its own fonts. */
    @Implementation
    protected long nativeDocumentOpenWithFont(String FileName, String[] fontPaths) {
        return nativeDocumentOpen(FileName);
    }

    private long open(PdfEngine.Doc doc) {
        try {
            doc.load("");
        } catch (InvalidPasswordException e) {
            ReflectionHelpers.setField(document, "mOpenRet", SPConstant.E_NEEDSPASS);
        } catch (IOException e) {
            ReflectionHelpers.setField(document, "mOpenRet", SPConstant.E_OPENFILE);
            return 0;
        }
        return PdfEngine.put(doc);
    }

    /** Returns 1 when the password opens the document. */
    @Implementation
    protected long nativeDocumentAuthenticate(long doc, String pwd) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        if (d == null)
            return 0;
        try {
            d.load(pwd);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected long nativeDocumentClose(long doc) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        if (d == null)
            return SPConstant.E_FAILED;
        PdfEngine.remove(doc);
        try {
            d.close();
            return SPConstant.E_OK;
        } catch (IOException e) {
            return SPConstant.E_FAILED;
        }
    }

    @Implementation
    protected long nativeDocumentGetPageBounds(long doc, long pageIndex, long boxType, float[] bounds) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        return d == null ? SPConstant.E_FAILED : d.bounds(pageIndex, boxType, bounds);
    }

    @Implementation
    protected long nativeDocumentGetPageRotate(long doc, long pageIndex) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        return d == null ? 0 : d.rotation(pageIndex);
    }

    /** drawRect {left, top, right, bottom} is in pixels of the page rendered at dpi. */
    @Implementation
    protected long nativeDocumentRenderPageToBitmap(long doc, long pageIndex, float dpi, int[] drawRect, Bitmap bitmap) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        return d == null ? SPConstant.E_FAILED : d.render(pageIndex, dpi, drawRect, bitmap);
    }
}
