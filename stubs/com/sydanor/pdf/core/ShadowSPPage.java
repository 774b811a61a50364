package com.sydanor.pdf.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the page natives of the native PDF engine istylepdfengine, over PDFBox
 * (PdfEngine): load and free, boxes, rotation and the device/page/user point transforms.
 */
@Implements(SPPage.class)
public class ShadowSPPage {

    @Implementation
    protected long nativePageLoad(long doc, long pageIndex) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        if (d == null || d.page(pageIndex) == null)
            return 0;
        return PdfEngine.put(new PdfEngine.Page(d, pageIndex));
    }

    @Implementation
    protected long nativePageFree(long page) {
        return PdfEngine.remove(page) != null ? SPConstant.E_OK : SPConstant.E_FAILED;
    }

    @Implementation
    protected long nativePageBounds(long page, long boxType, float[] bds) {
        PdfEngine.Page p = PdfEngine.get(page, PdfEngine.Page.class);
        return p == null ? SPConstant.E_FAILED : p.doc.bounds(p.index, boxType, bds);
    }

    @Implementation
    protected long nativePageRotation(long page) {
        PdfEngine.Page p = PdfEngine.get(page, PdfEngine.Page.class);
        return p == null ? 0 : p.doc.rotation(p.index);
    }

    /** toUser 1 is page to device (times scale), 0 the reverse; the callers pass rotate 0. */
    @Implementation
    protected long nativePageTransformDevPt(long page, float scale, long rotate, int toUser, float[] pt) {
        float f = toUser == 1 ? scale : 1 / scale;
        pt[0] *= f;
        pt[1] *= f;
        return SPConstant.E_OK;
    }

    @Implementation
    protected long nativePageTransformUserPt(long page, int toUser, float[] pt) {
        PdfEngine.Page p = PdfEngine.get(page, PdfEngine.Page.class);
        return p == null ? SPConstant.E_FAILED : p.doc.transform(p.index, toUser, pt, 0);
    }

    /** rect is two corners, given back as {min x, min y, max x, max y}. */
    @Implementation
    protected long nativePageTransformUser(long page, int toUser, float[] rect) {
        PdfEngine.Page p = PdfEngine.get(page, PdfEngine.Page.class);
        if (p == null || p.doc.transform(p.index, toUser, rect, 0) != 0 || p.doc.transform(p.index, toUser, rect, 2) != 0)
            return SPConstant.E_FAILED;
        float[] r = {Math.min(rect[0], rect[2]), Math.min(rect[1], rect[3]), Math.max(rect[0], rect[2]), Math.max(rect[1], rect[3])};
        System.arraycopy(r, 0, rect, 0, 4);
        return SPConstant.E_OK;
    }
}
