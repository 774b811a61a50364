package com.sydanor.pdf.core;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.almetix.iapppdf.droids.mupdf.codec.MuPdfPage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the page natives of the MuPDF engine (MuPdfPage): rendering a part of a page and
 * text search, over PDFBox (PdfEngine).
 */
@Implements(MuPdfPage.class)
public class ShadowMuPdfPage {

    /** The part slice {left, top, right, bottom} (fractions of the page as shown) scaled to width x height. */
    @Implementation
    protected static void renderPage(long pageHandle, int width, int height, float[] slice, ByteBuffer pixels) {
        PdfEngine.Page p = PdfEngine.get(pageHandle, PdfEngine.Page.class);
        float[] box = new float[4];
        if (p == null || p.doc.bounds(p.index, 1, box) != SPConstant.E_OK)
            return;
        float shownWidth = p.doc.rotation(p.index) % 180 != 0 ? box[3] - box[1] : box[2] - box[0];
        float fullWidth = width / (slice[2] - slice[0]);
        float fullHeight = height / (slice[3] - slice[1]);
        int[] drawRect = {Math.round(slice[0] * fullWidth), Math.round(slice[1] * fullHeight), 0, 0};
        drawRect[2] = drawRect[0] + width;
        drawRect[3] = drawRect[1] + height;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        p.doc.render(p.index, 72 * fullWidth / shownWidth, drawRect, bitmap);
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        pixels.asIntBuffer().put(argb);
    }

    /** Each hit's rect in points from the top left of the page as shown. */
    @Implementation
    protected static List<RectF> search(long pageHandle, String text) {
        PdfEngine.Page p = PdfEngine.get(pageHandle, PdfEngine.Page.class);
        List<RectF> rects = new ArrayList<>();
        try {
            if (p == null || !p.doc.search(p.index, text, false))
                return rects;
        } catch (IOException e) {
            return rects;
        }
        for (float[] hit : p.doc.hits) {
            float[] r = hit.clone();
            p.doc.transform(p.index, 0, r, 0);
            p.doc.transform(p.index, 0, r, 2);
            rects.add(new RectF(Math.min(r[0], r[2]), Math.min(r[1], r[3]), Math.max(r[0], r[2]), Math.max(r[1], r[3])));
        }
        return rects;
    }
}
