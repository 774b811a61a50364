package com.sydanor.pdf.core;

import com.almetix.iapppdf.core.codec.CodecPageInfo;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfDocument;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the document natives of the MuPDF engine (MuPdfDocument): open, page count, page
 * info and rotation, opening a page, freeing, inserting image and vector stamps, signature
 * fields, save; over PDFBox, sharing the handles of the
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

    /** Draws a stamp's appearance. Positions and rects below: points from the top left of the page as shown. */
    private interface Drawing {
        void draw(PDAppearanceStream ap, PDDocument pd) throws IOException;
    }

    /** A Stamp with its top left at x, y, w x h, by author, drawn in a w x h box; its handle or 0. */
    private static long stamp(long pageHandle, float x, float y, float w, float h, String author, String info, Drawing draw) {
        PdfEngine.Page p = PdfEngine.get(pageHandle, PdfEngine.Page.class);
        PDPage page = p == null ? null : p.doc.page(p.index);
        if (page == null)
            return 0;
        float[] pt = {x, y, x + w, y + h};
        p.doc.transform(page, 1, pt, 0);
        p.doc.transform(page, 1, pt, 2);
        PDAnnotationRubberStamp a = new PDAnnotationRubberStamp();
        a.setRectangle(new PDRectangle(Math.min(pt[0], pt[2]), Math.min(pt[1], pt[3]), Math.abs(pt[2] - pt[0]), Math.abs(pt[3] - pt[1])));
        a.setTitlePopup(author);
        a.setPrinted(true);
        a.setPage(page);
        if (info != null)
            a.getCOSObject().setString(COSName.getPDFName("AnnotInfo"), info);
        PDAppearanceStream ap = new PDAppearanceStream(p.doc.pd);
        ap.setBBox(new PDRectangle(w, h));
        ap.setResources(new PDResources());
        try {
            draw.draw(ap, p.doc.pd);
            page.getAnnotations().add(a);
        } catch (IOException e) {
            return 0;
        }
        PDAppearanceDictionary apd = new PDAppearanceDictionary();
        apd.setNormalAppearance(ap);
        a.setAppearance(apd);
        p.doc.modified = true;
        return PdfEngine.put(new PdfEngine.Annot(p.doc, page, a));
    }

    /** The image file at title fills the stamp; subject is its AnnotInfo. */
    @Implementation
    protected static long insertImageByPos(long muPdfDocHandle, int pageNo, long pageHandle, float x, float y, float width, float height,
            String title, String note, String color, String subject, String name) {
        return stamp(pageHandle, x, y, width, height, color, subject, (ap, pd) -> {
            try (PDPageContentStream cs = new PDPageContentStream(pd, ap)) {
                cs.drawImage(PDImageXObject.createFromFileByContent(new File(title), pd), 0, 0, width, height);
            }
        });
    }

    /** note is a content stream over the stamp's box (points from its bottom left); 0 when inserted. */
    @Implementation
    protected static int insertVectorByPos(long muPdfDocHandle, int pageNo, long pageHandle, float x, float y, float width, float height,
            String title, String note, String color, String subject, String b64, boolean isExclusive) {
        return stamp(pageHandle, x, y, width, height, title, subject, (ap, pd) -> {
            try (OutputStream out = ap.getCOSObject().createOutputStream()) {
                out.write(note.getBytes(StandardCharsets.ISO_8859_1));
            }
        }) == 0 ? -1 : 0;
    }

    /** The widgets on the page of the signature fields named b64. */
    @Implementation
    protected static long[] getAnnotSignatures(long pageHandle, String b64) {
        PdfEngine.Page p = PdfEngine.get(pageHandle, PdfEngine.Page.class);
        PDPage page = p == null ? null : p.doc.page(p.index);
        List<Long> handles = new ArrayList<>();
        try {
            for (PdfEngine.Field f : page == null ? new ArrayList<PdfEngine.Field>() : p.doc.fields())
                for (PDAnnotation a : page.getAnnotations())
                    if (f.f instanceof PDSignatureField && f.f.getFullyQualifiedName().equals(b64) && a.getCOSObject() == f.w.getCOSObject())
                        handles.add(PdfEngine.put(new PdfEngine.Annot(p.doc, page, a)));
        } catch (IOException e) {
            // no annotations readable
        }
        return handles.stream().mapToLong(Long::longValue).toArray();
    }

    /** left, top, right, bottom. */
    @Implementation
    protected static float[] getAnnotRect(long annotHandle) {
        PdfEngine.Annot a = PdfEngine.get(annotHandle, PdfEngine.Annot.class);
        if (a == null)
            return null;
        PDRectangle r = a.a.getRectangle();
        float[] pt = {r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY()};
        a.doc.transform(a.page, 0, pt, 0);
        a.doc.transform(a.page, 0, pt, 2);
        return new float[] {Math.min(pt[0], pt[2]), Math.min(pt[1], pt[3]), Math.max(pt[0], pt[2]), Math.max(pt[1], pt[3])};
    }

    /** The field's handle, or 1 when the document has no field of that name. */
    @Implementation
    protected static long hasFieldInDocument(long documentHandle, String fieldName) {
        PdfEngine.Doc d = PdfEngine.get(documentHandle, PdfEngine.Doc.class);
        for (PdfEngine.Field f : d == null ? new ArrayList<PdfEngine.Field>() : d.fields())
            if (f.f.getFullyQualifiedName().equals(fieldName))
                return PdfEngine.put(f);
        return 1;
    }

    /** Writes the document over its file. */
    @Implementation
    protected static long save(long documentHandle) {
        PdfEngine.Doc d = PdfEngine.get(documentHandle, PdfEngine.Doc.class);
        return d == null ? SPConstant.E_FAILED : d.save(d.file);
    }
}
