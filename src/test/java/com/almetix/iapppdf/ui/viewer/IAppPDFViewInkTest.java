package com.almetix.iapppdf.ui.viewer;

import static com.almetix.iapppdf.ui.viewer.IAppPDFViewDocJobsTest.find;
import static com.almetix.iapppdf.ui.viewer.IAppPDFViewDocJobsTest.onScreen;
import static com.almetix.iapppdf.ui.viewer.IAppPDFViewDocJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sydanor.pdf.viewer.SPView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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

    private static MotionEvent event(int action, float x, float y, int tool) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.toolType = tool;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = x;
        pc.y = y;
        pc.pressure = 1;
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, 1, new MotionEvent.PointerProperties[] {pp},
                new MotionEvent.PointerCoords[] {pc}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A line drawn on the target from one user-space point of page 1 to another (stylus or finger). */
    static void line(View target, IAppPDFView view, float x0, float y0, float x1, float y1, int tool) {
        float[] a = onScreen(view, 0, x0, y0), b = onScreen(view, 0, x1, y1);
        int[] at = new int[2], pages = new int[2];
        target.getLocationInWindow(at);
        find(view, SPView.class).getLocationInWindow(pages);
        float dx = pages[0] - at[0], dy = pages[1] - at[1];
        target.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, a[0] + dx, a[1] + dy, tool));
        for (int i = 1; i <= 10; i++)
            target.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, a[0] + dx + (b[0] - a[0]) * i / 10,
                    a[1] + dy + (b[1] - a[1]) * i / 10, tool));
        target.dispatchTouchEvent(event(MotionEvent.ACTION_UP, b[0] + dx, b[1] + dy, tool));
    }

    private File pdf() throws Exception {
        return IAppPDFViewTest.twoPages(tmp.newFile("ink.pdf"), null);
    }

    /** The annotations on page 1 of the saved file, as PDFBox reads them. */
    private static List<PDAnnotation> annots(File file) throws Exception {
        try (PDDocument pd = Loader.loadPDF(file)) {
            return pd.getPage(0).getAnnotations();
        }
    }

    private static boolean inside(PDRectangle r, float x, float y) {
        return r.getLowerLeftX() <= x && x <= r.getUpperRightX() && r.getLowerLeftY() <= y && y <= r.getUpperRightY();
    }

    @Test
    public void strokesDrawnInTheViewAreSavedAndUndoneStrokesAreNot() throws Exception {
        File file = pdf();
        IAppPDFView view = open(file.getPath(), "alice");
        SPView pages = find(view, SPView.class);
        JSONArray[] saved = new JSONArray[1];
        view.setOnHandwritingSavedListener(datas -> saved[0] = datas);
        view.openHandwriting();
        line(pages, view, 100, 300, 200, 350, MotionEvent.TOOL_TYPE_STYLUS);
        line(pages, view, 400, 500, 450, 550, MotionEvent.TOOL_TYPE_STYLUS);
        assertTrue(view.isHaveHandwriting());
        view.undoHandwriting();
        assertTrue(view.isCanRedo());
        view.doSaveHandwriting();
        IAppPDFViewTest.settle();
        assertEquals(1, saved[0].getJSONObject(0).getInt("pageNo"));
        assertFalse(view.isCanUndo());
        assertEquals(0, view.saveDocument());

        List<PDAnnotation> annots = annots(file);
        assertEquals(1, annots.size());
        PDRectangle r = annots.get(0).getRectangle();
        assertTrue(inside(r, 150, 325));
        assertFalse(inside(r, 425, 525));
        assertEquals("alice", open(file.getPath(), "alice").getAnnotationList(1).get(0).getAuthorName());
    }
}
