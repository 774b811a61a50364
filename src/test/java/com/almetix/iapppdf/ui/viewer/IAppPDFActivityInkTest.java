/*
 * Exercises the viewer's ink and signature input under Robolectric: handwriting layers in image
 * and vector form, the area, duplex and signature pads, common signatures, the e-ink layer and the
 * T7 immediate-vector path. Each test builds a one-page PDF holding a signature field and a word
 * to aim at, then starts the host activity with chosen boolean extras. It draws by dispatching
 * synthetic touch sequences and saves. It then reloads the file with PDFBox to check the page's
 * non-widget annotations: their count, whether they cover the drawn area within a 5-point margin
 * and, for vector output, the path operators in their appearance streams.
 */
package com.almetix.iapppdf.ui.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.almetix.iapppdf.R;
import com.almetix.iapppdf.StartActivity;
import com.almetix.iapppdf.company.imagecontrol.PDFEditManager;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IAppPDFActivityInkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** One A4 page with the signature field Signature2 at (300,100)-(500,200) and the word "needle" at (100,700). */
    private File pdf() throws Exception {
        File file = tmp.newFile("ink.pdf");
        try (PDDocument pd = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            pd.addPage(page);
            PDAcroForm form = new PDAcroForm(pd);
            pd.getDocumentCatalog().setAcroForm(form);
            PDSignatureField field = new PDSignatureField(form);
            field.setPartialName("Signature2");
            PDAnnotationWidget widget = field.getWidgets().get(0);
            // PDRectangle takes x, y, width, height, so the field spans x 300..500 and y 100..200
            // in PDF space; its middle, 400, 150, is where signature-pad ink must land.
            widget.setRectangle(new PDRectangle(300, 100, 200, 100));
            widget.setPage(page);
            page.getAnnotations().add(widget);
            form.getFields().add(field);
            try (PDPageContentStream cs = new PDPageContentStream(pd, page)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                // The baseline starts at 100, 700, so the 24-point word sits just above y 700; the
                // text test checks the point 140, 708 on it.
                cs.newLineAtOffset(100, 700);
                cs.showText("needle");
                cs.endText();
            }
            pd.save(file);
        }
        return file;
    }

    /** Started with the boolean extras named set. */
    private StartActivity.Host start(File file, String... on) throws Exception {
        // AsyncTask work runs directly on the calling thread, so background jobs finish inside
        // setup and settle and the tests need not wait for them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).putExtra("userName", "admin")
                .putExtra("copyRight", "host-licence");
        for (String extra : on)
            intent.putExtra(extra, true);
        StartActivity.Host host = Robolectric.buildActivity(StartActivity.Host.class, intent).setup().get();
        IAppPDFViewTest.settle();
        return host;
    }

    private static MotionEvent event(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The long obtain form with pressure 1, size 1, meta state 0, precision 1, device 0 and no
        // edge flags; down time and event time are equal.
        return MotionEvent.obtain(t, t, action, x, y, 1, 1, 0, 1, 1, 0, 0);
    }

    /** A line drawn on the target between two of its points. */
    private static void drag(View target, float x0, float y0, float x1, float y1) {
        target.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x0, y0));
        // Ten MOVE steps at tenths of the way: from 50, 50 to 300, 120 each step adds 25 and 7,
        // and the tenth MOVE is already at the UP point.
        for (int i = 1; i <= 10; i++)
            target.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10));
        target.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x1, y1));
    }

    /** A line drawn on the target between two points of the page (points from its top left). */
    private static void line(View target, StartActivity.Host host, float x0, float y0, float x1, float y1) {
        // scale converts page points to pixels on the assumption that the page view's width covers
        // the 595-point A4 width.
        float scale = host.view.getWidth() / 595f;
        int[] at = new int[2], pages = new int[2];
        target.getLocationInWindow(at);
        host.view.getView().getLocationInWindow(pages);
        // The window-position difference between the page view and the target turns a page pixel
        // into a target-local one; if the target sits 20 px below the pages, dy is -20.
        float dx = pages[0] - at[0], dy = pages[1] - at[1];
        drag(target, x0 * scale + dx, y0 * scale + dy, x1 * scale + dx, y1 * scale + dy);
    }

    /** The annotations on page 1 of the file as saved, widgets aside. */
    private static List<PDAnnotation> stamps(File file) throws Exception {
        List<PDAnnotation> list = new ArrayList<>();
        // Widget annotations such as the Signature2 field are skipped, so the list holds only what
        // the test's drawing added.
        for (PDAnnotation a : Loader.loadPDF(Files.readAllBytes(file.toPath())).getPage(0).getAnnotations())
            if (!"Widget".equals(a.getSubtype()))
                list.add(a);
        return list;
    }

    private static boolean covers(PDAnnotation a, float x, float topDownY) {
        PDRectangle r = a.getRectangle();
        // y is flipped from top-down page points into PDF space with the A4 height 842, and every
        // edge gets a 5-point margin; topDownY 310 becomes y 532.
        float y = 842 - topDownY;
        return r.getLowerLeftX() - 5 <= x && x <= r.getUpperRightX() + 5 && r.getLowerLeftY() - 5 <= y && y <= r.getUpperRightY() + 5;
    }

    private static void save(StartActivity.Host host) throws Exception {
        // Settling first lets queued work from the last gesture finish, so its result is in the
        // document when saveDocument writes it.
        IAppPDFViewTest.settle();
        host.saveDocument();
    }

    @Test
    public void layerSavesItsStrokesAsAnImageAfterUndoingTheLast() throws Exception {
        File file = pdf();
        StartActivity.Host host = start(file);
        host.openHandwriteAnnotation();
        IAppPDFViewTest.settle();
        View pad = (View) host.handwriteView;
        // Two strokes are drawn, at top-down y 300-320 and y 600-620; after the undo only the
        // first may remain, so the one stamp must cover its middle, 175, 310, and not 175, 610.
        line(pad, host, 100, 300, 250, 320);
        line(pad, host, 100, 600, 250, 620);

        host.findViewById(R.id.btn_undo).performClick();
        IAppPDFViewTest.settle();
        // doSaveHandwriteInfo returns 0 when the layer had ink to save; the empty-layer test
        // expects 1.
        assertEquals(0, host.doSaveHandwriteInfo(true));
        save(host);

        List<PDAnnotation> stamps = stamps(file);
        assertEquals(1, stamps.size());
        assertTrue(covers(stamps.get(0), 175, 310));
        assertFalse(covers(stamps.get(0), 175, 610));
    }

    @Test
    public void layerSavesItsStrokesAsVector() throws Exception {
        File file = pdf();
        StartActivity.Host host = start(file, "isVectorSign");
        host.openHandwriteAnnotation();
        IAppPDFViewTest.settle();
        line((View) host.handwriteView, host, 100, 300, 250, 320);

        assertEquals(0, host.doSaveHandwriteInfo(true));
        save(host);

        PDAnnotation stamp = stamps(file).get(0);
        assertTrue(covers(stamp, 175, 310));
        String ops = new String(stamp.getNormalAppearanceStream().getContentStream().toByteArray());
        // An m followed by a line break is the moveto operator and RG sets the stroke colour, so
        // the stamp draws paths rather than only an image.
        assertTrue(ops.contains(" m \n") && ops.contains(" RG"));
    }

    @Test
    public void savingAnEmptyLayerWritesNothing() throws Exception {
        File file = pdf();
        StartActivity.Host host = start(file);
        host.openHandwriteAnnotation();

        // With no stroke drawn, the save reports 1 and adds no annotation.
        assertEquals(1, host.doSaveHandwriteInfo(true));
        save(host);

        assertTrue(stamps(file).isEmpty());
    }

    @Test
    public void areaPadInkLandsUnderItsFrame() throws Exception {
        File file = pdf();
        StartActivity.Host host = start(file);
        host.openAreaHandwrite(200, false, false);
        IAppPDFViewTest.settle();
        drag((View) host.mAreaHandwriteWindow.getView(), 50, 50, 300, 120);
        // The frame rectangle is read in view pixels before saving; dividing its centre by scale
        // gives the page point the stamp must cover.
        RectF frame = host.mAreaHandwriteWindow.getAreaFrameView().getFloatFrameRect();

        host.findViewById(R.id.port_save).performClick();
        save(host);

        float scale = host.view.getWidth() / 595f;
        List<PDAnnotation> stamps = stamps(file);
        assertEquals(1, stamps.size());
        assertTrue(covers(stamps.get(0), frame.centerX() / scale, frame.centerY() / scale));
    }

    @Test
    public void areaPadWithItsTextLineLeftEmptyIsStillSaved() throws Exception {
        File file = pdf();
        StartActivity.Host host = start(file);
        // Same steps as the previous test but with the first flag set, the case the test name ties
        // to an empty text line; one stamp must still be saved.
        host.openAreaHandwrite(200, true, false);
        IAppPDFViewTest.settle();
        drag((View) host.mAreaHandwriteWindow.getView(), 50, 50, 300, 120);

        host.findViewById(R.id.port_save).performClick();
        save(host);

        assertEquals(1, stamps(file).size());
    }

    @Test
    public void areaPadVectorLinesAreScaledLikeTheirPoints() throws Exception {
        File file = pdf();
        StartActivity.Host host = start(file, "isVectorSign");
        host.openAreaHandwrite(200, false, false);
        IAppPDFViewTest.settle();
        drag((View) host.mAreaHandwriteWindow.getView(), 50, 50, 300, 120);

        host.findViewById(R.id.port_save).performClick();
        save(host);

        String ops = new String(stamps(file).get(0).getNormalAppearanceStream().getContentStream().toByteArray());
        // widest is the largest line width written as N w, and minX and maxX span the x operands
        // of every moveto and lineto.
        float widest = 0, minX = Float.MAX_VALUE, maxX = 0;
        for (Matcher w = Pattern.compile("([\\d.]+) w").matcher(ops); w.find(); )
            widest = Math.max(widest, Float.parseFloat(w.group(1)));
        // Whatever scale the save applies, width and span change together: at half size a 5-point
        // width over a 125-point span still gives 10 / 250 = 0.04, within 0.005.
        for (Matcher m = Pattern.compile("([\\d.]+) [\\d.]+ [ml] ").matcher(ops); m.find(); ) {
            minX = Math.min(minX, Float.parseFloat(m.group(1)));
            maxX = Math.max(maxX, Float.parseFloat(m.group(1)));
        }
        // as in the pad: a pen 10 px wide (getPenWidth's default) on a line 250 px long
        assertEquals(10f / 250, widest / (maxX - minX), 0.005);
    }

    @Test
    public void duplexPadInkIsSaved() throws Exception {
        File file = pdf();
        StartActivity.Host host = start(file);
        host.openDuplexHandwrite(100, 400, 200);
        IAppPDFViewTest.settle();
        View scroller = host.findViewById(R.id.handwrite_hsv);
        // The drag runs right to left, from 300 to 50 in the scroller's own coordinates, the
        // direction that would scroll it if the scroller took the gesture.
        drag(scroller, 300, 100, 50, 110);
        // the stroke stays with the pen: the magnifier is scrolled by the pad only
        assertEquals(0, scroller.getScrollX());

        host.findViewById(R.id.magnifer_save).performClick();
        save(host);

        assertEquals(1, stamps(file).size());
    }

    @Test
    public void signaturePadInkLandsInTheNamedField() throws Exception {
        File file = pdf();
        StartActivity.Host host = start(file);
        host.openSignature();
        IAppPDFViewTest.settle();
        View pad = (View) host.mSignatureWindows.getView();
        drag(pad, 50, 50, 200, 120);

        // The save button is looked up from the pad's root view rather than from the activity.
        pad.getRootView().findViewById(R.id.btn_save).performClick();
        save(host);

        List<PDAnnotation> stamps = stamps(file);
        assertEquals(1, stamps.size());
        // covers takes top-down y, so 842 - 150 maps back to PDF y 150, the middle of Signature2
        // at x 400.
        assertTrue(covers(stamps.get(0), 400, 842 - 150));
    }

    @Test
    public void signaturePadInkLandsOnTheText() throws Exception {
        File file = pdf();
        StartActivity.Host host = start(file);
        host.openSignatureInText("needle", 0.2f);
        IAppPDFViewTest.settle();
        View pad = (View) host.mSignatureWindows.getView();
        drag(pad, 50, 50, 200, 120);

        pad.getRootView().findViewById(R.id.btn_save).performClick();
        save(host);

        List<PDAnnotation> stamps = stamps(file);
        assertEquals(1, stamps.size());
        // The point 140, 708 in PDF space lies on the word drawn at 100, 700 in 24-point
        // Helvetica.
        assertTrue(covers(stamps.get(0), 140, 842 - 708));
    }

    @Test
    public void savedCommonSignatureIsPlaced() throws Exception {
        File file = pdf();
        StartActivity.Host host = start(file);
        // A 60 x 30 black PNG named admin_1 is written into the commonsigns folder, giving the
        // picker's grid the entry at position 0 that the test clicks.
        File sign = new File(com.almetix.iapppdf.company.common.AlmetixConstant.FILEDIR_PATH + "/commonsigns/admin_1");
        Bitmap bitmap = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(sign)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ViewGroup frame = (ViewGroup) host.view.getView().getParent();
        float scale = host.view.getWidth() / 595f;

        // The edit view is added at page point 200, 300 converted to pixels; as the frame's newest
        // child it is the last one, and clicking it opens the popup whose grid item 0 is then
        // chosen.
        host.doAddSignEditView(200 * scale, 300 * scale, 200 * scale, 300 * scale, new PDFEditManager(host.getIntent(), host, host.getController()));
        frame.getChildAt(frame.getChildCount() - 1).performClick();
        GridView grid = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sign_grid);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        save(host);

        List<PDAnnotation> stamps = stamps(file);
        assertEquals(1, stamps.size());
        assertNotNull(stamps.get(0).getNormalAppearanceStream());
    }

    @Test
    public void newCommonSignatureKeepsItsInk() throws Exception {
        File file = pdf();
        StartActivity.Host host = start(file);
        File dir = new File(com.almetix.iapppdf.company.common.AlmetixConstant.FILEDIR_PATH + "/commonsigns/");
        // Names already in the folder are recorded so that only files this test creates are
        // inspected; list() is null when the folder does not exist yet.
        List<String> before = dir.list() == null ? new ArrayList<>() : Arrays.asList(dir.list());
        ViewGroup frame = (ViewGroup) host.view.getView().getParent();

        host.doAddSignEditView(200, 300, 200, 300, new PDFEditManager(host.getIntent(), host, host.getController()));
        frame.getChildAt(frame.getChildCount() - 1).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.new_sign).performClick();
        IAppPDFViewTest.settle();
        // The drawing pad sits in the popup that new_sign opens, so it is looked up from the
        // latest popup after settling.
        View pad = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.v_canvas);
        drag(pad, 50, 50, 200, 120);
        pad.getRootView().findViewById(R.id.btn_save).performClick();
        IAppPDFViewTest.settle();

        int dark = 0;
        for (File f : dir.listFiles())
            if (!before.contains(f.getName())) {
                Bitmap saved = BitmapFactory.decodeFile(f.getPath());
                for (int x = 0; x < saved.getWidth(); x++)
                    for (int y = 0; y < saved.getHeight(); y++) {
                        int p = saved.getPixel(x, y);
                        // A pixel counts as dark when its channels average below 128, that is r +
                        // g + b < 384; one dark pixel in a new file shows that the ink was kept.
                        if (Color.red(p) + Color.green(p) + Color.blue(p) < 384)
                            dark++;
                    }
            }
        assertTrue(dark > 0);
    }

    @Test
    public void eInkLayerStrokesAreSavedWithTheDocument() throws Exception {
        File file = pdf();
        // With isUseEbenSDK set, the stroke is drawn on the view with id ink, and
        // saveAllSignAndDocument must turn it into a vector stamp covering 175, 310, like the
        // handwriting layer.
        StartActivity.Host host = start(file, "isUseEbenSDK");
        line(host.findViewById(R.id.ink), host, 100, 300, 250, 320);

        host.saveAllSignAndDocument();
        IAppPDFViewTest.settle();
        deleteAll(new File("mnt"));

        PDAnnotation stamp = stamps(file).get(0);
        assertTrue(covers(stamp, 175, 310));
        String ops = new String(stamp.getNormalAppearanceStream().getContentStream().toByteArray());
        assertTrue(ops.contains(" m \n") && ops.contains(" RG"));
    }

    @Test
    public void saveAllWithoutTheEInkLayerSavesTheDocumentAndTellsTheHost() throws Exception {
        StartActivity.Host host = start(pdf());
        host.saveAllSignAndDocument();
        IAppPDFViewTest.settle();

        List<String> actions = new ArrayList<>();
        // The shadow application records each broadcast sent; both the save action and the
        // sign-finish action must be among them even without an e-ink layer.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            actions.add(sent.getAction());
        assertTrue(actions.contains("com.almetix.iapppdf.broadcast.savepdf"));
        assertTrue(actions.contains("com.almetix.iapppdf.broadcast.savesignfinish"));
    }

    @Test
    public void t7PenStrokesAreInsertedAsVectorAtOnce() throws Exception {
        // Build.MODEL is set to the T7 model along with the two extras, and
        // setAlmeTixSignVectorInfoParam is called before the stroke is drawn.
        ShadowBuild.setModel("EBEN T7");
        File file = pdf();
        StartActivity.Host host = start(file, "isSupportEbenT7Mode", "isSupportImmediatelyGetVector");
        host.setAlmeTixSignVectorInfoParam();
        line((View) host.handwriteView, host, 100, 300, 250, 320);

        host.doSaveVectorInfoImmediately(true);
        save(host);

        // a page-sized stamp whose strokes start where the pen went down
        String ops = new String(stamps(file).get(0).getNormalAppearanceStream().getContentStream().toByteArray());
        // The first moveto must be at x 100 and y 842 - 300 = 542 within 2 points, which holds
        // only when the stamp's coordinates equal page coordinates.
        Matcher start = Pattern.compile("([\\d.]+) ([\\d.]+) m").matcher(ops);
        assertTrue(start.find());
        assertEquals(100, Float.parseFloat(start.group(1)), 2);
        assertEquals(842 - 300, Float.parseFloat(start.group(2)), 2);
    }

    /** The save writes debug dumps under the relative path mnt/sdcard, as the code does on a device. */
    private static void deleteAll(File f) {
        // listFiles is null for a plain file or a missing path, which ends the recursion; children
        // are deleted first because a directory is deleted only once it is empty.
        File[] children = f.listFiles();
        for (File c : children == null ? new File[0] : children)
            deleteAll(c);
        f.delete();
    }
}
