package com.sydanor.pdf.core;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the annotation natives of the native PDF engine istylepdfengine, over PDFBox
 * (PdfEngine.Annot): each value is kept in the annotation's dictionary, so it is saved with the
 * document. Rects are page space here (SPAnnotation turns them to user space). AnnotID and
 * AnnotInfo are keys of their own, as is a widget's title; a free text's font colour and size
 * are its /DA.
 */
@Implements(SPAnnotation.class)
public class ShadowSPAnnotation {
    private static final COSName ANNOT_ID = COSName.getPDFName("AnnotID");
    private static final COSName ANNOT_INFO = COSName.getPDFName("AnnotInfo");
    private static final COSName WIDGET_TITLE = COSName.getPDFName("Title");
    private static final COSName KG_BASE_INFO = COSName.getPDFName("KGBaseInfo");
    private static final COSName KG_CERT = COSName.getPDFName("KGCert");
    private static final COSName KG_SIGN = COSName.getPDFName("KGSign");
    private static final COSName KG_BATCH_ID = COSName.getPDFName("KGBatchID");
    private static final COSName KG_NEW_HASH = COSName.getPDFName("KGNewHash");
    private static final COSName KG_SUB_VERSION = COSName.getPDFName("KGSubVersion");
    private static final COSName KG_FLAGS = COSName.getPDFName("KGFlags");
    private static final Pattern DA_COLOR = Pattern.compile("([\\d.]+) ([\\d.]+) ([\\d.]+) rg");
    private static final Pattern DA_SIZE = Pattern.compile("([\\d.]+) Tf");

    private static PdfEngine.Annot read(long annot) {
        return PdfEngine.get(annot, PdfEngine.Annot.class);
    }

    /** The annotation about to change; the document counts as modified. */
    private static PdfEngine.Annot edit(long annot) {
        PdfEngine.Annot a = read(annot);
        if (a != null)
            a.doc.modified = true;
        return a;
    }

    private static String string(long annot, COSName key) {
        PdfEngine.Annot a = read(annot);
        String s = a == null ? null : a.a.getCOSObject().getString(key);
        return s == null ? "" : s;
    }

    private static long setString(long annot, COSName key, String value) {
        PdfEngine.Annot a = edit(annot);
        if (a == null)
            return SPConstant.E_FAILED;
        a.a.getCOSObject().setString(key, value);
        return SPConstant.E_OK;
    }

    @Implementation
    protected String nativeAnnotSubtype(long annot) {
        PdfEngine.Annot a = read(annot);
        return a == null ? "" : a.a.getSubtype();
    }

    /** SPAnnotSubtype ordinal, SP_ANNOT_UNKNOWN for others. */
    @Implementation
    protected long nativeAnnotType(long annot) {
        int i = Arrays.asList(PdfEngine.SUBTYPES).indexOf(nativeAnnotSubtype(annot));
        return i < 0 ? SPAnnotSubtype.SP_ANNOT_UNKNOWN.ordinal() : i;
    }

    @Implementation
    protected long nativeAnnotNext(long annot) {
        PdfEngine.Annot a = read(annot);
        if (a == null)
            return 0;
        try {
            List<PDAnnotation> annots = a.page.getAnnotations();
            for (int i = 0; i < annots.size() - 1; i++)
                if (annots.get(i).getCOSObject() == a.a.getCOSObject())
                    return PdfEngine.put(new PdfEngine.Annot(a.doc, a.page, annots.get(i + 1)));
        } catch (IOException e) {
            return 0;
        }
        return 0;
    }

    @Implementation
    protected long nativeAnnotDelete(long annot) {
        PdfEngine.Annot a = edit(annot);
        if (a == null)
            return SPConstant.E_FAILED;
        try {
            List<PDAnnotation> annots = a.page.getAnnotations();
            annots.removeIf(b -> b.getCOSObject() == a.a.getCOSObject());
            a.page.setAnnotations(annots);
        } catch (IOException e) {
            return SPConstant.E_FAILED;
        }
        PdfEngine.remove(annot);
        return SPConstant.E_OK;
    }

    @Implementation
    protected int nativeAnnotFlags(long annot) {
        PdfEngine.Annot a = read(annot);
        return a == null ? 0 : a.a.getAnnotationFlags();
    }

    @Implementation
    protected long nativeAnnotSetFlags(long annot, int flags) {
        PdfEngine.Annot a = edit(annot);
        if (a == null)
            return SPConstant.E_FAILED;
        a.a.setAnnotationFlags(flags);
        return SPConstant.E_OK;
    }

    /** Two corners in page space: top left and bottom right as shown. */
    @Implementation
    protected long nativeAnnotRect(long annot, float[] rect) {
        PdfEngine.Annot a = read(annot);
        if (a == null)
            return SPConstant.E_FAILED;
        PDRectangle r = a.a.getRectangle();
        rect[0] = r.getLowerLeftX();
        rect[1] = r.getUpperRightY();
        rect[2] = r.getUpperRightX();
        rect[3] = r.getLowerLeftY();
        a.doc.transform(a.page, 0, rect, 0);
        return a.doc.transform(a.page, 0, rect, 2);
    }

    @Implementation
    protected long nativeAnnotSetRect(long annot, float[] rect) {
        PdfEngine.Annot a = edit(annot);
        if (a == null)
            return SPConstant.E_FAILED;
        float[] r = rect.clone();
        a.doc.transform(a.page, 1, r, 0);
        a.doc.transform(a.page, 1, r, 2);
        a.a.setRectangle(new PDRectangle(Math.min(r[0], r[2]), Math.min(r[1], r[3]), Math.abs(r[2] - r[0]), Math.abs(r[3] - r[1])));
        return SPConstant.E_OK;
    }

    /** A widget's /T would name a form field, so its title is a key of its own. */
    private static COSName title(long annot) {
        PdfEngine.Annot a = read(annot);
        return a != null && "Widget".equals(a.a.getSubtype()) ? WIDGET_TITLE : COSName.T;
    }

    @Implementation
    protected String nativeAnnotTitle(long annot) {
        return string(annot, title(annot));
    }

    @Implementation
    protected long nativeAnnotSetTitle(long annot, String title) {
        return setString(annot, title(annot), title);
    }

    @Implementation
    protected String nativeAnnotContents(long annot) {
        return string(annot, COSName.CONTENTS);
    }

    @Implementation
    protected long nativeAnnotSetContents(long annot, String contents) {
        return setString(annot, COSName.CONTENTS, contents);
    }

    @Implementation
    protected String nativeAnnotUniqueName(long annot) {
        return string(annot, COSName.NM);
    }

    @Implementation
    protected long nativeAnnotSetUniqueName(long annot, String uniqueName) {
        return setString(annot, COSName.NM, uniqueName);
    }

    @Implementation
    protected String nativeAnnotCreationDate(long annot) {
        return string(annot, COSName.CREATION_DATE);
    }

    @Implementation
    protected String nativeAnnotModifiedDate(long annot) {
        return string(annot, COSName.M);
    }

    /** "yyyy-MM-dd HH:mm:ss" is kept as a PDF date "D:yyyyMMddHHmmss", other text as it is. */
    @Implementation
    protected long nativeAnnotSetCreationDate(long annot, String creationDate) {
        try {
            creationDate = "D:" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(creationDate));
        } catch (ParseException | NullPointerException e) {
            // not that form: kept as given
        }
        return setString(annot, COSName.CREATION_DATE, creationDate);
    }

    @Implementation
    protected String nativeAnnotGetAnnotID(long annot) {
        return string(annot, ANNOT_ID);
    }

    @Implementation
    protected long nativeAnnotSetAnnotID(long annot, long doc, String uniqueId) {
        return setString(annot, ANNOT_ID, uniqueId);
    }

    @Implementation
    protected String nativeAnnotGetAnnotInfo(long annot) {
        return string(annot, ANNOT_INFO);
    }

    @Implementation
    protected long nativeAnnotSetAnnotInfo(long annot, long doc, String uniqueId) {
        return setString(annot, ANNOT_INFO, uniqueId);
    }

    @Implementation
    protected long nativeAnnotSetColor(long annot, float[] color) {
        PdfEngine.Annot a = edit(annot);
        if (a == null)
            return SPConstant.E_FAILED;
        a.a.setColor(new PDColor(color, PDDeviceRGB.INSTANCE));
        return SPConstant.E_OK;
    }

    @Implementation
    protected long nativeAnnotBorderWidth(long annot, float width) {
        PdfEngine.Annot a = edit(annot);
        if (a == null)
            return SPConstant.E_FAILED;
        COSDictionary bs = new COSDictionary();
        bs.setFloat(COSName.W, width);
        a.a.getCOSObject().setItem(COSName.BS, bs);
        return SPConstant.E_OK;
    }

    private static String da(long annot) {
        String da = string(annot, COSName.DA);
        return da.isEmpty() ? "0 0 0 rg /Helv 12 Tf" : da;
    }

    @Implementation
    protected long nativeAnnotSetFontColor(long annot, float r, float g, float b) {
        return setString(annot, COSName.DA, DA_COLOR.matcher(da(annot)).replaceFirst(r + " " + g + " " + b + " rg"));
    }

    @Implementation
    protected long nativeAnnotSetFontSize(long annot, float fontSize) {
        return setString(annot, COSName.DA, DA_SIZE.matcher(da(annot)).replaceFirst(fontSize + " Tf"));
    }

    @Implementation
    protected float nativeAnnotGetFontSize(long annot) {
        Matcher m = DA_SIZE.matcher(da(annot));
        return m.find() ? Float.parseFloat(m.group(1)) : 0;
    }

    /** An opaque ARGB colour. */
    @Implementation
    protected int nativeAnnotGetFontColor(long annot) {
        Matcher m = DA_COLOR.matcher(da(annot));
        if (!m.find())
            return 0xff000000;
        return 0xff000000 | channel(m.group(1)) << 16 | channel(m.group(2)) << 8 | channel(m.group(3));
    }

    private static int channel(String value) {
        return Math.round(Float.parseFloat(value) * 255);
    }

    /** PDFBox draws the appearance of the kinds it knows (note icon, free text, ...) in the rect. */
    @Implementation
    protected long nativeAnnotUpdateAppearance(long annot) {
        PdfEngine.Annot a = edit(annot);
        if (a == null)
            return SPConstant.E_FAILED;
        PDRectangle rect = a.a.getRectangle();
        if (!"Stamp".equals(a.a.getSubtype()))
            a.a.constructAppearances(a.doc.pd);
        a.a.setRectangle(rect);
        return SPConstant.E_OK;
    }

    /** A normal appearance the size of bbox, drawn by draw. */
    private interface Drawing {
        void draw(PDAppearanceStream ap) throws IOException;
    }

    private static long appearance(long annot, PDRectangle bbox, Drawing draw) {
        PdfEngine.Annot a = edit(annot);
        if (a == null)
            return SPConstant.E_FAILED;
        PDAppearanceStream ap = new PDAppearanceStream(a.doc.pd);
        ap.setBBox(bbox);
        ap.setResources(new PDResources());
        try {
            draw.draw(ap);
        } catch (IOException e) {
            return SPConstant.E_FAILED;
        }
        PDAppearanceDictionary apd = new PDAppearanceDictionary();
        apd.setNormalAppearance(ap);
        a.a.setAppearance(apd);
        return SPConstant.E_OK;
    }

    /** The image file (JPEG or PNG, whatever imgType says) fills the annotation's rect. */
    @Implementation
    protected long nativeAnnotSetImageAppearance(long doc, long annot, int apType, int imgType, String path) {
        PdfEngine.Annot a = read(annot);
        if (a == null)
            return SPConstant.E_FAILED;
        PDRectangle r = a.a.getRectangle();
        return appearance(annot, new PDRectangle(r.getWidth(), r.getHeight()), ap -> {
            PDImageXObject image = PDImageXObject.createFromFileByContent(new File(path), a.doc.pd);
            try (PDPageContentStream cs = new PDPageContentStream(a.doc.pd, ap)) {
                cs.drawImage(image, 0, 0, r.getWidth(), r.getHeight());
            }
        });
    }

    /** data is a content stream with the box's lower left corner as its origin. */
    @Implementation
    protected long nativeAnnotSetVertorData(long annot, long doc, float llx, float lly, float urx, float ury, String data) {
        return appearance(annot, new PDRectangle(urx - llx, ury - lly), ap -> {
            try (OutputStream out = ap.getCOSObject().createOutputStream()) {
                out.write(data.getBytes(StandardCharsets.ISO_8859_1));
            }
        });
    }

    /** data is a content stream in a width x height box, drawn over the annotation's rect. */
    @Implementation
    protected long nativeAnnotSetFormAppearance(long doc, long annot, int apType, float width, float height, byte[] data) {
        return appearance(annot, new PDRectangle(width, height), ap -> {
            try (OutputStream out = ap.getCOSObject().createOutputStream()) {
                out.write(data);
            }
        });
    }

    /** data is a content stream in user space; the box, in user space too, becomes the rect. */
    @Implementation
    protected long nativeAnnotSetFormApAbsoluteCoordinate(long annot, float llx, float lly, float urx, float ury, byte[] data) {
        PdfEngine.Annot a = edit(annot);
        if (a == null)
            return SPConstant.E_FAILED;
        PDRectangle box = new PDRectangle(llx, lly, urx - llx, ury - lly);
        a.a.setRectangle(box);
        return appearance(annot, box, ap -> {
            try (OutputStream out = ap.getCOSObject().createOutputStream()) {
                out.write(data);
            }
        });
    }

    /**
     * The pen points of a vector stamp (the m and l points of its appearance's content, placed in
     * the rect as the appearance is shown) within penWidth of the point (user space) are taken
     * out; a line that loses a point goes on from its next point. The content left waits in the
     * handle for UpdatePenPoint. 0: points taken out and lines left, -1: no line left, 1: no point near.
     */
    @Implementation
    protected int nativeAnnotDeletePenNearPoint(long annot, float x, float y, int penWidth) {
        PdfEngine.Annot a = read(annot);
        PDAppearanceStream ap = a == null ? null : a.a.getNormalAppearanceStream();
        if (ap == null)
            return 1;
        PDRectangle rect = a.a.getRectangle();
        Rectangle2D box = ap.getBBox().transform(ap.getMatrix()).getBounds2D();
        List<Object> kept = new ArrayList<>();
        int taken = 0, lines = 0;
        boolean cut = false;
        try {
            for (Object token : new PDFStreamParser(ap).parse()) {
                String op = token instanceof Operator ? ((Operator) token).getName() : "";
                if (op.equals("m") || op.equals("l")) {
                    int n = kept.size();
                    Point2D.Float p = ap.getMatrix().transformPoint(((COSNumber) kept.get(n - 2)).floatValue(),
                            ((COSNumber) kept.get(n - 1)).floatValue());
                    double px = rect.getLowerLeftX() + (p.x - box.getX()) * rect.getWidth() / box.getWidth();
                    double py = rect.getLowerLeftY() + (p.y - box.getY()) * rect.getHeight() / box.getHeight();
                    if (Math.hypot(px - x, py - y) <= penWidth) {
                        kept.subList(n - 2, n).clear();
                        taken++;
                        cut = true;
                        continue;
                    }
                    if (cut && op.equals("l"))
                        token = Operator.getOperator("m");
                    else if (op.equals("l"))
                        lines++;
                    cut = false;
                }
                kept.add(token);
            }
        } catch (IOException e) {
            return 1;
        }
        a.pen = kept;
        return taken == 0 ? 1 : lines == 0 ? -1 : 0;
    }

    /** The appearance is drawn again from the content DeletePenNearPoint left. */
    @Implementation
    protected long nativeAnnotUpdatePenPoint(long annot) {
        PdfEngine.Annot a = edit(annot);
        if (a == null || a.pen == null)
            return SPConstant.E_FAILED;
        try (OutputStream out = a.a.getNormalAppearanceStream().getCOSObject().createOutputStream()) {
            new ContentStreamWriter(out).writeTokens(a.pen);
        } catch (IOException e) {
            return SPConstant.E_FAILED;
        }
        a.pen = null;
        return SPConstant.E_OK;
    }

    @Implementation
    protected long nativeAnnotSetStampAP(long annot, String stampAP) {
        PdfEngine.Annot a = edit(annot);
        if (a == null)
            return SPConstant.E_FAILED;
        a.a.getCOSObject().setName(COSName.NAME, stampAP);
        return SPConstant.E_OK;
    }

    private static PDImageXObject image(long annot) throws IOException {
        PdfEngine.Annot a = read(annot);
        PDAppearanceStream ap = a == null ? null : a.a.getNormalAppearanceStream();
        if (ap == null || ap.getResources() == null)
            return null;
        for (COSName name : ap.getResources().getXObjectNames()) {
            PDXObject x = ap.getResources().getXObject(name);
            if (x instanceof PDImageXObject)
                return (PDImageXObject) x;
        }
        return null;
    }

    /** A vector stamp's content stream; "" for an image stamp or none. */
    @Implementation
    protected String nativeAnnotGetSrcStampAP(long annot) {
        PdfEngine.Annot a = read(annot);
        PDAppearanceStream ap = a == null ? null : a.a.getNormalAppearanceStream();
        try {
            if (ap == null || image(annot) != null)
                return "";
            try (InputStream in = ap.getContents()) {
                return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            }
        } catch (IOException e) {
            return "";
        }
    }

    /** Writes the stamp's image as PNG to filepath. */
    @Implementation
    protected int nativeAnnotSaveToPNGBySrc(long annot, String filepath) {
        try {
            PDImageXObject image = image(annot);
            return image != null && ImageIO.write(image.getImage(), "png", new File(filepath)) ? 0 : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /** A /Sound stream of raw samples: rate, channels, bits a sample, signed. */
    @Implementation
    protected long nativeAnnotSetSound(long annot, byte[] data, int rate, int channels, int bitspersample) {
        PdfEngine.Annot a = edit(annot);
        if (a == null)
            return SPConstant.E_FAILED;
        COSStream sound = a.doc.pd.getDocument().createCOSStream();
        try (OutputStream out = sound.createOutputStream()) {
            out.write(data);
        } catch (IOException e) {
            return SPConstant.E_FAILED;
        }
        sound.setItem(COSName.TYPE, COSName.getPDFName("Sound"));
        sound.setInt(COSName.R, rate);
        sound.setInt(COSName.C, channels);
        sound.setInt(COSName.B, bitspersample);
        sound.setName(COSName.E, "Signed");
        a.a.getCOSObject().setItem(COSName.getPDFName("Sound"), sound);
        return SPConstant.E_OK;
    }

    private static COSStream sound(long annot) {
        PdfEngine.Annot a = read(annot);
        return a == null ? null : a.a.getCOSObject().getCOSStream(COSName.getPDFName("Sound"));
    }

    @Implementation
    protected byte[] nativeAnnotGetSound(long annot) {
        COSStream sound = sound(annot);
        if (sound == null)
            return null;
        try (InputStream in = sound.createInputStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected long nativeAnnotGetSoundRate(long annot) {
        COSStream sound = sound(annot);
        return sound == null ? 0 : sound.getInt(COSName.R);
    }

    @Implementation
    protected long nativeAnnotGetSoundChannels(long annot) {
        COSStream sound = sound(annot);
        return sound == null ? 0 : sound.getInt(COSName.C);
    }

    @Implementation
    protected long nativeAnnotGetSoundBitspersample(long annot) {
        COSStream sound = sound(annot);
        return sound == null ? 0 : sound.getInt(COSName.B);
    }

    /** The field whose widget this is. */
    @Implementation
    protected long nativeAnnotGetField(long annot) {
        PdfEngine.Annot a = read(annot);
        if (a == null)
            return 0;
        for (PdfEngine.Field f : a.doc.fields())
            if (f.w.getCOSObject() == a.a.getCOSObject())
                return PdfEngine.put(f);
        return 0;
    }

    /** The annotation becomes a KG electronic seal. */
    @Implementation
    protected long nativeAnnotSetKGSealTag(long annot, long doc) {
        PdfEngine.Annot a = edit(annot);
        if (a == null)
            return SPConstant.E_FAILED;
        a.a.getCOSObject().setName(COSName.SUBTYPE, "GoldGrid:AddSeal");
        return SPConstant.E_OK;
    }

    /** The seal's base info, certificate, signature, batch, new hash, sub-version and flags, each a key of its own. */
    @Implementation
    protected long nativeAnnotInsertKGSeal(long annot, long doc, String baseInfo, byte[] cert, byte[] signMsg, String batchId,
            String newHash, int subVersion, int kgFlags) {
        PdfEngine.Annot a = edit(annot);
        if (a == null)
            return SPConstant.E_FAILED;
        COSDictionary d = a.a.getCOSObject();
        d.setString(KG_BASE_INFO, baseInfo);
        d.setItem(KG_CERT, cert == null ? null : new COSString(cert));
        d.setItem(KG_SIGN, signMsg == null ? null : new COSString(signMsg));
        d.setString(KG_BATCH_ID, batchId);
        d.setString(KG_NEW_HASH, newHash);
        d.setInt(KG_SUB_VERSION, subVersion);
        d.setInt(KG_FLAGS, kgFlags);
        return SPConstant.E_OK;
    }

    @Implementation
    protected String nativeAnnotGetBatchId(long annot) {
        return string(annot, KG_BATCH_ID);
    }

    @Implementation
    protected int nativeAnnotGetKGSealSubVersion(long annot) {
        PdfEngine.Annot a = read(annot);
        return a == null ? -1 : a.a.getCOSObject().getInt(KG_SUB_VERSION, -1);
    }

    /** The base info as it was stored (the caller's KGBase64 text). */
    @Implementation
    protected byte[] nativeAnnotGetBaseInfo(long annot) {
        return string(annot, KG_BASE_INFO).getBytes(StandardCharsets.UTF_8);
    }
}
