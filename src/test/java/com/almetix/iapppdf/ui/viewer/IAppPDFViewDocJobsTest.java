/*
 * Drives IAppPDFView as a host would, under Robolectric with native graphics. Each test builds a
 * three-page PDF with PDFBox, opens it in a view inside an activity, and acts on it by method
 * calls and by synthesized touches. It then saves and checks the result by reopening the file in a
 * new view or reading it with PDFBox. touch and onScreen turn user-space points of a page into
 * screen coordinates through getAnnotRectInScreen, so the touches stay right whatever zoom the
 * view picks. The cases cover annotations, form fields, search, the outline, printing, saving and
 * encryption.
 */
package com.almetix.iapppdf.ui.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.util.Base64;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.KGPdfPrintDocumentAdapter;
import com.almetix.iapppdf.OutlineDialog;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.SearchTextInfo;
import com.almetix.iapppdf.annotation.SPAnnotationsView;
import com.almetix.iapppdf.combobox.SPFieldListBoxView;
import com.almetix.iapppdf.edittext.SPFieldFromEditView;
import com.almetix.iapppdf.util.SPStringConstant;
import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPFields;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IAppPDFViewDocJobsTest {
    /**
     * Each test gets a fresh folder, so doc and png can use fixed names. newFile fails if the name
     * already exists, so each of them is called at most once per test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Three A4 pages: "Hello world" at (100,700) on page 1 with a text field "name" (100,500)-(300,520) and a
     * check box "agree" (100,400)-(120,420); "Find the needle here" at (100,700) on page 2; page 3 turned 90.
     * The outline has "One" and "Two", going to pages 1 and 2; alice's square (400,600)-(450,650) is on page 1.
     */
    private File doc() throws Exception {
        File file = tmp.newFile("doc.pdf");
        try (PDDocument pd = new PDDocument()) {
            // The empty third string still yields a page, with an empty text run; that third page
            // is the one rotated below.
            String[] lines = {"Hello world", "Find the needle here", ""};
            for (String line : lines) {
                PDPage page = new PDPage(PDRectangle.A4);
                pd.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(pd, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    cs.newLineAtOffset(100, 700);
                    cs.showText(line);
                    cs.endText();
                }
            }
            // Index 2 is the third page. Its 90° turn lets the field test check that an editor
            // over page 1 is not placed using another page's rotation.
            pd.getPage(2).setRotation(90);
            PDAcroForm form = new PDAcroForm(pd);
            PDResources dr = new PDResources();
            // Registering "Helv" lets the default appearance "/Helv 0 Tf 0 g" resolve; a font size
            // of 0 in a PDF default appearance means auto size.
            dr.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
            form.setDefaultResources(dr);
            form.setDefaultAppearance("/Helv 0 Tf 0 g");
            pd.getDocumentCatalog().setAcroForm(form);
            PDTextField name = new PDTextField(form);
            name.setPartialName("name");
            PDCheckBox agree = new PDCheckBox(form);
            agree.setPartialName("agree");
            // The check box gets normal appearances for "Yes" and Off and starts at Off, so a tap
            // can switch it to "Yes", which the field test reads back.
            COSDictionary states = new COSDictionary();
            states.setItem(COSName.getPDFName("Yes"), new PDAppearanceStream(pd));
            states.setItem(COSName.Off, new PDAppearanceStream(pd));
            PDAppearanceDictionary ap = new PDAppearanceDictionary();
            ap.setNormalAppearance(new PDAppearanceEntry(states));
            agree.getWidgets().get(0).setAppearance(ap);
            agree.getCOSObject().setItem(COSName.V, COSName.Off);
            // A PDRectangle takes x, y, width and height, so (100,500,200,20) spans
            // (100,500)-(300,520).
            put(pd, name, new PDRectangle(100, 500, 200, 20));
            put(pd, agree, new PDRectangle(100, 400, 20, 20));
            PDComboBox colour = new PDComboBox(form);
            colour.setPartialName("colour");
            colour.setOptions(java.util.Arrays.asList("red", "green"));
            // The combo box spans (300,400)-(400,420); the field test taps (350,410) inside it to
            // open its list.
            put(pd, colour, new PDRectangle(300, 400, 100, 20));
            PDDocumentOutline outline = new PDDocumentOutline();
            for (int i = 0; i < 2; i++) {
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle(i == 0 ? "One" : "Two");
                // Each destination is a page object, so entries 0 and 1 lead to page indices 0 and
                // 1.
                item.setDestination(pd.getPage(i));
                outline.addLast(item);
            }
            pd.getDocumentCatalog().setDocumentOutline(outline);
            // The square spans (400,600)-(450,650), and its centre (425,625) is where the editor
            // test presses. It is added after the three widgets, so it is the fourth annotation of
            // page 1 as written here, which the PDFBox check reads at index 3.
            PDAnnotationSquare square = new PDAnnotationSquare();
            square.setRectangle(new PDRectangle(400, 600, 50, 50));
            square.setTitlePopup("alice");
            pd.getPage(0).getAnnotations().add(square);
            pd.save(file);
        }
        return file;
    }

    /**
     * Every field goes on the first page. Its single widget is linked both ways: the widget's page
     * is set and the widget is added to the page's annotations. The field is then listed in the
     * AcroForm, which doc must already have set on the catalog.
     */
    private void put(PDDocument pd, PDTerminalField field, PDRectangle rect) throws Exception {
        PDAnnotationWidget widget = field.getWidgets().get(0);
        widget.setRectangle(rect);
        widget.setPage(pd.getPage(0));
        pd.getPage(0).getAnnotations().add(widget);
        pd.getDocumentCatalog().getAcroForm().getFields().add(field);
    }

    /** What a host does: the view in its activity, a copyRight and user name set, the file opened. */
    static IAppPDFView open(String path, String user) throws Exception {
        // pages are decoded in step with the main looper, so a tap never meets a page being rendered
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup drives the activity through its lifecycle before the view exists, so the view is
        // created with a resumed activity as its context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IAppPDFView view = new IAppPDFView(activity);
        view.setCopyRight("host-licence");
        view.setUserName(user);
        activity.setContentView(view);
        // Success is 0; the encryption test shows openDocument giving 2 for a protected file
        // opened without a password.
        assertEquals(0, view.openDocument(path));
        IAppPDFViewTest.settle();
        return view;
    }

    /**
     * Depth-first pre-order search that tests v itself first and returns the first view that is an
     * instance of type, or null if there is none. Views that are not groups end the loop at once
     * through the instanceof check.
     */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null)
                return t;
        }
        return null;
    }

    /** Where the user-space point of the page shows on the screen. */
    static float[] onScreen(IAppPDFView view, int page, float x, float y) {
        // A zero-size rect at the point is converted for that page. Its left and top give the
        // screen position, so the flip from upward PDF y to downward screen y is left to the view.
        RectF r = view.getAnnotRectInScreen(new SPRect(x, y, x, y), page);
        return new float[] {r.left, r.top};
    }

    /** A finger on the pages at the user-space point of page 1: a tap, or a press held for a long press. */
    private static void touch(IAppPDFView view, float x, float y, boolean hold) throws InterruptedException {
        // Touches always go to the page view and use page index 0.
        SPView pages = find(view, SPView.class);
        float[] p = onScreen(view, 0, x, y);
        // A second of idling first lets pending rendering and layout finish, so the point maps
        // onto a settled page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long down = SystemClock.uptimeMillis();
        // DOWN and UP share one down time and one spot, so they form a single gesture without
        // movement.
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        // An 800 ms hold is well past the platform long-press timeout, while 50 ms stays a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold ? 800 : 50));
        pages.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1], 0));
        // The 400 ms after release gives delayed callbacks time to run before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private File png() throws Exception {
        // A 40×20 solid red PNG serves as the image for the handwriting, photo and signature
        // inserts.
        File file = tmp.newFile("sign.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Fills every field the save calls might read. The sound part describes 4 bytes as 8000 Hz,
     * mono, 16-bit.
     */
    private static Annotation bean(String author, String content) {
        Annotation a = new Annotation();
        a.setAuthorName(author);
        a.setAnnoContent(content);
        a.setCurDateTime("2024-05-06 07:08:09");
        a.setAnnotFontColor(Color.BLUE);
        a.setAnnotFontSize(14);
        a.setSoundData(new byte[] {1, 2, 3, 4});
        a.setSoundRate(8000);
        a.setSoundChannels(1);
        a.setSoundBitspersample(16);
        return a;
    }

    @Test
    public void annotationsInsertedByTapAndByCallAreInTheSavedFile() throws Exception {
        File file = doc();
        String image = png().getPath();
        IAppPDFView view = open(file.getPath(), "alice");
        // The listener gets the tap position from the view and forwards it unchanged, so the tap
        // itself produces the note.
        view.setOnViewTouchAddAnnotListener((x, y) -> view.doSaveTextAnnot(bean("alice", "tapped"), x, y));
        view.openTextAnnotation();
        // After reopening, the note is expected near (290,291) with a tolerance of 1, not at the
        // tapped (300,300).
        touch(view, 300, 300, false);
        float[] p = onScreen(view, 0, 300, 250);
        // Unlike the tapped note, the free-text note gets screen coordinates directly from
        // onScreen.
        view.doSaveFreeTextAnnot(bean("alice", "free"), p[0], p[1]);
        // Swapping the listener sends the next tap to the sound save, with no content.
        view.setOnViewTouchAddAnnotListener((x, y) -> view.doSaveSoundAnnot(bean("alice", null), x, y));
        view.openSoundAnnotation();
        touch(view, 400, 250, false);
        view.insertHandWriteAnnotation(0, 50, 50, 40, 20, image, "alice", "2024-05-06 07:08:09", 0, "h1", "u1", null);
        view.insertPhotoIntoPDF(image, "name");
        view.insertSignatureInText(image, "needle", 1);
        view.insertVectorAnnotation(0, 200, 100, 50, 50, "q 0 0 1 RG 200 100 m 250 150 l S Q", "alice",
                "2024-05-06 07:08:09", 0, "v1", "u2", null);
        assertEquals(0, view.saveDocument());

        // Reopening the saved file shows that only what saveDocument wrote counts, not what the
        // first view held in memory.
        IAppPDFView again = open(file.getPath(), "alice");
        // The lists are requested by numeric kind. The tapped note must be the only entry of kind
        // 2, and the free-text and sound notes are the first entries of kinds 5 and 4.
        List<Annotation> notes = again.getAnnotationList(2);
        assertEquals(1, notes.size());
        assertEquals("alice", notes.get(0).getAuthorName());
        assertEquals("tapped", notes.get(0).getAnnoContent());
        assertEquals("2024-05-06 07:08:09", notes.get(0).getCreateTime());
        assertEquals(290, Float.parseFloat(notes.get(0).getX()), 1);
        assertEquals(291, Float.parseFloat(notes.get(0).getY()), 1);
        assertEquals("free", again.getAnnotationList(5).get(0).getAnnoContent());
        assertEquals(8000, again.getAnnotationList(4).get(0).getSoundRate());
        List<Annotation> stamps = again.getAnnotationList(1);
        // Kind 1 holds the four inserts of handwriting, photo, signature and vector. The vector
        // stamp is expected third and the stamp at "needle" fourth; its page number "1" matches
        // the zero-based index of the page that holds the word.
        assertEquals(4, stamps.size());
        assertTrue(stamps.get(2).getAnnoContent().startsWith("q 0 0 1 RG"));
        assertEquals("1", stamps.get(3).getPageNo());
    }

    /** Long-presses the annotation at the point and picks an item of the editor's menu. */
    private static void pickFromEditor(IAppPDFView view, float x, float y, String item) throws InterruptedException {
        // After the long press, the last visible ListView among the root's children is taken as
        // the editor menu. If none is visible, menu stays null and the test fails with a
        // NullPointerException.
        touch(view, x, y, true);
        ViewGroup root = (ViewGroup) view.getChildAt(0);
        ListView menu = null;
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof ListView && root.getChildAt(i).getVisibility() == View.VISIBLE)
                menu = (ListView) root.getChildAt(i);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (item.equals(menu.getAdapter().getItem(i)))
                menu.performItemClick(null, i, i);
    }

    /**
     * Walks page 1's annotation chain with getNext until the type code equals the enum ordinal.
     * The type must be present on page 1, because the walk has no end check.
     */
    private static SPAnnotation first(IAppPDFView view, SPAnnotSubtype type) {
        SPAnnotation a = view.getDocument().getPages().getPage(0).loadAnnotation();
        while (a.getType() != type.ordinal())
            a = a.getNext();
        return a;
    }

    @Test
    public void annotationsAreListedChangedAndOnlyOnesOwnDeletedFromTheEditor() throws Exception {
        File file = doc();
        IAppPDFView view = open(file.getPath(), "alice");
        // The view's user is "alice", so the note "a1" is her own, while "b1" belongs to another
        // author. The vector stamp also carries the unique name "u1", which later calls use.
        view.insertTextAnnotation(0, 100, 300, "mine", "alice", "2024-05-06 07:08:09", "a1");
        view.insertTextAnnotation(0, 300, 300, "yours", "bob", "2024-05-06 07:08:09", "b1");
        view.insertVectorAnnotation(0, 200, 100, 50, 50, "q 200 100 m 250 150 l S Q", "alice",
                "2024-05-06 07:08:09", 0, "v1", "u1", null);
        assertEquals(2, view.getAnnotationList(2).size());
        assertEquals(1, view.getAnnotationNewList("bob", 2).size());
        // Asking for kinds 1 and 2 together counts both notes plus the stamp.
        assertEquals(3, view.getAnnotationList(new int[] {1, 2}).size());
        assertEquals(3, view.getAnnotationList((byte) 3).size());

        // The press lands on the other author's note. Deleting it is refused with the
        // NO_LIMIT_EDIT_ANNOT toast, and the note stays.
        pickFromEditor(view, 310, 309, SPStringConstant.DELETE);
        assertEquals(SPStringConstant.NO_LIMIT_EDIT_ANNOT, ShadowToast.getTextOfLatestToast());
        // Deleting her own note leaves one note of kind 2.
        pickFromEditor(view, 110, 309, SPStringConstant.DELETE);
        assertEquals(1, view.getAnnotationList(2).size());
        // TIPS on the square opens an editor whose text field is filled in and saved through the
        // view labelled SAVE. The reopened square must read "edited".
        pickFromEditor(view, 425, 625, SPStringConstant.TIPS);
        SPAnnotationsView editor = find(view, SPAnnotationsView.class);
        find(editor, android.widget.EditText.class).setText("edited");
        ArrayList<View> save = new ArrayList<>();
        editor.findViewsWithText(save, SPStringConstant.SAVE, View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
        // The border width is set to 7 through the dialog's SeekBar and confirmed; the PDFBox
        // check expects a width of 7.
        pickFromEditor(view, 425, 625, SPStringConstant.BORDER);
        AlertDialog width = ShadowAlertDialog.getLatestAlertDialog();
        find(width.getWindow().getDecorView(), SeekBar.class).setProgress(7);
        width.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The colour dialog's first row, child 4, is clicked; the saved square is expected to be
        // 0x00ff00.
        pickFromEditor(view, 425, 625, SPStringConstant.COLOR);
        ViewGroup colours = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) colours.getChildAt(0)).getChildAt(4).performClick();
        // the selection box dragged 100 left and 100 down moves the square
        touch(view, 425, 625, true);
        // After the long press, the selection box is expected to be the second-to-last child of
        // the view's root.
        View box = ((ViewGroup) view.getChildAt(0)).getChildAt(((ViewGroup) view.getChildAt(0)).getChildCount() - 2);
        // Both ends go through onScreen, so the drag is in screen pixels at whatever zoom is in
        // use. The saved square is expected to move from (400,600) to (300,500).
        float[] from = onScreen(view, 0, 425, 625), to = onScreen(view, 0, 325, 525);
        long t = SystemClock.uptimeMillis();
        // All three events carry the same time, so the move is a single jump rather than a timed
        // drag.
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to[0], to[1], 0));

        // These calls work by id or unique name with no touch: they move and rewrite the other
        // author's note, hide the stamp "u1" and make every annotation read-only. All of it is
        // checked after reopening.
        view.updateAnnotRect("b1", 0, 400, 200);
        view.updateTextAnnotContent("b1", "changed");
        view.setAnnotationsVisibleByUnique(false, "u1");
        view.setAllAnnotationsOnlyRead(true);
        assertEquals(0, view.saveDocument());

        IAppPDFView again = open(file.getPath(), "alice");
        Annotation bob = again.getAnnotationList(2).get(0);
        assertEquals("changed", bob.getAnnoContent());
        // Unlike the tapped note, a position set by updateAnnotRect comes back exactly, within
        // 0.01.
        assertEquals(400, Float.parseFloat(bob.getX()), 0.01);
        assertEquals(200, Float.parseFloat(bob.getY()), 0.01);
        assertEquals("edited", first(again, SPAnnotSubtype.SP_ANNOT_SQUARE).getContents());
        try (PDDocument pd = Loader.loadPDF(file)) {
            // Index 3 is the square, since the three widgets come first on page 1.
            PDAnnotationSquare square = (PDAnnotationSquare) pd.getPage(0).getAnnotations().get(3);
            assertEquals(7, square.getBorderStyle().getWidth(), 0);
            assertEquals(0x00ff00, square.getColor().toRGB());
            assertEquals(300, square.getRectangle().getLowerLeftX(), 1);
            assertEquals(500, square.getRectangle().getLowerLeftY(), 1);
        }
        SPAnnotation stamp = first(again, SPAnnotSubtype.SP_ANNOT_STAMP);
        assertTrue(stamp.isInvisible());
        assertTrue(stamp.isReadOnly());
        // Hiding by author and kind affects only the other author's remaining note.
        again.setAnnotationsVisible(false, "bob", 2);
        assertTrue(first(again, SPAnnotSubtype.SP_ANNOT_TEXT).isInvisible());
        // One note of kind 2 is still listed after deleteAllAnnotations(2). It, and the stamp, are
        // removed below by id and unique name, leaving nothing of kinds 1 and 2.
        again.deleteAllAnnotations(2);
        assertEquals(1, again.getAnnotationList(2).size());
        again.deleteAnnotWithUniqueName("u1");
        again.deleteAnnotWithId("b1");
        assertEquals(0, again.getAnnotationList(new int[] {1, 2}).size());
    }

    @Test
    public void exportedNoteKeepsTheMarkupOfItsText() throws Exception {
        IAppPDFView view = open(doc().getPath(), "alice");
        view.insertTextAnnotation(0, 100, 300, "<b>1 & 2</b>", "alice", "2024-05-06 07:08:09", "a1");
        // export gives Base64 text, which is decoded to an XML record and parsed.
        byte[] record = Base64.decode(first(view, SPAnnotSubtype.SP_ANNOT_TEXT).export(), Base64.DEFAULT);
        Element annot = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(record)).getDocumentElement();
        // getTextContent joins the text of any child elements, so a parsed <b> element would have
        // given "1 & 2". Equality with the full string shows the angle brackets and ampersand were
        // kept as escaped text.
        assertEquals("<b>1 & 2</b>", annot.getElementsByTagName("Contents").item(0).getTextContent());
    }

    @Test
    public void fieldsAreSetByCallAndByTouchAndReadBackFromTheSavedFile() throws Exception {
        File file = doc();
        IAppPDFView view = open(file.getPath(), "alice");
        assertTrue(view.hasFieldInDocument("name"));
        assertFalse(view.hasFieldInDocument("city"));
        // The value is set by call before any touch; the saved file must still hold it after the
        // taps below.
        view.setFieldContent("name", "Bob");
        assertEquals("Bob", view.getFieldContent("name"));
        // "city" is added as a text field on page index 1, spanning (100,100)-(300,120).
        view.addField(SPFields.FieldType.TEXT, 1, new float[] {100, 100, 300, 120}, "city");
        assertEquals(2, view.getAllFieldContent().size());

        // Form filling is switched on before the taps so they reach the fields.
        view.setFormFillEnabled(true);
        // the point of page 1 where "city" lies on page 2
        touch(view, 150, 110, false);
        // No editor opens, because page 1 has no field at that point.
        assertNull(find(view, SPFieldFromEditView.class));
        // The tap at (110,410) falls inside the check box (100,400)-(120,420) and switches it to
        // its "Yes" state.
        touch(view, 110, 410, false);
        assertEquals("Yes", view.getFieldContent("agree"));
        touch(view, 350, 410, false);
        assertNotNull(find(view, SPFieldListBoxView.class));
        // The tap at (150,510) falls inside "name" (100,500)-(300,520), which opens the text
        // editor.
        touch(view, 150, 510, false);
        SPFieldFromEditView editor = find(view, SPFieldFromEditView.class);
        assertNotNull(editor);
        // placed over the field of page 1, not turned like the last page
        View box = find(editor, android.widget.EditText.class);
        // The field's top-left in user space is (100,520) because y grows upward; the editor's top
        // must match its screen y within 2 pixels.
        float[] corner = onScreen(view, 0, 100, 520);
        assertEquals(corner[1], box.getTop(), 2);
        assertTrue(box.getLayoutParams().height > 0);
        assertEquals(0, view.saveDocument());

        // "city" surviving the reopen shows that saveDocument writes fields added by call, and
        // "agree" keeps the state set by the tap.
        IAppPDFView again = open(file.getPath(), "alice");
        assertEquals("Bob", again.getFieldContent("name"));
        assertEquals("Yes", again.getFieldContent("agree"));
        assertTrue(again.hasFieldInDocument("city"));
    }

    @Test
    public void searchFindsTheWordOnPageTwoWithItsRect() throws Exception {
        IAppPDFView view = open(doc().getPath(), "alice");
        // The lower-case "needle" in the page text is found for "Needle", and exactly once.
        // Stepping next and previous both return 0.
        assertEquals(1, view.searchText("Needle", Color.YELLOW).size());
        assertEquals(0, view.searchTextNext(true));
        assertEquals(0, view.searchTextPrevious(false));
        view.stopSearchText();
        // A search with no hit gives null rather than an empty list.
        assertNull(view.searchText("absent", 0));

        List<SearchTextInfo> hits = view.getSearchTextInfo("needle", 0);
        assertEquals(1, hits.size());
        // Index 1 is the second page, where the word is.
        assertEquals(1, hits.get(0).getTextPageIndex());
        float[] rect = hits.get(0).getTextRect();
        // Helvetica widths for "Find the " add up to 3891 per 1000 em; at 12 pt that is about
        // 46.7, so the word should start near x = 146.7.
        float before = new PDType1Font(Standard14Fonts.FontName.HELVETICA).getStringWidth("Find the ") * 12 / 1000;
        assertEquals(100 + before, rect[0], 0.5);
        assertEquals(700, rect[1], 3);
        // "needle" measures 3002 per 1000 em, about 36 pt at 12 pt, so the rect must be wider than
        // 30 and taller than 5.
        assertTrue(rect[2] > rect[0] + 30 && rect[3] > rect[1] + 5);
        assertEquals(1, view.getSearchTextInfo("needle", 2).size());
        assertEquals(0, view.getSearchTextInfo("needle", 1).size());
    }

    @Test
    public void outlineSecondEntryJumpsToItsPage() throws Exception {
        IAppPDFView view = open(doc().getPath(), "alice");
        List<OutlineLink> outline = view.getOutlineList();
        assertEquals(2, outline.size());
        assertEquals("Two", outline.get(1).title);
        // After settling, the jump to "Two" lands on page index 1.
        view.gotoOutlineItem(outline.get(1));
        IAppPDFViewTest.settle();
        assertEquals(1, view.getCurrentPageNo());

        OutlineDialog dialog = new OutlineDialog(view.getContext(), view, outline);
        dialog.show();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        // Clicking the first entry must close the dialog and return the view to page index 0.
        list.performItemClick(null, 0, 0);
        IAppPDFViewTest.settle();
        assertFalse(dialog.isShowing());
        assertEquals(0, view.getCurrentPageNo());
    }

    /** Lays out and writes the pages in ranges as the print system does; gives the ranges written. */
    private static PageRange[] print(KGPdfPrintDocumentAdapter adapter, File out, PageRange... ranges) throws Exception {
        // A4 at 72 dpi with no margins.
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 72, 72))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // No previous attributes are passed and the layout result is ignored; settling lets layout
        // finish before the write starts.
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
        }, null);
        IAppPDFViewTest.settle();
        // A one-element array lets the anonymous callback store the written ranges. The helper
        // gives null if onWriteFinished never runs.
        PageRange[][] written = new PageRange[1][];
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE
                | ParcelFileDescriptor.MODE_CREATE)) {
            adapter.onWrite(ranges, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    written[0] = pages;
                }
            });
            // Settling happens inside the try so the write completes while the descriptor is still
            // open.
            IAppPDFViewTest.settle();
        }
        return written[0];
    }

    @Test
    public void savedExportedEncryptedAndPrinted() throws Exception {
        File file = doc();
        IAppPDFView view = open(file.getPath(), "alice");
        List<Intent> saved = new ArrayList<>();
        // The receiver collects every save broadcast, so the test can check which file was
        // reported.
        view.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.add(intent);
            }
        }, new IntentFilter("com.almetix.iapppdf.broadcast.savepdf"));
        assertFalse(view.isDocumentModified());
        // The blank page makes 4 pages and sets the modified flag, which saving clears.
        view.addBlankPage(1);
        assertEquals(4, view.getPageCount());
        assertTrue(view.isDocumentModified());
        assertEquals(0, view.saveDocument());
        // Settling delivers the broadcast before saved.get(0) is read.
        IAppPDFViewTest.settle();
        assertEquals(file.getPath(), saved.get(0).getStringExtra("fileName"));
        assertFalse(view.isDocumentModified());
        assertEquals(4, view.pagesToBitmaps().size());
        // Index 3 is the last of the four pages.
        assertNotNull(view.pageToBitmap(3));

        File printed = tmp.newFile("printed.pdf");
        // The adapter is told the current count of 4 pages.
        KGPdfPrintDocumentAdapter adapter = new KGPdfPrintDocumentAdapter(view.getContext(), view, view.getPageCount());
        print(adapter, printed, PageRange.ALL_PAGES);
        try (PDDocument pd = Loader.loadPDF(printed)) {
            assertEquals(4, pd.getNumberOfPages());
        }
        // Asking for pages 0 and 2 to 3 reports two ranges, the second starting at 2, so the gap
        // at page 1 is kept rather than merged.
        PageRange[] gap = print(adapter, printed, new PageRange(0, 0), new PageRange(2, 3));
        assertEquals(2, gap.length);
        assertEquals(2, gap[1].getStart());

        // A plain File, not newFile, because saveAsDocument creates it.
        File locked = new File(tmp.getRoot(), "locked.pdf");
        assertTrue(view.encryptionDocument("pw"));
        assertEquals(0, view.saveAsDocument(locked.getPath()));
        IAppPDFView other = new IAppPDFView(view.getContext());
        other.setCopyRight("host-licence");
        // A fresh view with no password gets 2; opening with "pw" then succeeds.
        assertEquals(2, other.openDocument(locked.getPath()));
        assertEquals(0, other.openAuthenticateDocument(locked.getPath(), "pw"));
        assertEquals(4, other.getPageCount());
        // Decrypting and saving writes locked.pdf back without the password. closeDocument ends
        // this view's hold on the file before open reopens it and expects 0.
        other.decryptionDocument();
        assertEquals(0, other.saveDocument());
        other.closeDocument();
        IAppPDFView again = open(locked.getPath(), "alice");
        assertEquals(4, again.getPageCount());
    }
}
