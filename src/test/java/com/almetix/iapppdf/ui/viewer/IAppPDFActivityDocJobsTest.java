/*
 * Drives the viewer activity under Robolectric through its document jobs and reopens the saved
 * file with PDFBox to check the result. The jobs are text notes made by tapping, deletion rules
 * tied to a note's author, the annotation list, form filling and vector stamps, plus encryption,
 * blank pages, printing and page rendering. Each test builds its PDF in a temporary folder, starts
 * the host activity through IAppPDFActivityTest.start and acts through the host's methods or
 * simulated taps. It calls saveDocument before inspecting the file. Taps are given in top-down
 * page points; the A4 height of 842 converts them to PDF space.
 */
package com.almetix.iapppdf.ui.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.almetix.iapppdf.R;
import com.almetix.iapppdf.StartActivity;
import com.almetix.iapppdf.ui.viewer.views.MyPrintDocumentAdapter;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.cos.COSDictionary;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IAppPDFActivityDocJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Two A4 pages; on page 1 a black square, a text field "name" and a check box "agree". */
    private File form() throws Exception {
        File file = tmp.newFile();
        IAppPDFViewTest.twoPages(file, null);
        try (PDDocument pd = Loader.loadPDF(file)) {
            PDAcroForm form = new PDAcroForm(pd);
            pd.getDocumentCatalog().setAcroForm(form);
            PDTextField name = new PDTextField(form);
            name.setPartialName("name");
            PDCheckBox agree = new PDCheckBox(form);
            agree.setPartialName("agree");
            // The appearance entry carries a Yes and an Off state; PDFBox takes the check box's on
            // value from the key that is not Off, so without it the box could not read as checked.
            PDAppearanceEntry states = new PDAppearanceEntry(new COSDictionary());
            states.getCOSObject().setItem(COSName.getPDFName("Yes"), new PDAppearanceStream(pd));
            states.getCOSObject().setItem(COSName.Off, new PDAppearanceStream(pd));
            PDAppearanceDictionary ap = new PDAppearanceDictionary();
            ap.setNormalAppearance(states);
            PDTerminalField[] fields = {name, agree};
            // PDRectangle takes x, y, width, height: the text field spans x 300..500, y 500..530
            // and the box x 300..320, y 400..420, and the form test taps each at its middle.
            PDRectangle[] rects = {new PDRectangle(300, 500, 200, 30), new PDRectangle(300, 400, 20, 20)};
            for (int i = 0; i < 2; i++) {
                // Each new terminal field comes with one widget; it is given its rectangle and
                // page 1 and is listed both in the page's annotations and in the form's fields.
                PDAnnotationWidget w = fields[i].getWidgets().get(0);
                w.setRectangle(rects[i]);
                w.setPage(pd.getPage(0));
                pd.getPage(0).getAnnotations().add(w);
                form.getFields().add(fields[i]);
            }
            agree.getWidgets().get(0).setAppearance(ap);
            pd.save(file);
        }
        return file;
    }

    /** A tap on the page point x, y (points from the top left of page 1). */
    private static void tap(StartActivity.Host host, float x, float y) {
        View view = host.view.getView();
        // scale maps points to pixels on the assumption that the page fills the view's width of
        // 595 A4 points; both events are placed 4 pixels up and left of the scaled point.
        float scale = view.getWidth() / 595f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * scale - 4, y * scale - 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x * scale - 4, y * scale - 4, 0));
        // Advancing the main looper by 500 ms lets handlers posted or delayed by the tap run
        // before the test reads popups or state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static PDAnnotation onlyNote(File file) throws Exception {
        try (PDDocument pd = Loader.loadPDF(file)) {
            // Only annotations of subtype Text are kept, so widgets or other kinds on the page
            // never count as the note.
            return pd.getPage(0).getAnnotations(a -> "Text".equals(a.getSubtype())).get(0);
        }
    }

    @Test
    public void textNoteAddedByATapIsInTheReopenedFile() throws Exception {
        File file = IAppPDFViewTest.twoPages(tmp.newFile(), null);
        StartActivity.Host host = IAppPDFActivityTest.start(file);

        host.openTextAnnotation();
        tap(host, 300, 400);
        ((EditText) popup().findViewById(R.id.annot_text)).setText("a note");
        popup().findViewById(R.id.annot_save).performClick();
        host.saveDocument();

        PDAnnotation note = onlyNote(file);
        // The author key T must read admin, and the rectangle's left edge and top must sit at the
        // tap: x 300, and y 842 - 400 = 442 in PDF space, each within 2 points.
        assertEquals("admin", note.getCOSObject().getString(COSName.T));
        assertEquals("a note", note.getContents());
        assertEquals(300, note.getRectangle().getLowerLeftX(), 2);
        assertEquals(842 - 400, note.getRectangle().getUpperRightY(), 2);
    }

    @Test
    public void anotherUsersNoteIsNotDeleted() throws Exception {
        File file = IAppPDFViewTest.twoPages(tmp.newFile(), null);
        StartActivity.Host host = IAppPDFActivityTest.start(file);
        host.insertTextAnnotation(0, 300, 400, "kept", "admin", "2024-01-02 03:04:05", "id1");
        // userName is static, so changing it after the note exists makes the current user differ
        // from the note's author, admin.
        IAppPDFActivity.userName = "guest";

        // 305, 405 lands inside the note placed at 300, 400.
        tap(host, 305, 405);
        popup().findViewById(R.id.annot_delete).performClick();
        host.saveDocument();

        // The delete is refused with the different-user toast, and the note's contents survive the
        // save.
        assertEquals(host.getString(R.string.username_different_del), ShadowToast.getTextOfLatestToast());
        assertEquals("kept", onlyNote(file).getContents());
    }

    @Test
    public void ownNoteSelectedInFingerModeIsDeleted() throws Exception {
        File file = IAppPDFViewTest.twoPages(tmp.newFile(), null);
        StartActivity.Host host = IAppPDFActivityTest.start(file);
        host.insertTextAnnotation(0, 300, 400, "mine", "admin", "2024-01-02 03:04:05", "id1");

        host.openFingerAnnotation();
        tap(host, 305, 405);
        // In finger mode the tap selects the note and btn3 is pressed; setAnnotOpeFalse is called
        // before the save, after which page 1 must have no annotations.
        host.findViewById(R.id.btn3).performClick();
        host.setAnnotOpeFalse();
        host.saveDocument();

        try (PDDocument pd = Loader.loadPDF(file)) {
            assertEquals(0, pd.getPage(0).getAnnotations().size());
        }
    }

    @Test
    public void annotationListHoldsWhatWasAdded() throws Exception {
        StartActivity.Host host = IAppPDFActivityTest.start(IAppPDFViewTest.twoPages(tmp.newFile(), null));
        // insertTextAnnotation takes a 0-based page index and getAnnotationList a 1-based page
        // number: index 1 is page 2, which the list reports as the string 2.
        host.insertTextAnnotation(1, 100, 100, "hello", "admin", "2024-01-02 03:04:05", "id1");

        assertEquals(1, host.getAnnotationList(2).size());
        assertEquals("hello", host.getAnnotationList(2).get(0).getAnnoContent());
        assertEquals("2", host.getAnnotationList(2).get(0).getPageNo());
        assertEquals("2024-01-02 03:04:05", host.getAnnotationList(2).get(0).getCreateTime());
    }

    @Test
    public void fieldTypedInTheEditorAndTickedBoxAreSaved() throws Exception {
        File file = form();
        // The static isFieldEidt flag is set before the activity starts and cleared after the
        // save, since static state outlives the activity and would carry into later tests.
        IAppPDFActivity.isFieldEidt = true;
        StartActivity.Host host = IAppPDFActivityTest.start(file);

        // 400, 842 - 515 is the middle of the text field in top-down points; the editor it opens
        // is filled and committed by doAddTextToPDFAndRemoveView before the box is tapped at its
        // middle, 310, 842 - 410.
        tap(host, 400, 842 - 515);
        ((EditText) host.findViewById(R.id.adjustablesize_edittext)).setText("Zhang San");
        host.doAddTextToPDFAndRemoveView();
        tap(host, 310, 842 - 410);
        host.saveDocument();
        IAppPDFActivity.isFieldEidt = false;

        try (PDDocument pd = Loader.loadPDF(file)) {
            assertEquals("Zhang San", pd.getDocumentCatalog().getAcroForm().getField("name").getValueAsString());
            assertTrue(((PDCheckBox) pd.getDocumentCatalog().getAcroForm().getField("agree")).isChecked());
        }
    }

    @Test
    public void insertedVectorAnnotationIsSaved() throws Exception {
        File file = IAppPDFViewTest.twoPages(tmp.newFile(), null);
        StartActivity.Host host = IAppPDFActivityTest.start(file);

        // Arguments are page index 0, origin 100, 100, size 50 x 40, the point string, user, time
        // stamp and a trailing 1; the saved Stamp must keep the string unchanged under VectorData
        // and be 50 wide.
        host.insertVectorAnnotation(0, 100, 100, 50, 40, "1,2;3,4", "admin", "20240102030405", 1);
        host.saveDocument();

        try (PDDocument pd = Loader.loadPDF(file)) {
            PDAnnotation a = pd.getPage(0).getAnnotations().get(0);
            assertEquals("Stamp", a.getSubtype());
            assertEquals("1,2;3,4", a.getCOSObject().getString(COSName.getPDFName("VectorData")));
            assertEquals(50, a.getRectangle().getWidth(), 0.1);
        }
        assertEquals(1, host.getVectorData("admin").size());
    }

    @Test
    public void encryptedDocumentAsksForItsPassword() throws Exception {
        File file = IAppPDFViewTest.twoPages(tmp.newFile(), null);
        StartActivity.Host host = IAppPDFActivityTest.start(file);

        // The password takes effect on save: opening without it must throw
        // InvalidPasswordException, and opening with pw must succeed.
        host.encryptionDocument("pw");
        host.saveDocument();

        assertThrows(InvalidPasswordException.class, () -> Loader.loadPDF(file).close());
        Loader.loadPDF(file, "pw").close();
    }

    @Test
    public void blankPageAddsOneToTheCount() throws Exception {
        File file = IAppPDFViewTest.twoPages(tmp.newFile(), null);
        StartActivity.Host host = IAppPDFActivityTest.start(file);

        // The document counts as modified before any save, and the saved file grows from 2 pages
        // to 3.
        host.addBlankPage(1);
        assertTrue(host.isDocumentModified());
        host.saveDocument();

        try (PDDocument pd = Loader.loadPDF(file)) {
            assertEquals(3, pd.getNumberOfPages());
        }
    }

    @Test
    public void printingWritesEveryPage() throws Exception {
        StartActivity.Host host = IAppPDFActivityTest.start(IAppPDFViewTest.twoPages(tmp.newFile(), null));
        File out = tmp.newFile();
        // WriteResultCallback is abstract but every method has a body, so an empty anonymous
        // subclass accepts and ignores the adapter's results.
        PrintDocumentAdapter.WriteResultCallback done = new PrintDocumentAdapter.WriteResultCallback() {
        };

        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            // The adapter gets the host's page count and the A4 size in points; the try block
            // closes the descriptor before the output is parsed, and the output must hold both
            // pages.
            new MyPrintDocumentAdapter(host, host.getPageCount(), 595, 842).onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, null, done);
        }

        try (PDDocument pd = Loader.loadPDF(out)) {
            assertEquals(2, pd.getNumberOfPages());
        }
    }

    @Test
    public void pageToBitmapIsAPictureOfThePage() throws Exception {
        StartActivity.Host host = IAppPDFActivityTest.start(IAppPDFViewTest.twoPages(tmp.newFile(), null));

        Bitmap page = host.pageToBitmap(0);

        // The bitmap keeps the page's shape: 842 / 595 is about 1.415, and the ratio must match
        // within 0.02.
        assertEquals(842f / 595f, (float) page.getHeight() / page.getWidth(), 0.02);
        // the square's middle (150, 192 from the top) is black, the corner white
        assertEquals(Color.BLACK, page.getPixel(page.getWidth() * 150 / 595, page.getHeight() * 192 / 842));
        assertEquals(Color.WHITE, page.getPixel(2, 2));
    }
}
