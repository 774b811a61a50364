/*
 * Writes a two-page PDF with PDFBox and checks SPDocument directly. It checks opening from a path
 * and from bytes, the page count, boxes and rotation, and rendering of a pixel region at a given
 * dpi. It also checks that points map from device to page to user space and back.
 */
package com.sydanor.pdf.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SPDocumentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Page 1: 595x842, black square (100,600)-(200,700). Page 2: 300x400 turned 90, black (20,30)-(60,50). */
    private File twoPages() throws Exception {
        File file = tmp.newFile();
        try (PDDocument pd = new PDDocument()) {
            addPage(pd, new PDRectangle(595, 842), 0, 100, 600, 100, 100);
            // The filled rectangle is 40 by 20, so it covers (20,30)-(60,50) on a page rotated 90
            // degrees.
            addPage(pd, new PDRectangle(300, 400), 90, 20, 30, 40, 20);
            pd.save(file);
        }
        return file;
    }

    private void addPage(PDDocument pd, PDRectangle box, int rotation, float x, float y, float w, float h) throws Exception {
        PDPage page = new PDPage(box);
        page.setRotation(rotation);
        pd.addPage(page);
        try (PDPageContentStream cs = new PDPageContentStream(pd, page)) {
            cs.addRect(x, y, w, h);
            cs.fill();
        }
    }

    @Test
    public void opensPagesWithSizesAndRendersThemAsShown() throws Exception {
        File file = twoPages();
        SPDocument doc = new SPDocument();
        assertEquals(SPConstant.E_OK, doc.open(file.getPath()));
        assertEquals(2, doc.getPages().getCount());
        // No crop box is set, so the PDF default makes the crop box equal the 300x400 media box.
        SPRect box = doc.getPageBounds(1, SPBoxEnum.CROP);
        assertEquals(300, box.width(), 0);
        assertEquals(400, box.height(), 0);
        assertEquals(90, doc.getPageRotate(1));

        // as PageRenderer asks: dpi 144 (2 pixels a point), a region of the page in those pixels
        Bitmap bmp = doc.renderPageToBitmap(0, 144, new Rect(100, 200, 500, 600));
        // Bitmap pixels are relative to the region's corner (100,200).
        assertEquals(Color.BLACK, bmp.getPixel(300 - 100, 384 - 200));
        // Device x 450 is user x 225, to the right of the square.
        assertEquals(Color.WHITE, bmp.getPixel(450 - 100, 384 - 200));
        // the turned page is drawn turned clockwise: user (25,45) shows at (45,25)
        bmp = doc.renderPageToBitmap(1, 72, new Rect(0, 0, 400, 300));
        assertEquals(Color.BLACK, bmp.getPixel(45, 25));

        SPDocument fromBytes = new SPDocument();
        assertEquals(SPConstant.E_OK, fromBytes.open(Files.readAllBytes(file.toPath())));
        assertEquals(2, fromBytes.getPages().getCount());
    }

    @Test
    public void devicePointsMapToPdfSpaceAndBack() throws Exception {
        SPDocument doc = new SPDocument();
        doc.open(twoPages().getPath());
        SPPage page = doc.getPages().getPage(0);
        float[] pt = {300, 384};
        // The 2 matches the 2 pixels a point used above, so device (300,384) lands on the square's
        // centre in user space.
        page.transformDevToPage(2, 0, pt);
        page.transformPointPageToUser(pt);
        assertArrayEquals(new float[] {150, 650}, pt, 0.01f);
        page.transformPointUserToPage(pt);
        page.transformPageToDev(2, 0, pt);
        assertArrayEquals(new float[] {300, 384}, pt, 0.01f);

        // For the rotated page, page point (45,25) maps to user (25,45), matching where the render
        // showed the black rectangle.
        pt = new float[] {45, 25};
        doc.getPages().getPage(1).transformPointPageToUser(pt);
        assertArrayEquals(new float[] {25, 45}, pt, 0.01f);
    }
}
