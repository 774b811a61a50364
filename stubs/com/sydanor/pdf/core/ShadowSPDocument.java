package com.sydanor.pdf.core;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the document natives of the native PDF engine istylepdfengine, over PDFBox
 * (PdfEngine). Opening sets mOpenRet on the caller: left E_OK, E_NEEDSPASS or E_OPENFILE.
 * Changes stay in the open document until a save writes it out.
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

    @Implementation
    protected long nativeDocumentModified(long doc) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        return d != null && d.modified ? 1 : 0;
    }

    @Implementation
    protected long nativeDocumentSave(long doc) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        return d == null ? SPConstant.E_FAILED : d.save(d.file);
    }

    @Implementation
    protected long nativeDocumentSaveAs(long doc, String filePath) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        return d == null ? SPConstant.E_FAILED : d.save(new File(filePath));
    }

    /** The new page goes in at index pos, or last when pos is past the end. */
    @Implementation
    protected long nativeDocumentInsertBlankPage(long doc, float width, float height, int rotation, int pos) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        if (d == null || d.pd == null)
            return SPConstant.E_FAILED;
        PDPage page = new PDPage(new PDRectangle(width, height));
        page.setRotation(rotation);
        if (pos >= 0 && pos < d.pageCount())
            d.pd.getPages().insertBefore(page, d.pd.getPage(pos));
        else
            d.pd.addPage(page);
        d.modified = true;
        return SPConstant.E_OK;
    }

    /** The first top-level outline item, or 0 when there is none. */
    @Implementation
    protected long nativeDocumentGetBookmarks(long doc) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        PDDocumentOutline outline = d == null || d.pd == null ? null : d.pd.getDocumentCatalog().getDocumentOutline();
        if (outline == null || outline.getFirstChild() == null)
            return 0;
        return PdfEngine.put(new PdfEngine.Bookmark(d, outline.getFirstChild()));
    }

    /** The password opens the document and owns it; saving writes it encrypted (AES-128). */
    @Implementation
    protected long nativeDocumentEncryptionDocument(long doc, String pwd) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        if (d == null || d.pd == null)
            return SPConstant.E_FAILED;
        StandardProtectionPolicy policy = new StandardProtectionPolicy(pwd, pwd, new AccessPermission());
        policy.setEncryptionKeyLength(128);
        try {
            d.pd.protect(policy);
        } catch (IOException e) {
            return SPConstant.E_FAILED;
        }
        d.modified = true;
        return SPConstant.E_OK;
    }

    @Implementation
    protected long nativeDocumentDecryptionDocument(long doc) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        if (d == null || d.pd == null)
            return SPConstant.E_FAILED;
        d.pd.setAllSecurityToBeRemoved(true);
        d.modified = true;
        return SPConstant.E_OK;
    }
}
