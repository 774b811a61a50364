package com.sydanor.pdf.core;

import com.almetix.iapppdf.core.codec.CodecPageInfo;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfDocument;
import com.almetix.iapppdf.ui.viewer.IAppPDFActivity;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the document natives of the MuPDF engine (MuPdfDocument): open, page count, page
 * info and rotation, opening a page, freeing; over PDFBox, sharing the handles of the
 * istylepdfengine stand-in (PdfEngine). Pages count from 1. insertSignature signs a signature
 * field by PDFBox's external signing, calling back IAppPDFActivity as the engine does; a
 * signature's handle for reading it back is its field (PdfEngine.Field).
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

    /** The widgets on the page of the signature fields named fieldName, as annotation handles. */
    @Implementation
    protected static long[] getAnnotSignatures(long pageHandle, String fieldName) {
        PdfEngine.Page p = PdfEngine.get(pageHandle, PdfEngine.Page.class);
        List<Long> found = new ArrayList<>();
        try {
            for (PdfEngine.Field f : p == null ? new ArrayList<PdfEngine.Field>() : p.doc.fields())
                if (f.f instanceof PDSignatureField && f.f.getFullyQualifiedName().equals(fieldName) && p.doc.indexOf(f.w) == p.index)
                    found.add(PdfEngine.put(new PdfEngine.Annot(p.doc, p.doc.page(p.index), f.w)));
        } catch (IOException e) {
            // an unreadable page holds none
        }
        return found.stream().mapToLong(Long::longValue).toArray();
    }

    /** {left, bottom, right, top} in user space. */
    @Implementation
    protected static float[] getAnnotRect(long annotHandle) {
        PdfEngine.Annot a = PdfEngine.get(annotHandle, PdfEngine.Annot.class);
        PDRectangle r = a == null ? null : a.a.getRectangle();
        return r == null ? null : new float[] {r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY()};
    }

    /**
     * Signs the signature field whose widget on the page lies at x, y, width, height: its
     * appearance becomes the image, and the document is written to path by incremental update
     * with an adbe.pkcs7.detached signature. type 1: /Contents holds IAppPDFActivity.pdfSignature
     * of the /ByteRange bytes (room from getPDFSignatureLength); type 2 (server): /Contents is
     * left empty (room from getPDFSignatureLengthMix) and the bytes go to setPDFSignatureRangeMix
     * with the offset of its '<'. The document is read again from its file. 0 on failure.
     */
    @Implementation
    protected static long insertSignature(long muPdfDocHandle, int pageNo, long pageHandle, float x, float y, float width,
            float height, String image, String note, String userName, String subject, String path, String pin,
            byte[] cert, int type) {
        PdfEngine.Page p = PdfEngine.get(pageHandle, PdfEngine.Page.class);
        if (p == null)
            return 0;
        PdfEngine.Doc d = p.doc;
        synchronized (d) {
            try {
                PdfEngine.Field field = null;
                for (PdfEngine.Field f : d.fields()) {
                    PDRectangle r = f.w.getRectangle();
                    if (f.f instanceof PDSignatureField && Math.abs(r.getLowerLeftX() - x) < 1 && Math.abs(r.getLowerLeftY() - y) < 1
                            && Math.abs(r.getWidth() - width) < 1 && Math.abs(r.getHeight() - height) < 1)
                        field = f;
                }
                if (field == null)
                    return 0;
                PDAnnotationWidget w = field.w;
                PDAppearanceStream ap = new PDAppearanceStream(d.pd);
                ap.setBBox(new PDRectangle(width, height));
                ap.setResources(new PDResources());
                try (PDPageContentStream cs = new PDPageContentStream(d.pd, ap)) {
                    cs.drawImage(LosslessFactory.createFromImage(d.pd, ImageIO.read(new File(image))), 0, 0, width, height);
                }
                PDAppearanceDictionary apd = new PDAppearanceDictionary();
                apd.setNormalAppearance(ap);
                PDRectangle rect = w.getRectangle();
                PDSignature s = new PDSignature();
                s.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                s.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
                s.setName(userName);
                s.setSignDate(Calendar.getInstance());
                ((PDSignatureField) field.f).setValue(s);
                SignatureOptions options = new SignatureOptions();
                options.setPreferredSignatureSize(type == 2 ? IAppPDFActivity.getPDFSignatureLengthMix() : IAppPDFActivity.getPDFSignatureLength());
                d.pd.addSignature(s, options);
                // addSignature empties the widget of a signature that has no visual template of its own
                w.setRectangle(rect);
                w.setAppearance(apd);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ExternalSigningSupport external = d.pd.saveIncrementalForExternalSigning(out);
                byte[] range = external.getContent().readAllBytes();
                byte[] signature = type == 2 ? new byte[0] : IAppPDFActivity.pdfSignature(range);
                external.setSignature(signature == null ? new byte[0] : signature);
                Files.write(new File(path).toPath(), out.toByteArray());
                d.load("");
                if (type == 2)
                    IAppPDFActivity.setPDFSignatureRangeMix(s.getByteRange()[1], range);
            } catch (Exception e) {
                return 0;
            }
        }
        return 1;
    }

    /** {handle, handle} of the signed signature field on page pageNum (from 0) under x, y (user space), else {-1, -1}. */
    @Implementation
    protected static long[] getSignatureInRect(long muPdfDocHandle, int pageNum, float x, float y) {
        PdfEngine.Doc d = PdfEngine.get(muPdfDocHandle, PdfEngine.Doc.class);
        try {
            for (PdfEngine.Field f : d.fields())
                if (f.f instanceof PDSignatureField && ((PDSignatureField) f.f).getSignature() != null
                        && d.indexOf(f.w) == pageNum && f.w.getRectangle().contains(x, y)) {
                    long h = PdfEngine.put(f);
                    return new long[] {h, h};
                }
        } catch (Exception e) {
            // no document, or an unreadable page
        }
        return new long[] {-1, -1};
    }

    private static PDSignature signature(long signatureHandle) {
        PdfEngine.Field f = PdfEngine.get(signatureHandle, PdfEngine.Field.class);
        return f == null ? null : ((PDSignatureField) f.f).getSignature();
    }

    @Implementation
    protected static byte[] getSignatureContent(long annotHandle) {
        PDSignature s = signature(annotHandle);
        return s == null ? null : s.getContents();
    }

    @Implementation
    protected static int[] getSignatureByteRange(long annotHandle) {
        PDSignature s = signature(annotHandle);
        return s == null ? null : s.getByteRange();
    }

    @Implementation
    protected static String getSignatureSubfilter(long annotHandle) {
        PDSignature s = signature(annotHandle);
        return s == null || s.getSubFilter() == null ? "" : s.getSubFilter();
    }

    /** flag 1: the field's appearance gets a red cross over it (the caller then refreshes the page). */
    @Implementation
    protected static void setSignatureInvalid(long muPdfDocHandle, long annotHandle, int flag) {
        PdfEngine.Field f = PdfEngine.get(annotHandle, PdfEngine.Field.class);
        if (f == null || flag != 1)
            return;
        synchronized (f.doc) {
            PDRectangle r = f.w.getRectangle();
            PDAppearanceStream old = f.w.getNormalAppearanceStream();
            PDAppearanceStream ap = new PDAppearanceStream(f.doc.pd);
            ap.setBBox(new PDRectangle(r.getWidth(), r.getHeight()));
            ap.setResources(new PDResources());
            try (PDPageContentStream cs = new PDPageContentStream(f.doc.pd, ap)) {
                if (old != null)
                    cs.drawForm(old);
                cs.setStrokingColor(1f, 0f, 0f);
                cs.setLineWidth(2);
                cs.moveTo(0, 0);
                cs.lineTo(r.getWidth(), r.getHeight());
                cs.moveTo(0, r.getHeight());
                cs.lineTo(r.getWidth(), 0);
                cs.stroke();
            } catch (IOException e) {
                return;
            }
            PDAppearanceDictionary apd = new PDAppearanceDictionary();
            apd.setNormalAppearance(ap);
            f.w.setAppearance(apd);
        }
    }
}
