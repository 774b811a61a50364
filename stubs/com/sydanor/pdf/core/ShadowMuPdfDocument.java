package com.sydanor.pdf.core;

import com.almetix.iapppdf.core.codec.CodecPageInfo;
import com.almetix.iapppdf.droids.mupdf.codec.MuPdfDocument;
import com.almetix.iapppdf.ui.viewer.IAppPDFActivity;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the document natives of the MuPDF engine (MuPdfDocument): open, page count, page
 * info and rotation, opening a page, freeing; over PDFBox, sharing the handles of the
 * istylepdfengine stand-in (PdfEngine). Pages count from 1.
 * Also the annotation, field and save natives the activity's document jobs call: an insert's
 * x, y are page space (points, y down from the top left); the annotation values are kept as the
 * istylepdfengine stand-in keeps them (ShadowSPAnnotation, ShadowSPField), the vector data under
 * /VectorData; a field's rect and point are user space; hasFieldInDocument gives 1 for no field.
 * insertSignature signs a signature field by PDFBox's external signing, calling back
 * IAppPDFActivity as the engine does; a signature's handle for reading it back is its field
 * (PdfEngine.Field).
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

    private static final ShadowSPAnnotation ANNOT = new ShadowSPAnnotation();
    private static final ShadowSPField FIELD = new ShadowSPField();
    private static final COSName VECTOR = COSName.getPDFName("VectorData");
    private static final Pattern INFO_TYPE = Pattern.compile("\"type\":\"([^\"]+)\"");

    /**
     * A new annotation at x, y (page space, top left) of w x h on the page: its subtype, the
     * author (/T), text (/Contents), key (/NM) and info JSON (AnnotInfo, its type the subtype when
     * given); created and modified now.
     */
    private static long insert(long pageHandle, String subtype, float x, float y, float w, float h,
            String author, String text, String key, String info) {
        PdfEngine.Page p = PdfEngine.get(pageHandle, PdfEngine.Page.class);
        PDPage page = p == null ? null : p.doc.page(p.index);
        if (page == null)
            return 0;
        Matcher m = INFO_TYPE.matcher(info == null ? "" : info);
        if (m.find())
            subtype = m.group(1);
        PDAnnotation a = new PDAnnotationText();
        a.getCOSObject().setName(COSName.SUBTYPE, subtype);
        float[] r = {x, y, x + w, y + h};
        p.doc.transform(page, 1, r, 0);
        p.doc.transform(page, 1, r, 2);
        a.setRectangle(new PDRectangle(Math.min(r[0], r[2]), Math.min(r[1], r[3]), Math.abs(w), Math.abs(h)));
        a.setPrinted(true);
        a.setPage(page);
        a.getCOSObject().setDate(COSName.CREATION_DATE, java.util.Calendar.getInstance());
        a.setModifiedDate(java.util.Calendar.getInstance());
        try {
            List<PDAnnotation> annots = page.getAnnotations();
            annots.add(a);
            page.setAnnotations(annots);
        } catch (IOException e) {
            return 0;
        }
        long h1 = PdfEngine.put(new PdfEngine.Annot(p.doc, page, a));
        ANNOT.nativeAnnotSetTitle(h1, author == null ? "" : author);
        ANNOT.nativeAnnotSetContents(h1, text == null ? "" : text);
        ANNOT.nativeAnnotSetUniqueName(h1, key == null ? "" : key);
        ANNOT.nativeAnnotSetAnnotInfo(h1, 0, info == null ? "" : info);
        return h1;
    }

    /** The note: title is its text, note its author, color its key, subject its info, name its time. */
    @Implementation
    protected static long insertAnnotByPos(long muPdfDocHandle, int pageNo, long pageHandle, float x, float y, String title, String note, String color, String subject, String name) {
        long a = insert(pageHandle, "Text", x, y, 20, 20, note, title, color, subject);
        if (a != 0 && name != null)
            ANNOT.nativeAnnotSetCreationDate(a, "D:" + name);
        return a;
    }

    /**
     * title is the author, note the vector data (a content stream over the stamp's box, points
     * from its bottom left), color its key, subject its info.
     */
    @Implementation
    protected static int insertVectorByPos(long muPdfDocHandle, int pageNo, long pageHandle, float x, float y, float width, float height, String title, String note, String color, String subject, String b64, boolean isExclusive) {
        long a = insert(pageHandle, "Stamp", x, y, width, height, title, "", color, subject);
        if (a == 0)
            return -1;
        PdfEngine.Annot annot = PdfEngine.get(a, PdfEngine.Annot.class);
        annot.a.getCOSObject().setString(VECTOR, note);
        PDAppearanceStream ap = new PDAppearanceStream(annot.doc.pd);
        ap.setBBox(new PDRectangle(width, height));
        ap.setResources(new PDResources());
        try (java.io.OutputStream out = ap.getCOSObject().createOutputStream()) {
            out.write(note.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            return -1;
        }
        PDAppearanceDictionary apd = new PDAppearanceDictionary();
        apd.setNormalAppearance(ap);
        annot.a.setAppearance(apd);
        return 0;
    }

    /** title is the image file, note its name, color the author, subject the info. */
    @Implementation
    protected static long insertImageByPos(long muPdfDocHandle, int pageNo, long pageHandle, float x, float y, float width, float height, String title, String note, String color, String subject, String name) {
        long a = insert(pageHandle, "Stamp", x, y, width, height, color, "", note, subject);
        if (a != 0)
            ANNOT.nativeAnnotSetImageAppearance(muPdfDocHandle, a, 0, 0, title);
        return a;
    }

    /** As insertImageByPos, the picture given as R, G, B bytes a pixel (width first, then height). */
    @Implementation
    protected static long insertImageByPosWithPNG(long muPdfDocHandle, int pageNo, long pageHandle, float x, float y, float width, float height, int ImgHeight, int ImgWidth, String title, String note, String color, String subject, byte[] byteArray, int lenght, String b64) {
        long a = insert(pageHandle, "Stamp", x, y, width, height, color, "", note, subject);
        if (a == 0 || byteArray == null || ImgHeight <= 0 || ImgWidth <= 0)
            return a;
        BufferedImage image = new BufferedImage(ImgHeight, ImgWidth, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < ImgHeight * ImgWidth && 3 * i + 2 < byteArray.length; i++)
            image.setRGB(i % ImgHeight, i / ImgHeight, (byteArray[3 * i] & 0xff) << 16 | (byteArray[3 * i + 1] & 0xff) << 8 | byteArray[3 * i + 2] & 0xff);
        try {
            File png = File.createTempFile("insert", ".png");
            ImageIO.write(image, "png", png);
            ANNOT.nativeAnnotSetImageAppearance(muPdfDocHandle, a, 0, 0, png.getPath());
            png.delete();
        } catch (IOException e) {
            // the annotation stays without its picture
        }
        return a;
    }

    /** title is the sound's file name, note the author; raw samples in a /Sound stream. */
    @Implementation
    protected static long insertSoundByPosNew(long muPdfDocHandle, int pageNo, long pageHandle, float x, float y, String title, String note, byte[] bytes, int total, int all, int keyCode, String subject, String name) {
        long a = insert(pageHandle, "Sound", x, y, 20, 20, note, "", title, subject);
        if (a != 0 && bytes != null)
            ANNOT.nativeAnnotSetSound(a, bytes, total, all, keyCode);
        return a;
    }

    @Implementation
    protected static String getAnnotVerctorData(long annotHandle) {
        PdfEngine.Annot a = PdfEngine.get(annotHandle, PdfEngine.Annot.class);
        String s = a == null ? null : a.a.getCOSObject().getString(VECTOR);
        return s == null ? "" : s;
    }

    @Implementation
    protected static byte[] getAnnotSoundRaw(long annotHandle) {
        return ANNOT.nativeAnnotGetSound(annotHandle);
    }

    @Implementation
    protected static int getAnnotSoundRate(long annotHandle) {
        return (int) ANNOT.nativeAnnotGetSoundRate(annotHandle);
    }

    @Implementation
    protected static int getAnnotSoundChannels(long annotHandle) {
        return (int) ANNOT.nativeAnnotGetSoundChannels(annotHandle);
    }

    @Implementation
    protected static int getAnnotSoundBitspersample(long annotHandle) {
        return (int) ANNOT.nativeAnnotGetSoundBitspersample(annotHandle);
    }

    /** The page's annotations (widgets and popups aside) that pass the filter. */
    private static long[] annots(long pageHandle, java.util.function.Predicate<PDAnnotation> filter) {
        PdfEngine.Page p = PdfEngine.get(pageHandle, PdfEngine.Page.class);
        PDPage page = p == null ? null : p.doc.page(p.index);
        List<Long> list = new ArrayList<>();
        try {
            for (PDAnnotation a : page == null ? new ArrayList<PDAnnotation>() : page.getAnnotations())
                if (!"Widget".equals(a.getSubtype()) && !"Popup".equals(a.getSubtype()) && filter.test(a))
                    list.add(PdfEngine.put(new PdfEngine.Annot(p.doc, page, a)));
        } catch (IOException e) {
            // no annotations read
        }
        return list.stream().mapToLong(Long::longValue).toArray();
    }

    /** The annotations of one author (/T). */
    @Implementation
    protected static long[] getAnnotations(long pageHandle, String type) {
        return annots(pageHandle, a -> type.equals(a.getCOSObject().getString(COSName.T)));
    }

    @Implementation
    protected static long[] getAllAnnotations(long pageHandle) {
        return annots(pageHandle, a -> true);
    }

    @Implementation
    protected static long[] getAllAnnotationsBySubType(long pageHandle, String subtype) {
        return annots(pageHandle, a -> subtype.equals(a.getSubtype()));
    }

    /** The shown annotations whose rect meets the area (page space). */
    @Implementation
    protected static long[] getAnnoInArea(long pageHandle, float top, float bottom, float left, float right) {
        return annots(pageHandle, a -> {
            float[] r = new float[4];
            PdfEngine.Page p = PdfEngine.get(pageHandle, PdfEngine.Page.class);
            long h = PdfEngine.put(new PdfEngine.Annot(p.doc, p.doc.page(p.index), a));
            ANNOT.nativeAnnotRect(h, r);
            PdfEngine.remove(h);
            return !a.isHidden() && r[0] <= right && r[2] >= left && r[1] <= bottom && r[3] >= top;
        });
    }

    @Implementation
    protected static long[] getAnnotationsByRect(long pageHandle, float top, float bottom, float left, float right) {
        return getAnnoInArea(pageHandle, top, bottom, left, right);
    }

    @Implementation
    protected static String getAnnotAuthor(long annotHandle) {
        return ANNOT.nativeAnnotTitle(annotHandle);
    }

    @Implementation
    protected static String getAnnotText(long annotHandle) {
        return ANNOT.nativeAnnotContents(annotHandle);
    }

    @Implementation
    protected static String getAnnotSubType(long annotHandle) {
        return ANNOT.nativeAnnotSubtype(annotHandle);
    }

    /** The business type: the annotation's /Subj. */
    @Implementation
    protected static String getAnnotType(long annotHandle) {
        PdfEngine.Annot a = PdfEngine.get(annotHandle, PdfEngine.Annot.class);
        String s = a == null ? null : a.a.getCOSObject().getString(COSName.SUBJ);
        return s == null ? "" : s;
    }

    @Implementation
    protected static String getAnnotInfo(long annotHandle) {
        return ANNOT.nativeAnnotGetAnnotInfo(annotHandle);
    }

    /** A PDF date, "D:" left off. */
    @Implementation
    protected static String getAnnotCreateTime(long annotHandle) {
        return ANNOT.nativeAnnotCreationDate(annotHandle).replace("D:", "");
    }

    @Implementation
    protected static String getAnnotModifyTime(long annotHandle) {
        return ANNOT.nativeAnnotModifiedDate(annotHandle).replace("D:", "");
    }

    /** Page space: left, top, right, bottom. */
    @Implementation
    protected static float[] getAnnotRect(long annotHandle) {
        float[] r = new float[4];
        ANNOT.nativeAnnotRect(annotHandle, r);
        return r;
    }

    /** User space: left, bottom, right, top. */
    @Implementation
    protected static float[] getAnnotRectToUser(long pageHandle, long annotHandle) {
        PdfEngine.Annot a = PdfEngine.get(annotHandle, PdfEngine.Annot.class);
        PDRectangle r = a == null ? new PDRectangle() : a.a.getRectangle();
        return new float[] {r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY()};
    }

    @Implementation
    protected static void updateAnnot(long annotHandle, String signatureTime) {
        ANNOT.nativeAnnotSetContents(annotHandle, signatureTime);
    }

    /** Moves the annotation's top left to x, y (page space). */
    @Implementation
    protected static void updateAnnotRect(long muPdfDocHandle, long annotHandle, int pageNo, float x, float y) {
        float[] r = getAnnotRect(annotHandle);
        ANNOT.nativeAnnotSetRect(annotHandle, new float[] {x, y, x + r[2] - r[0], y + r[3] - r[1]});
    }

    @Implementation
    protected static void updateImageRect(long muPdfDocHandle, long annotHandle, int pageNo, float x, float y) {
        updateAnnotRect(muPdfDocHandle, annotHandle, pageNo, x, y);
    }

    /** The widgets on the page of the field named b64. */
    @Implementation
    protected static long[] getAnnotSignatures(long pageHandle, String b64) {
        PdfEngine.Page p = PdfEngine.get(pageHandle, PdfEngine.Page.class);
        List<Long> list = new ArrayList<>();
        for (PdfEngine.Field f : p == null ? new ArrayList<PdfEngine.Field>() : p.doc.fields())
            try {
                if (f.f.getFullyQualifiedName().equals(b64) && f.doc.indexOf(f.w) == p.index)
                    list.add(PdfEngine.put(new PdfEngine.Annot(p.doc, p.doc.page(p.index), f.w)));
            } catch (IOException e) {
                break;
            }
        return list.stream().mapToLong(Long::longValue).toArray();
    }

    @Implementation
    protected static int getAnnotFlag(long annotHandle) {
        return ANNOT.nativeAnnotFlags(annotHandle);
    }

    @Implementation
    protected static void setAnnotFlag(long annotHandle, int flag) {
        ANNOT.nativeAnnotSetFlags(annotHandle, flag);
    }

    /** Shows or hides (flag 2) every annotation on a page: the caller passes the document and the page index. */
    @Implementation
    protected static void setAllAnnotVisibleInPage(long pageHandle, int flag, boolean visiable) {
        PdfEngine.Doc d = PdfEngine.get(pageHandle, PdfEngine.Doc.class);
        if (d == null)
            return;
        long page = PdfEngine.put(new PdfEngine.Page(d, flag));
        for (long a : getAllAnnotations(page))
            setAnnotFlag(a, visiable ? getAnnotFlag(a) & ~2 : getAnnotFlag(a) | 2);
        PdfEngine.remove(page);
    }

    /** The handle is an annotation's, whatever its name. */
    @Implementation
    protected static void deleteOneImage(long muPdfDocHandle) {
        ANNOT.nativeAnnotDelete(muPdfDocHandle);
    }

    /** Deletes the annotations of the author with the subtype. */
    @Implementation
    protected static void deleteAnnotWithAuthor(long muPdfDocHandle, String objectTime, String author) {
        PdfEngine.Doc d = PdfEngine.get(muPdfDocHandle, PdfEngine.Doc.class);
        for (int i = 0; d != null && i < d.pageCount(); i++) {
            long page = PdfEngine.put(new PdfEngine.Page(d, i));
            for (long a : getAnnotations(page, author))
                if (objectTime.equals(getAnnotSubType(a)))
                    deleteOneImage(a);
            PdfEngine.remove(page);
        }
    }

    /** Deletes every annotation of the subtype. */
    @Implementation
    protected static void deleteImage(long muPdfDocHandle, String objectTime) {
        PdfEngine.Doc d = PdfEngine.get(muPdfDocHandle, PdfEngine.Doc.class);
        for (int i = 0; d != null && i < d.pageCount(); i++) {
            long page = PdfEngine.put(new PdfEngine.Page(d, i));
            for (long a : getAllAnnotationsBySubType(page, objectTime))
                deleteOneImage(a);
            PdfEngine.remove(page);
        }
    }

    @Implementation
    protected static void updatePage(long pageHandle, int pageNumber) {
    }

    private static List<PdfEngine.Field> fields(long docHandle) {
        PdfEngine.Doc d = PdfEngine.get(docHandle, PdfEngine.Doc.class);
        return d == null ? new ArrayList<>() : d.fields();
    }

    @Implementation
    protected static long[] getFieldsIndocument(long muPdfDocHandle) {
        return fields(muPdfDocHandle).stream().mapToLong(PdfEngine::put).toArray();
    }

    @Implementation
    protected static long hasFieldInDocument(long documentHandle, String fieldName) {
        for (PdfEngine.Field f : fields(documentHandle))
            if (f.f.getFullyQualifiedName().equals(fieldName))
                return PdfEngine.put(f);
        return 1;
    }

    /** The field whose widget on page pageno (from 0) holds the point (user space), or -1. */
    @Implementation
    protected static long getFieldInRect(long pageHandle, int pageno, float x, float y) {
        for (PdfEngine.Field f : fields(pageHandle))
            try {
                if (f.doc.indexOf(f.w) == pageno && f.w.getRectangle().contains(x, y))
                    return PdfEngine.put(f);
            } catch (IOException e) {
                return -1;
            }
        return -1;
    }

    /** User space: left, bottom, right, top. */
    @Implementation
    protected static float[] getFieldRect(long annotHandle) {
        float[] r = new float[4];
        FIELD.nativeFieldGetRect(annotHandle, r);
        return r;
    }

    /** 1 check box, 2 radio button, 3 text, 4 combo box, 5 list, 6 signature. */
    @Implementation
    protected static int getFieldType(long annotHandle) {
        return (int) FIELD.nativeFieldGetType(annotHandle);
    }

    @Implementation
    protected static String getFieldContent(long annotHandle) {
        return FIELD.nativeFieldGetValue(annotHandle);
    }

    @Implementation
    protected static Object[] getDataNameArr(long docHandle) {
        String[] options = new String[FIELD.nativeFieldGetOptLen(docHandle)];
        for (int i = 0; i < options.length; i++)
            options[i] = FIELD.nativeFieldGetOptString(docHandle, i);
        return options;
    }

    @Implementation
    protected static void setFieldContent(long pageHandle, long annotHandle, String stringvalue) {
        FIELD.nativeFieldSetValue(annotHandle, stringvalue);
    }

    @Implementation
    protected static void setFieldEditContent(long pageHandle, long annotHandle, String fieldName, int value) {
        FIELD.nativeFieldSetValue(annotHandle, fieldName);
    }

    @Implementation
    protected static void setCheckFieldState(long muPdfDocHandle, int pageno, long formFieldHandle) {
        FIELD.nativeFieldCheckBtn(formFieldHandle);
    }

    /** Signed signature fields under the point: the widget and the field, or -1, -1. */
    @Implementation
    protected static long[] getSignatureInRect(long pageHandle, int pageno, float x, float y) {
        for (PdfEngine.Field f : fields(pageHandle))
            try {
                if (f.f instanceof PDSignatureField && ((PDSignatureField) f.f).getSignature() != null
                        && f.doc.indexOf(f.w) == pageno && f.w.getRectangle().contains(x, y)) {
                    long h = PdfEngine.put(f);
                    return new long[] {h, h};
                }
            } catch (IOException e) {
                break;
            }
        return new long[] {-1, -1};
    }

    @Implementation
    protected static int isDocumentModified(long muPdfDocHandle) {
        PdfEngine.Doc d = PdfEngine.get(muPdfDocHandle, PdfEngine.Doc.class);
        return d != null && d.modified ? 1 : 0;
    }

    @Implementation
    protected static long save(long documentHandle) {
        PdfEngine.Doc d = PdfEngine.get(documentHandle, PdfEngine.Doc.class);
        return d == null ? -1 : d.save(d.file);
    }

    @Implementation
    protected static long saveAs(long documentHandle, String fileName) {
        PdfEngine.Doc d = PdfEngine.get(documentHandle, PdfEngine.Doc.class);
        return d == null ? -1 : d.save(new File(fileName));
    }

    /** An A4 page at index targetPage, or last. */
    @Implementation
    protected static long insertBlankPage(long documentHandle, int targetPage) {
        return new ShadowSPDocument().nativeDocumentInsertBlankPage(documentHandle, PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight(), 0, targetPage);
    }

    /** The password opens the saved document (AES-128). */
    @Implementation
    protected static void encryptionDocument(long documentHandle, String fileName) {
        new ShadowSPDocument().nativeDocumentEncryptionDocument(documentHandle, fileName);
    }

    /**
     * Signs the signature field whose widget on the page lies at x, y (page space), width,
     * height: its appearance becomes the image, and the document is written to path by
     * incremental update with an adbe.pkcs7.detached signature. type 1: /Contents holds IAppPDFActivity.pdfSignature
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
                    float[] topLeft = {r.getLowerLeftX(), r.getUpperRightY()};
                    d.transform(p.index, 0, topLeft, 0);
                    if (f.f instanceof PDSignatureField && d.indexOf(f.w) == p.index && Math.abs(topLeft[0] - x) < 1
                            && Math.abs(topLeft[1] - y) < 1 && Math.abs(r.getWidth() - width) < 1 && Math.abs(r.getHeight() - height) < 1)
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
        if (f == null)
            return;
        synchronized (f.doc) {
            new ShadowSPSignature().nativeSigInvalid(annotHandle, flag);
        }
    }
}
