package com.sydanor.pdf.core;

import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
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

    /** An open document; pd stays null while it waits for its password. */
    static final class Doc {
        final File file;
        final byte[] data;
        PDDocument pd;

        Doc(File file, byte[] data) {
            this.file = file;
            this.data = data;
        }

        synchronized void load(String password) throws IOException {
            PDDocument loaded = file != null ? Loader.loadPDF(file, password) : Loader.loadPDF(data, password);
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
            PDPage page = page(index);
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
