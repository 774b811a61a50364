package com.almetix.iapppdf.ui.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;

import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPRect;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IAppPDFViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Page 1: 595x842 with a black square (100,600)-(200,700); page 2: 300x400. */
    public static File twoPages(File file, String userPassword) throws Exception {
        // PDFBox y runs upward, so the square sits near the top of the 842-high page.
        try (PDDocument pd = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(595, 842));
            pd.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(pd, page)) {
                cs.addRect(100, 600, 100, 100);
                cs.fill();
            }
            pd.addPage(new PDPage(new PDRectangle(300, 400)));
            // With a null password the file is written unencrypted; otherwise the fixed owner
            // password protects it with default permissions.
            if (userPassword != null)
                pd.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
            pd.save(file);
        }
        return file;
    }

    /** What a host does: the view in its activity, a copyRight set before opening. */
    private IAppPDFView host(String copyRight) {
        // pages are decoded in step with the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IAppPDFView view = new IAppPDFView(activity);
        view.setCopyRight(copyRight);
        activity.setContentView(view);
        return view;
    }

    /** Runs the main looper until the background page decoding and licence tasks are done. */
    public static void settle() throws InterruptedException {
        // Runs a fixed 20 rounds of about 50 ms each, not until a condition holds, so slower work
        // could still be pending afterwards.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The bounds of the dark pixels in the view's drawing, or null when there are none. */
    static Rect darkBounds(android.view.View view) {
        // The view must already be laid out with a non-zero size, because createBitmap rejects a
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Rect dark = null;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (Color.red(bitmap.getPixel(x, y)) < 64) {
                    // The first dark pixel seeds the rectangle and each later one widens it.
                    if (dark == null)
                        dark = new Rect(x, y, x + 1, y + 1);
                    dark.union(x, y);
                }
        return dark;
    }

    @Test
    public void opensTwoPagesAndShowsTheFirstRendered() throws Exception {
        IAppPDFView view = host("host-licence");
        // A return of 0 means the open succeeded.
        assertEquals(0, view.openDocument(twoPages(tmp.newFile("two.pdf"), null).getPath()));
        settle();

        assertEquals(2, view.getPageCount());
        SPRect box = view.getDocument().getPageBounds(0, SPBoxEnum.MEDIA);
        assertEquals(595, box.width(), 0.01);
        assertEquals(842, box.height(), 0.01);

        // The square's pixels map back into the square on page 1.
        Rect dark = darkBounds(view);
        assertNotNull(dark);
        PointF centre = new PointF(dark.exactCenterX(), dark.exactCenterY());
        // Converts in place from view pixels to page 0 user space. The square spans
        // (100,600)-(200,700), so its centre should come back as about (150,650), within 5 units.
        view.coordinateViewToUser(0, centre);
        assertEquals(150, centre.x, 5);
        assertEquals(650, centre.y, 5);
    }

    @Test
    public void jumpingToPageTwoTellsThePageChangeListener() throws Exception {
        IAppPDFView view = host("host-licence");
        view.openDocument(twoPages(tmp.newFile("two.pdf"), null).getPath());
        settle();
        List<String> pages = new ArrayList<>();
        // Each page change appends one string, so an empty list means no notification arrived.
        view.setOnPageChangeListener(pages::add);

        // Page indices are zero-based, so 1 is the second page.
        view.jumpToPage(1);
        settle();

        assertEquals(1, view.getCurrentPageNo());
        assertFalse(pages.isEmpty());
    }

    @Test
    public void passwordProtectedPdfOpensOnlyWithTheRightPassword() throws Exception {
        File file = twoPages(tmp.newFile("locked.pdf"), "secret");
        // Uses a separate host, so the later correct-password open starts on a view that has not
        // seen a failed attempt.
        assertTrue(host("host-licence").openAuthenticateDocument(file.getPath(), "wrong") != 0);

        IAppPDFView view = host("host-licence");
        assertEquals(0, view.openAuthenticateDocument(file.getPath(), "secret"));
        assertEquals(2, view.getPageCount());
    }

    @Test
    public void withoutCopyRightReadOnlyWithOneTheRefusalShowsOverThePage() throws Exception {
        File file = twoPages(tmp.newFile("two.pdf"), null);
        IAppPDFView readOnly = host("");
        readOnly.openDocument(file.getPath());
        settle();
        readOnly.insertTextAnnotation(0, 300, 300, "note", "user", "D:20240101000000", "id1");
        assertNull(readOnly.getDocument());
        assertFalse(readOnly.isDocumentModified());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        IAppPDFView licensed = host("not-a-licence");
        licensed.openDocument(file.getPath());
        settle();
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refusal.isShowing());
        assertNotNull(darkBounds(licensed));
    }
}
