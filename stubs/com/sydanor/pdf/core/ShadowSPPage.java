package com.sydanor.pdf.core;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.util.DateConverter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the page natives of the native PDF engine istylepdfengine, over PDFBox
 * (PdfEngine): load and free, boxes, rotation, the device/page/user point transforms, its
 * annotations and fields, and text search. The search state is the document's (PdfEngine.Doc).
 */
@Implements(SPPage.class)
public class ShadowSPPage {
    @RealObject
    private SPPage spPage;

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

    @Implementation
    protected long nativePageLoadAnnots(long page) {
        PdfEngine.Page p = PdfEngine.get(page, PdfEngine.Page.class);
        PDPage pdPage = p == null ? null : p.doc.page(p.index);
        try {
            List<PDAnnotation> annots = pdPage == null ? Collections.emptyList() : pdPage.getAnnotations();
            return annots.isEmpty() ? 0 : PdfEngine.put(new PdfEngine.Annot(p.doc, pdPage, annots.get(0)));
        } catch (IOException e) {
            return 0;
        }
    }

    /** A new annotation at the end of the page's list, dated now and printed. */
    @Implementation
    protected long nativePageAddAnnotation(long page, long subtype) {
        PdfEngine.Page p = PdfEngine.get(page, PdfEngine.Page.class);
        PDPage pdPage = p == null ? null : p.doc.page(p.index);
        if (pdPage == null || subtype < 0 || subtype > SPAnnotSubtype.SP_ANNOT_UNKNOWN.ordinal())
            return 0;
        COSDictionary dict = new COSDictionary();
        dict.setItem(COSName.TYPE, COSName.ANNOT);
        dict.setName(COSName.SUBTYPE, subtype < PdfEngine.SUBTYPES.length ? PdfEngine.SUBTYPES[(int) subtype] : "Unknown");
        try {
            PDAnnotation a = PDAnnotation.createAnnotation(dict);
            a.setRectangle(new PDRectangle());
            a.setPrinted(true);
            a.setPage(pdPage);
            String now = DateConverter.toString(Calendar.getInstance());
            dict.setString(COSName.CREATION_DATE, now);
            a.setModifiedDate(now);
            return add(p.doc, pdPage, a);
        } catch (IOException e) {
            return 0;
        }
    }

    /** Puts the field (from SPFields.createFormField) on the page and gives its widget. */
    @Implementation
    protected long nativePageAddField(long page, long field) {
        PdfEngine.Page p = PdfEngine.get(page, PdfEngine.Page.class);
        PdfEngine.Field f = PdfEngine.get(field, PdfEngine.Field.class);
        PDPage pdPage = p == null ? null : p.doc.page(p.index);
        if (pdPage == null || f == null || !(f.f instanceof PDTerminalField))
            return 0;
        f.w = new PDAnnotationWidget();
        f.w.setRectangle(new PDRectangle());
        f.w.setPrinted(true);
        f.w.setPage(pdPage);
        ((PDTerminalField) f.f).setWidgets(Collections.singletonList(f.w));
        List<org.apache.pdfbox.pdmodel.interactive.form.PDField> fields = p.doc.acroForm().getFields();
        fields.add(f.f);
        p.doc.acroForm().setFields(fields);
        try {
            return add(p.doc, pdPage, f.w);
        } catch (IOException e) {
            return 0;
        }
    }

    private static long add(PdfEngine.Doc doc, PDPage pdPage, PDAnnotation a) throws IOException {
        List<PDAnnotation> annots = pdPage.getAnnotations();
        annots.add(a);
        pdPage.setAnnotations(annots);
        doc.modified = true;
        return PdfEngine.put(new PdfEngine.Annot(doc, pdPage, a));
    }

    /** The topmost shown annotation whose rect holds the point (user space). */
    @Implementation
    protected long nativePageIsOverlapAnnot(long page, float x, float y) {
        return overlap(page, x, y, false);
    }

    /** The topmost shown stamp whose rect holds the point (user space). */
    @Implementation
    protected long nativePageIsOverlapStampAnnot(long page, float x, float y) {
        return overlap(page, x, y, true);
    }

    private static long overlap(long page, float x, float y, boolean stamp) {
        PdfEngine.Page p = PdfEngine.get(page, PdfEngine.Page.class);
        PDPage pdPage = p == null ? null : p.doc.page(p.index);
        if (pdPage == null)
            return 0;
        try {
            List<PDAnnotation> annots = pdPage.getAnnotations();
            for (int i = annots.size() - 1; i >= 0; i--) {
                PDAnnotation a = annots.get(i);
                PDRectangle r = a.getRectangle();
                if (!a.isHidden() && !a.isInvisible() && r != null && r.contains(x, y)
                        && !"Popup".equals(a.getSubtype()) && (!stamp || "Stamp".equals(a.getSubtype())))
                    return PdfEngine.put(new PdfEngine.Annot(p.doc, pdPage, a));
            }
        } catch (IOException e) {
            return 0;
        }
        return 0;
    }

    /** The page's text handle goes into SPPage.mPageText, as the engine does. */
    @Implementation
    protected long nativePageLoadText(long page) {
        PdfEngine.Page p = PdfEngine.get(page, PdfEngine.Page.class);
        if (p == null)
            return SPConstant.E_FAILED;
        ReflectionHelpers.setField(spPage, "mPageText", PdfEngine.put(new PdfEngine.Page(p.doc, p.index)));
        return SPConstant.E_OK;
    }

    @Implementation
    protected long nativePageFreeText(long page, long pgText, long pgSheet) {
        PdfEngine.remove(pgText);
        return SPConstant.E_OK;
    }

    /** 0 when the text is on the page; SearchNext then steps to each hit in turn. */
    @Implementation
    protected long nativePageSearchFirst(long doc, long page, String text, boolean caseSensitive, boolean matchWholeWord) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        PdfEngine.Page t = PdfEngine.get(page, PdfEngine.Page.class);
        try {
            return d != null && t != null && d.search(t.index, text, caseSensitive) ? SPConstant.E_OK : SPConstant.E_FAILED;
        } catch (IOException e) {
            return SPConstant.E_FAILED;
        }
    }

    @Implementation
    protected long nativePageSearchNext(long doc) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        return d != null && ++d.hit < d.hits.size() ? SPConstant.E_OK : SPConstant.E_FAILED;
    }

    /** The current hit's rect in user space. */
    @Implementation
    protected long nativePageSearchResultRect(long doc, long page, long pgText, float[] rect) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        if (d == null || d.hit < 0 || d.hit >= d.hits.size())
            return SPConstant.E_FAILED;
        System.arraycopy(d.hits.get(d.hit), 0, rect, 0, 4);
        return SPConstant.E_OK;
    }
}
