/*
 * Exercises the handwriting and signature paths of IAppPDFView on a two-page PDF. Strokes are
 * drawn with synthetic touch events on the page view, on overlay pads, in an area frame, on a
 * signature bar pad and on a pen layout, then saved and read back with PDFBox. line turns page
 * user-space points into the target view's coordinates through onScreen and the two views' window
 * positions, and drag sends the DOWN, MOVE and UP events. After saving, the tests reload the file
 * and find stamps by point with stampAt, inspect their appearance streams with ap, or render the
 * page and look for dark pixels with inked. A stroke is checked at its midpoint, for example (150,
 * 325) for the line from (100, 300) to (200, 350).
 */
package com.almetix.iapppdf.ui.viewer;

import static com.almetix.iapppdf.ui.viewer.IAppPDFViewDocJobsTest.find;
import static com.almetix.iapppdf.ui.viewer.IAppPDFViewDocJobsTest.onScreen;
import static com.almetix.iapppdf.ui.viewer.IAppPDFViewDocJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.graphics.RectF;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;

import com.almetix.iapppdf.R;
import com.almetix.iapppdf.SPHandwritingViews;
import com.almetix.iapppdf.listener.OnClickLocateViewOkBtnListener;
import com.ebensz.eink.api.PennableLayout;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.viewer.SPView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IAppPDFViewInkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The folder the view writes its images to; the host makes it, as IAppPDFActivity does on start. */
    @Before
    public void signatureFolder() {
        new File(Environment.getExternalStorageDirectory(), "kgpdffiles/tempsignatures").mkdirs();
    }

    /**
     * A single-pointer event with the given tool type and full pressure, so tests can send stylus
     * and finger input alike.
     */
    private static MotionEvent event(int action, float x, float y, int tool) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.toolType = tool;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = x;
        pc.y = y;
        pc.pressure = 1;
        long t = SystemClock.uptimeMillis();
        // The arguments after the coords are meta state 0, button state 0, x and y precision 1,
        // device 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(t, t, action, 1, new MotionEvent.PointerProperties[] {pp},
                new MotionEvent.PointerCoords[] {pc}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A line drawn on the target from one of its points to another (stylus or finger). */
    static void drag(View target, float x0, float y0, float x1, float y1, int tool) {
        target.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x0, y0, tool));
        // Ten MOVE steps at even fractions of the way: from (0,0) to (100,50) they fall at (10,5),
        // (20,10) ... (100,50), so the last move already reaches the end point.
        for (int i = 1; i <= 10; i++)
            target.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, tool));
        target.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x1, y1, tool));
    }

    /** A line drawn on the target from one user-space point of page 1 to another. */
    static void line(View target, IAppPDFView view, float x0, float y0, float x1, float y1, int tool) {
        // The points come from onScreen for page index 0; the offset below moves them from the
        // SPView's frame into the target's.
        float[] a = onScreen(view, 0, x0, y0), b = onScreen(view, 0, x1, y1);
        int[] at = new int[2], pages = new int[2];
        target.getLocationInWindow(at);
        find(view, SPView.class).getLocationInWindow(pages);
        // dx, dy is where the SPView sits relative to the target in the window; an SPView at
        // (0,120) over a target at (0,0) adds 120 to each y.
        float dx = pages[0] - at[0], dy = pages[1] - at[1];
        drag(target, a[0] + dx, a[1] + dy, b[0] + dx, b[1] + dy, tool);
    }

    private File pdf() throws Exception {
        return IAppPDFViewTest.twoPages(tmp.newFile("ink.pdf"), null);
    }

    /** The content of the annotation's normal appearance. */
    static String ap(PDAnnotation annot) throws Exception {
        // Decoded with the platform charset; PDF operators are ASCII, so substring checks on them
        // work.
        return new String(annot.getNormalAppearanceStream().getContentStream().toByteArray());
    }

    private static boolean inside(PDRectangle r, float x, float y) {
        // Bounds are inclusive on all four sides.
        return r.getLowerLeftX() <= x && x <= r.getUpperRightX() && r.getLowerLeftY() <= y && y <= r.getUpperRightY();
    }

    /** The stamp over the user-space point, or null. */
    static PDAnnotation stampAt(List<PDAnnotation> annots, float x, float y) {
        // Returns the first matching stamp in page order; annotations of any other subtype are
        // skipped.
        for (PDAnnotation a : annots)
            if ("Stamp".equals(a.getSubtype()) && inside(a.getRectangle(), x, y))
                return a;
        return null;
    }

    @Test
    public void strokesDrawnInTheViewAreSavedAndUndoneStrokesAreNot() throws Exception {
        File file = pdf();
        IAppPDFView view = open(file.getPath(), "alice");
        SPView pages = find(view, SPView.class);
        // A one-element array, so the lambda can store the JSON it is handed.
        JSONArray[] saved = new JSONArray[1];
        view.setOnHandwritingSavedListener(datas -> saved[0] = datas);
        view.openHandwriting();
        // Two strokes in page-1 user space; the undo below takes back the later one, around
        // (425,525).
        line(pages, view, 100, 300, 200, 350, MotionEvent.TOOL_TYPE_STYLUS);
        line(pages, view, 400, 500, 450, 550, MotionEvent.TOOL_TYPE_STYLUS);
        assertTrue(view.isHaveHandwriting());
        view.undoHandwriting();
        assertTrue(view.isCanRedo());
        view.doSaveHandwriting();
        IAppPDFViewTest.settle();
        // The listener reports pages one-based, so the first stroke's page is 1, while PDFBox's
        // index below is 0.
        assertEquals(1, saved[0].getJSONObject(0).getInt("pageNo"));
        // Saving the handwriting clears the undo history.
        assertFalse(view.isCanUndo());
        // 0 is the saveDocument result that every test here expects.
        assertEquals(0, view.saveDocument());

        try (PDDocument pd = Loader.loadPDF(file)) {
            List<PDAnnotation> annots = pd.getPage(0).getAnnotations();
            // One annotation, covering the kept stroke's midpoint but not the undone stroke's.
            assertEquals(1, annots.size());
            assertTrue(inside(annots.get(0).getRectangle(), 150, 325));
            assertFalse(inside(annots.get(0).getRectangle(), 425, 525));
        }
        // Reopening as the same user shows the author stored on the saved annotation;
        // getAnnotationList takes a one-based page.
        assertEquals("alice", open(file.getPath(), "alice").getAnnotationList(1).get(0).getAuthorName());
    }

    @Test
    public void strokesOfTwoColoursInOneStampAreEachClosedInTheirOwnColour() throws Exception {
        File file = pdf();
        IAppPDFView view = open(file.getPath(), "alice");
        SPView pages = find(view, SPView.class);
        // Vector mode keeps the strokes as path operators, which the q/Q count below depends on.
        view.setVectorSign(true);
        view.openHandwriting();
        line(pages, view, 100, 300, 200, 350, MotionEvent.TOOL_TYPE_STYLUS);
        // The second stroke, 30 points above the first, is drawn in red.
        view.setPenColor(Color.RED);
        line(pages, view, 100, 330, 200, 380, MotionEvent.TOOL_TYPE_STYLUS);
        view.doSaveHandwriting();
        IAppPDFViewTest.settle();
        assertEquals(0, view.saveDocument());

        try (PDDocument pd = Loader.loadPDF(file)) {
            // (150, 340) lies between the two strokes' midpoints, (150,325) and (150,355), so it
            // finds the one stamp holding both.
            String ops = ap(stampAt(pd.getPage(0).getAnnotations(), 150, 340));
            // split with limit -1 keeps trailing empty pieces, so pieces minus one counts every
            // occurrence: two q/Q pairs, one per colour.
            assertEquals(2, ops.split("q\n", -1).length - 1);
            assertEquals(2, ops.split("Q", -1).length - 1);
        }
    }

    /** What a host does: a pad of its own over the view, handed over with openHandWriteAnnotation. */
    static PDFHandWriteView pad(IAppPDFView view) throws InterruptedException {
        // The pad fills a FrameLayout, and the view receives the layout together with the pad.
        PDFHandWriteView pad = new PDFHandWriteView(view.getContext());
        FrameLayout layout = new FrameLayout(view.getContext());
        layout.addView(pad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.openHandWriteAnnotation(layout, pad);
        IAppPDFViewTest.settle();
        return pad;
    }

    @Test
    public void overlaySavedAsVectorAsImageAndIntoAFieldLandsWhereDrawn() throws Exception {
        File file = pdf();
        IAppPDFView view = open(file.getPath(), "alice");
        // Signature field sign on page index 0, spanning (300,100) to (400,150); the test reads
        // (350,125) as its centre.
        view.addField(SPFields.FieldType.SIGNATURE, 0, new float[] {300, 100, 400, 150}, "sign");
        view.setVectorSign(true);
        PDFHandWriteView pad = pad(view);
        line(pad, view, 100, 300, 200, 350, MotionEvent.TOOL_TYPE_FINGER);
        // Saves the first overlay in vector mode; a fresh pad is made for each following save.
        view.doSaveHandwriteInfo(true, false, pad);
        IAppPDFViewTest.settle();
        // With vector mode off, the next stroke is saved as an image.
        view.setVectorSign(false);
        pad = pad(view);
        line(pad, view, 400, 500, 450, 550, MotionEvent.TOOL_TYPE_FINGER);
        view.doSaveHandwriteInfo(true, false, pad);
        IAppPDFViewTest.settle();
        pad = pad(view);
        line(pad, view, 100, 100, 150, 150, MotionEvent.TOOL_TYPE_FINGER);
        // The third stroke goes into the field sign instead of a free stamp.
        view.doSaveSignByFieldName(pad, "sign");
        IAppPDFViewTest.settle();
        // Closes the last pad before the document is written.
        view.doCloseHandwriteInfo(null, pad);
        assertEquals(0, view.saveDocument());

        try (PDDocument pd = Loader.loadPDF(file)) {
            List<PDAnnotation> annots = pd.getPage(0).getAnnotations();
            // Four annotations in all, from the added field and the three saves.
            assertEquals(4, annots.size());
            // " l" is the PDF line-to operator, so this stamp holds a vector path; "Do" paints an
            // XObject, here the stroke's image.
            assertTrue(ap(stampAt(annots, 150, 325)).contains(" l"));
            assertTrue(ap(stampAt(annots, 425, 525)).contains("Do"));
            // The stamp over the field's centre carries the user name in its T entry.
            assertEquals("alice", stampAt(annots, 350, 125).getCOSObject().getString(COSName.T));
        }
    }

    /** Whether the saved page shows ink within 3 points of the user-space point. */
    private static boolean inked(File file, float x, float y) throws Exception {
        try (PDDocument pd = Loader.loadPDF(file)) {
            // renderImage at its default scale gives one pixel per point, so user-space x maps
            // straight to a column and y is flipped: row = height - y.
            BufferedImage page = new PDFRenderer(pd).renderImage(0);
            // Searches a 7x7 pixel box and counts a pixel as ink when its blue channel, the lowest
            // byte of the RGB value, is below 128.
            for (int dy = -3; dy <= 3; dy++)
                for (int dx = -3; dx <= 3; dx++)
                    if ((page.getRGB(Math.round(x) + dx, page.getHeight() - Math.round(y) + dy) & 0xff) < 128)
                        return true;
        }
        return false;
    }

    @Test
    public void eraserOverASavedStampTakesOutTheStrokeItCrosses() throws Exception {
        File file = pdf();
        IAppPDFView view = open(file.getPath(), "alice");
        view.setVectorSign(true);
        PDFHandWriteView pad = pad(view);
        line(pad, view, 100, 300, 200, 350, MotionEvent.TOOL_TYPE_FINGER);
        line(pad, view, 100, 400, 200, 450, MotionEvent.TOOL_TYPE_FINGER);
        // Both strokes are saved together as vector ink.
        view.doSaveHandwriteInfo(true, false, pad);
        IAppPDFViewTest.settle();
        pad = pad(view);
        // A fresh pad is switched to erasing saved annotations, then the first line is traced
        // over.
        view.setKgHandwriteViewEraserAnnot(pad);
        pad.doEarseHandwriteInfo();
        line(pad, view, 100, 300, 200, 350, MotionEvent.TOOL_TYPE_FINGER);
        // The pad is not saved separately; saveDocument alone writes the erased result.
        assertEquals(0, view.saveDocument());

        // The erased stroke's midpoint is blank, while the other stroke saved with it is still
        // drawn.
        assertFalse(inked(file, 150, 325));
        assertTrue(inked(file, 150, 425));
    }

    @Test
    public void penChosenInTheOverlaysSettingsWindowColoursTheNextSavedStrokes() throws Exception {
        File file = pdf();
        IAppPDFView view = open(file.getPath(), "alice");
        view.setVectorSign(true);
        // This pad only opens the settings popup; the choice must carry over to the pad made
        // afterwards.
        pad(view).doSettingHandwriteInfo();
        // The settings popup is the latest PopupWindow; palette item 8 is picked and the window
        // closed, and the stroke colour checked below must then be pure red.
        View settings = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((GridView) settings.findViewById(R.id.pen_color_selector)).performItemClick(null, 8, 8);
        settings.findViewById(R.id.btn_close_setting).performClick();
        PDFHandWriteView pad = pad(view);
        line(pad, view, 100, 300, 200, 350, MotionEvent.TOOL_TYPE_FINGER);
        view.doSaveHandwriteInfo(true, false, pad);
        IAppPDFViewTest.settle();
        assertEquals(0, view.saveDocument());

        try (PDDocument pd = Loader.loadPDF(file)) {
            // RG sets the stroke colour in RGB, so 1.0 0.0 0.0 is red.
            assertTrue(ap(stampAt(pd.getPage(0).getAnnotations(), 150, 325)).contains("1.0 0.0 0.0 RG"));
        }
    }

    @Test
    public void areaPadLandsUnderItsFrameAndIsDiscardedWhenClosedWithoutSaving() throws Exception {
        File file = pdf();
        IAppPDFView view = open(file.getPath(), "alice");
        // First area session: its stroke is dropped by closing the area without saving.
        view.openAreaHandwrite(view.getContext());
        PDFHandWriteView pad = pad(view);
        drag(pad, 50, 50, 150, 100, MotionEvent.TOOL_TYPE_FINGER);
        view.closeAreaHandwrite();
        view.openAreaHandwrite(view.getContext());
        // The second session's frame in view pixels, read before the frame is closed with a save.
        RectF frame = new RectF(find(view, AreaView.class).getFloatFrameRect());
        view.closeAreaHandwrite(pad, true);
        IAppPDFViewTest.settle();
        assertEquals(0, view.saveDocument());

        // Screen y grows downward, so the frame's bottom-left maps to the annotation's lower-left
        // corner and its top-right to the upper-right.
        PointF low = new PointF(frame.left, frame.bottom), high = new PointF(frame.right, frame.top);
        view.coordinateViewToUser(0, low);
        view.coordinateViewToUser(0, high);
        try (PDDocument pd = Loader.loadPDF(file)) {
            List<PDAnnotation> annots = pd.getPage(0).getAnnotations();
            // Only the saved area is on the page; the discarded session left nothing.
            assertEquals(1, annots.size());
            PDRectangle r = annots.get(0).getRectangle();
            // Each corner must match the converted frame within 1 point.
            assertEquals(low.x, r.getLowerLeftX(), 1);
            assertEquals(low.y, r.getLowerLeftY(), 1);
            assertEquals(high.x, r.getUpperRightX(), 1);
            assertEquals(high.y, r.getUpperRightY(), 1);
        }
    }

    @Test
    public void signaturePadOverThePagesSavesWhatIsLeftAfterUndoWhenOkIsPressed() throws Exception {
        File file = pdf();
        IAppPDFView view = open(file.getPath(), "alice");
        // The pad sits over the SPView and is added to the activity's content, not inside the
        // view.
        SPHandwritingViews pad = new SPHandwritingViews(view.getContext(), find(view, SPView.class));
        ((Activity) view.getContext()).addContentView(pad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        IAppPDFViewTest.settle();
        line(pad, view, 100, 300, 200, 350, MotionEvent.TOOL_TYPE_FINGER);
        line(pad, view, 400, 500, 450, 550, MotionEvent.TOOL_TYPE_FINGER);
        // The button bar is the parent of the pad's first ImageButton; child 1 is pressed before
        // child 0, matching undo then OK in the test's name.
        ViewGroup bar = (ViewGroup) find(pad, ImageButton.class).getParent();
        bar.getChildAt(1).performClick();
        bar.getChildAt(0).performClick();
        assertEquals(0, view.saveDocument());

        try (PDDocument pd = Loader.loadPDF(file)) {
            List<PDAnnotation> annots = pd.getPage(0).getAnnotations();
            assertEquals(1, annots.size());
            assertTrue(inside(annots.get(0).getRectangle(), 150, 325));
            assertFalse(inside(annots.get(0).getRectangle(), 425, 525));
            // The saved stroke is a vector path.
            assertTrue(ap(annots.get(0)).contains(" l"));
        }
    }

    @Test
    public void locateFramesOkReportsThePageAndARectangleInsideIt() throws Exception {
        IAppPDFView view = open(pdf().getPath(), "alice");
        float[][] got = new float[1][];
        view.setOnClickLocateViewOkBtnListener(new OnClickLocateViewOkBtnListener() {
            // Stores the page and rectangle as one float array for the assertions.
            public void clickOkBtn(int page, float x, float y, float w, float h) {
                got[0] = new float[] {page, x, y, w, h};
            }

            public void clickCancelBtn(int page, float x, float y, float w, float h) {
            }
        });
        // A 40x20 bitmap is the picture to place.
        view.openLocateSignature(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 3f, Color.GRAY, true);
        View frame = find(view, LocateSignatureView.class);
        RectF start = new RectF(((LocateSignatureView) frame).getFloatFrame());
        // Drags the frame from its centre far toward the bottom-right, past the page's edge on
        // screen.
        drag(frame, start.centerX(), start.centerY(), 1000, 1000, MotionEvent.TOOL_TYPE_FINGER);
        ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's first child is expected to be the OK button that calls clickOkBtn.
        popup.getChildAt(0).performClick();
        assertEquals(0, got[0][0], 0);
        // x above 297 puts the frame in the right half of a page about 596 wide, and x+w and y+h
        // staying within 596 by 842 keep it inside the page.
        assertTrue(got[0][1] > 297 && got[0][1] + got[0][3] <= 596 && got[0][2] >= 0 && got[0][2] + got[0][4] <= 842);
    }

    @Test
    public void einkStrokesBecomeVectorStampsWhereDrawn() throws Exception {
        File file = pdf();
        IAppPDFView view = open(file.getPath(), "alice");
        // Turns on the pen-layout mode that openEBHandwriteView works in.
        view.setSupportEbenT7Mode(true);
        PennableLayout pen = view.openEBHandwriteView();
        view.setEBPenDeleteAnnot();
        line(pen, view, 100, 300, 200, 350, MotionEvent.TOOL_TYPE_STYLUS);
        // The first stroke is saved with doSaveEBHandwriteInfo; the second is saved with
        // doSaveEBHandwriteSync after setSaveRelativeVector(false), and both must end up as vector
        // stamps.
        view.doSaveEBHandwriteInfo(true);
        IAppPDFViewTest.settle();
        view.setSaveRelativeVector(false);
        pen = view.openEBHandwriteView();
        line(pen, view, 400, 500, 450, 550, MotionEvent.TOOL_TYPE_STYLUS);
        view.doSaveEBHandwriteSync(true);
        IAppPDFViewTest.settle();
        view.doCloseEBHandwriteView();
        assertEquals(0, view.saveDocument());

        try (PDDocument pd = Loader.loadPDF(file)) {
            List<PDAnnotation> annots = pd.getPage(0).getAnnotations();
            assertEquals(2, annots.size());
            assertTrue(ap(stampAt(annots, 150, 325)).contains(" l"));
            assertTrue(ap(stampAt(annots, 425, 525)).contains(" l"));
            // The second annotation in page order carries the user name in T.
            assertEquals("alice", annots.get(1).getCOSObject().getString(COSName.T));
        }
    }

    @Test
    public void savingWithNothingDrawnLeavesTheDocumentUnchanged() throws Exception {
        File file = pdf();
        IAppPDFView view = open(file.getPath(), "alice");
        view.setSupportEbenT7Mode(true);
        view.openEBHandwriteView();
        // Saving an empty pen layout returns 0.
        assertEquals(0, view.doSaveEBHandwriteInfo(true));
        // An empty pad saved into the field name sign, and an empty handwriting save, must also
        // change nothing.
        view.doSaveSignByFieldName(pad(view), "sign");
        view.openHandwriting();
        view.doSaveHandwriting();
        IAppPDFViewTest.settle();
        // Neither the modified flag nor page 1's annotation list shows any change.
        assertFalse(view.isDocumentModified());
        assertTrue(view.getAnnotationList(1).isEmpty());
    }
}
