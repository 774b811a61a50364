package com.sydanor.pdf.core;

import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native PDF engine istylepdfengine: the handles its shadows hand out, each
 * keyed by a long, with PDFBox doing the PDF work on the document kept open per handle.
 */
final class PdfEngine {
    private static final Map<Long, Object> handles = new HashMap<>();
    private static long lastHandle;

    static synchronized long put(Object o) {
        handles.put(++lastHandle, o);
        return lastHandle;
    }

    static synchronized <T> T get(long handle, Class<T> type) {
        Object o = handles.get(handle);
        return type.isInstance(o) ? type.cast(o) : null;
    }

    static synchronized Object remove(long handle) {
        return handles.remove(handle);
    }

    /** PDF annotation subtypes by SPAnnotSubtype ordinal. */
    static final String[] SUBTYPES = {"Text", "Link", "FreeText", "Line", "Square", "Circle", "Polygon", "PolyLine",
            "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink", "Popup", "FileAttachment",
            "Sound", "Movie", "Widget", "Screen", "PrinterMark", "TrapNet", "Watermark", "3D"};

    /**
     * An open document; pd stays null while it waits for its password. It is read whole, so
     * saving may write over its file. hits are the last search's rects in user space.
     */
    static final class Doc {
        final File file;
        final byte[] data;
        PDDocument pd;
        boolean modified;
        List<float[]> hits = new ArrayList<>();
        int hit;

        Doc(File file, byte[] data) {
            this.file = file;
            this.data = data;
        }

        synchronized void load(String password) throws IOException {
            PDDocument loaded = Loader.loadPDF(file != null ? Files.readAllBytes(file.toPath()) : data, password);
            close();
            pd = loaded;
        }

        synchronized void close() throws IOException {
            if (pd != null)
                pd.close();
            pd = null;
        }

        synchronized int pageCount() {
            return pd == null ? 0 : pd.getNumberOfPages();
        }

        synchronized PDPage page(long index) {
            return index >= 0 && index < pageCount() ? pd.getPage((int) index) : null;
        }

        /** boxType is the SPBoxEnum ordinal: media, crop, bleed, trim, art. */
        synchronized long bounds(long index, long boxType, float[] bds) {
            PDPage page = page(index);
            if (page == null)
                return SPConstant.E_FAILED;
            PDRectangle[] boxes = {page.getMediaBox(), page.getCropBox(), page.getBleedBox(), page.getTrimBox(), page.getArtBox()};
            PDRectangle box = boxes[(int) boxType];
            bds[0] = box.getLowerLeftX();
            bds[1] = box.getLowerLeftY();
            bds[2] = box.getUpperRightX();
            bds[3] = box.getUpperRightY();
            return SPConstant.E_OK;
        }

        synchronized long rotation(long index) {
            PDPage page = page(index);
            return page == null ? 0 : page.getRotation();
        }

        /**
         * Renders the page at dpi (72 = one pixel a point) as shown (crop box turned by /Rotate)
         * and puts the pixels of drawRect {left, top, right, bottom} into the bitmap.
         */
        synchronized long render(long index, float dpi, int[] drawRect, Bitmap bitmap) {
            if (page(index) == null)
                return SPConstant.E_FAILED;
            int w = drawRect[2] - drawRect[0];
            int h = drawRect[3] - drawRect[1];
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            try {
                // renderPageToGraphics clears the page with the background colour, black by default
                g.setBackground(Color.WHITE);
                g.translate(-drawRect[0], -drawRect[1]);
                new PDFRenderer(pd).renderPageToGraphics((int) index, g, dpi / 72);
            } catch (IOException e) {
                return SPConstant.E_FAILED;
            } finally {
                g.dispose();
            }
            int[] pixels = new int[w * h];
            image.getRGB(0, 0, w, h, pixels, 0, w);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return SPConstant.E_OK;
        }

        /**
         * Page space: points, y down, from the top left of the page as shown; user space: PDF
         * space. Turns pt[off], pt[off + 1] in place; toUser 1 is page to user, 0 the reverse.
         */
        synchronized long transform(long index, int toUser, float[] pt, int off) {
            return transform(page(index), toUser, pt, off);
        }

        synchronized long transform(PDPage page, int toUser, float[] pt, int off) {
            if (page == null)
                return SPConstant.E_FAILED;
            PDRectangle c = page.getCropBox();
            float x = pt[off];
            float y = pt[off + 1];
            int rotate = page.getRotation();
            if (toUser == 1) {
                pt[off] = rotate == 90 ? c.getLowerLeftX() + y : rotate == 180 ? c.getUpperRightX() - x
                        : rotate == 270 ? c.getUpperRightX() - y : c.getLowerLeftX() + x;
                pt[off + 1] = rotate == 90 ? c.getLowerLeftY() + x : rotate == 180 ? c.getLowerLeftY() + y
                        : rotate == 270 ? c.getUpperRightY() - x : c.getUpperRightY() - y;
            } else {
                pt[off] = rotate == 90 ? y - c.getLowerLeftY() : rotate == 180 ? c.getUpperRightX() - x
                        : rotate == 270 ? c.getUpperRightY() - y : x - c.getLowerLeftX();
                pt[off + 1] = rotate == 90 ? x - c.getLowerLeftX() : rotate == 180 ? y - c.getLowerLeftY()
                        : rotate == 270 ? c.getUpperRightX() - x : c.getUpperRightY() - y;
            }
            return SPConstant.E_OK;
        }

        /**
         * A document that holds a signature gets its changes as an incremental update after the
         * bytes it was read from, so each signed revision stays as it was signed.
         */
        synchronized long save(File target) {
            if (pd == null || target == null)
                return SPConstant.E_FAILED;
            try {
                if (pd.getSignatureDictionaries().isEmpty())
                    pd.save(target);
                else
                    try (OutputStream out = new FileOutputStream(target)) {
                        pd.saveIncremental(out);
                    }
            } catch (IOException e) {
                return SPConstant.E_FAILED;
            }
            modified = false;
            return SPConstant.E_OK;
        }

        /** The page the annotation is on, by its dictionary, or -1. */
        synchronized int indexOf(PDAnnotation a) throws IOException {
            for (int i = 0; i < pageCount(); i++)
                for (PDAnnotation b : pd.getPage(i).getAnnotations())
                    if (b.getCOSObject() == a.getCOSObject())
                        return i;
            return -1;
        }

        /** The form, made with a Helvetica /Helv default font when the document has none. */
        synchronized PDAcroForm acroForm() {
            PDAcroForm form = pd.getDocumentCatalog().getAcroForm();
            if (form == null) {
                form = new PDAcroForm(pd);
                PDResources dr = new PDResources();
                dr.put(org.apache.pdfbox.cos.COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
                form.setDefaultResources(dr);
                form.setDefaultAppearance("/Helv 0 Tf 0 g");
                pd.getDocumentCatalog().setAcroForm(form);
            }
            return form;
        }

        /** The fields as the engine lists them: one entry a widget of a terminal field. */
        synchronized List<Field> fields() {
            List<Field> list = new ArrayList<>();
            PDAcroForm form = pd == null ? null : pd.getDocumentCatalog().getAcroForm();
            if (form != null)
                for (PDField f : form.getFieldTree())
                    if (f instanceof PDTerminalField)
                        for (PDAnnotationWidget w : ((PDTerminalField) f).getWidgets())
                            list.add(new Field(this, f, w));
            return list;
        }

        /**
         * Finds text on a page, case-blind unless asked, and keeps the hits' rects (user space)
         * for SearchNext/SearchResultRect.
         */
        synchronized boolean search(long index, String text, boolean caseSensitive) throws IOException {
            PDPage page = page(index);
            StringBuilder chars = new StringBuilder();
            List<TextPosition> glyphs = new ArrayList<>();
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String s, List<TextPosition> positions) {
                    for (TextPosition t : positions)
                        for (char c : t.getUnicode().toCharArray()) {
                            chars.append(c);
                            glyphs.add(t);
                        }
                }

                @Override
                protected void writeWordSeparator() {
                    chars.append(' ');
                    glyphs.add(null);
                }

                @Override
                protected void writeLineSeparator() {
                    writeWordSeparator();
                }
            };
            stripper.setStartPage((int) index + 1);
            stripper.setEndPage((int) index + 1);
            stripper.getText(pd);
            String hay = caseSensitive ? chars.toString() : chars.toString().toLowerCase();
            String needle = caseSensitive ? text : text.toLowerCase();
            hits = new ArrayList<>();
            hit = -1;
            for (int i = hay.indexOf(needle); i >= 0 && !needle.isEmpty(); i = hay.indexOf(needle, i + 1)) {
                float[] r = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
                for (TextPosition t : glyphs.subList(i, i + needle.length())) {
                    if (t == null)
                        continue;
                    float[] box = {t.getX(), t.getY() - t.getHeight(), t.getX() + t.getWidth(), t.getY()};
                    transform(page, 1, box, 0);
                    transform(page, 1, box, 2);
                    r[0] = Math.min(r[0], Math.min(box[0], box[2]));
                    r[1] = Math.min(r[1], Math.min(box[1], box[3]));
                    r[2] = Math.max(r[2], Math.max(box[0], box[2]));
                    r[3] = Math.max(r[3], Math.max(box[1], box[3]));
                }
                hits.add(r);
            }
            return !hits.isEmpty();
        }
    }

    /** An annotation on a page of a document; pen is its vector content left by an eraser, not yet drawn. */
    static final class Annot {
        final Doc doc;
        final PDPage page;
        final PDAnnotation a;
        List<Object> pen;

        Annot(Doc doc, PDPage page, PDAnnotation a) {
            this.doc = doc;
            this.page = page;
            this.a = a;
        }
    }

    /** A form field seen through one of its widgets; w is null until the field is put on a page. */
    static final class Field {
        final Doc doc;
        final PDField f;
        PDAnnotationWidget w;

        Field(Doc doc, PDField f, PDAnnotationWidget w) {
            this.doc = doc;
            this.f = f;
            this.w = w;
        }
    }

    /** An outline item. */
    static final class Bookmark {
        final Doc doc;
        final PDOutlineItem item;

        Bookmark(Doc doc, PDOutlineItem item) {
            this.doc = doc;
            this.item = item;
        }
    }

    /** A destination: the page index it goes to, or -1 when it goes to no page. */
    static final class Dest {
        final int page;

        Dest(int page) {
            this.page = page;
        }
    }

    /** A loaded page of a document. */
    static final class Page {
        final Doc doc;
        final long index;

        Page(Doc doc, long index) {
            this.doc = doc;
            this.index = index;
        }
    }
}
