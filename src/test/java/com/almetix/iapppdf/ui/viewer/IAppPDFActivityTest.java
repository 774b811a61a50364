/*
 * Opens generated PDFs in StartActivity.Host and checks page count, drawn position, zoom, outline
 * navigation, search and passwords. threePages writes a three-page A4 file with a black square on
 * page 1, a word on page 2, two outline entries and optional encryption. start runs the host on
 * that file with AsyncTasks inline. The tests then read back the host's page state, or measure
 * dark pixels on the page view through IAppPDFViewTest.darkBounds. Page numbers passed to and read
 * from the host are zero-based, while the page-change listener receives a one-based string.
 */
package com.almetix.iapppdf.ui.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.EditText;

import com.almetix.iapppdf.R;
import com.almetix.iapppdf.StartActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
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
public class IAppPDFActivityTest {
    /**
     * Each test gets its own folder for the generated file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Three 595x842 pages: a black square (100,600)-(200,700) on page 1, the word "needle" on
     * page 2; outline "One" to page 1 and "Three" to page 3.
     */
    private File threePages(String userPassword) throws Exception {
        // An unnamed file in the temporary folder, removed when the test ends.
        File file = tmp.newFile();
        try (PDDocument pd = new PDDocument()) {
            PDDocumentOutline outline = new PDDocumentOutline();
            pd.getDocumentCatalog().setDocumentOutline(outline);
            for (int i = 0; i < 3; i++)
                pd.addPage(new PDPage(PDRectangle.A4));
            try (PDPageContentStream cs = new PDPageContentStream(pd, pd.getPage(0))) {
                // addRect takes x, y, width, height: a 100-point square from (100,600) to
                // (200,700).
                cs.addRect(100, 600, 100, 100);
                cs.fill();
            }
            try (PDPageContentStream cs = new PDPageContentStream(pd, pd.getPage(1))) {
                cs.beginText();
                // Helvetica is one of the standard 14 fonts, so no font file needs embedding.
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                cs.newLineAtOffset(100, 700);
                cs.showText("needle");
                cs.endText();
            }
            // Indices 0 and 2 become the outline entries One and Three, in that order, so outline
            // entry 1 points at the third page.
            for (int page : new int[] {0, 2}) {
                PDPageFitDestination dest = new PDPageFitDestination();
                dest.setPage(pd.getPage(page));
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle(page == 0 ? "One" : "Three");
                item.setDestination(dest);
                outline.addLast(item);
            }
            // With a user password the file is encrypted and needs that password to open; the
            // owner password and the full AccessPermission stay fixed.
            if (userPassword != null)
                pd.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
            pd.save(file);
        }
        return file;
    }

    /** The host's subclass started by an Intent with the file and a licence string. */
    static StartActivity.Host start(File file) throws Exception {
        // AsyncTasks run on the calling thread, so the document has loaded when setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).putExtra("userName", "admin").putExtra("copyRight", "host-licence");
        StartActivity.Host host = Robolectric.buildActivity(StartActivity.Host.class, intent).setup().get();
        IAppPDFViewTest.settle();
        return host;
    }

    @Test
    public void showsPageOneWithItsSquareBehindTheLicenceRefusal() throws Exception {
        StartActivity.Host host = start(threePages(null));

        assertEquals(3, host.getPageCount());
        // The licence dialog is showing, yet the page below it has still been rendered.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // the page fills the view's width: 595 points to the view's pixels
        float scale = host.view.getWidth() / 595f;
        Rect dark = IAppPDFViewTest.darkBounds(host.view.getView());
        assertEquals(100 * scale, dark.left, 2);
        // The square's top edge is at PDF y 700; counted from the page's top that is 842 - 700 =
        // 142 points, so at scale 2 it sits 284 pixels down.
        assertEquals(142 * scale, dark.top, 2);
        // The 2-pixel tolerance absorbs rounding of the square's edges.
        assertEquals(100 * scale, dark.width(), 2);
    }

    @Test
    public void jumpToPageTellsThePageChangeListener() throws Exception {
        StartActivity.Host host = start(threePages(null));
        List<String> pages = new ArrayList<>();
        // Records, in order, each value the host passes to the listener.
        host.setOnPageChangeListener(pages::add);

        // Index 2 is the third page; the listener's last report is its one-based number "3".
        host.jumpToPage(2);

        assertEquals(2, host.getCurrentPageNo());
        assertEquals("3", pages.get(pages.size() - 1));
    }

    @Test
    public void zoomTwoDoublesThePageWidthOnScreen() throws Exception {
        StartActivity.Host host = start(threePages(null));
        // Width of the square in screen pixels at the starting zoom.
        int width = IAppPDFViewTest.darkBounds(host.view.getView()).width();

        host.setPageZoom(2);

        assertEquals(2, host.getPageZoom(), 0);
        // At zoom 2 the same square must measure twice as wide, within 2 pixels.
        assertEquals(2 * width, IAppPDFViewTest.darkBounds(host.view.getView()).width(), 2);
    }

    @Test
    public void outlineSecondEntryGoesToItsPage() throws Exception {
        StartActivity.Host host = start(threePages(null));

        // Outline entry 1 is Three, which points at the third page, index 2.
        host.gotoOutlineItem(host.getOutlineList().get(1));

        assertEquals("Three", host.getOutlineList().get(1).title);
        assertEquals(2, host.getCurrentPageNo());
    }

    @Test
    public void searchBarFindsAWordOnPageTwo() throws Exception {
        StartActivity.Host host = start(threePages(null));
        ((EditText) host.getSearchControls().findViewById(R.id.search_controls_edit)).setText("needle");

        // With the word typed in, next searches the document; needle is on the second page, index
        // 1.
        host.getSearchControls().findViewById(R.id.search_controls_next).performClick();

        assertEquals(1, host.getCurrentPageNo());
    }

    @Test
    public void passwordProtectedPdfOpensOnlyWithItsPassword() throws Exception {
        File file = threePages("secret");
        StartActivity.Host host = start(file);
        // Without a password the encrypted file opens with no pages instead of failing the start.
        assertEquals(0, host.getPageCount());

        // A wrong password also leaves zero pages; only the user password loads all three.
        host.reopenDocument(host, Uri.fromFile(file), "wrong");
        assertEquals(0, host.getPageCount());

        host.reopenDocument(host, Uri.fromFile(file), "secret");
        assertEquals(3, host.getPageCount());
    }
}
