/*
 * Drives the viewer host through signing a one-field PDF, then checks the written file with PDFBox
 * and a PKCS#7 verification. Each test builds a page with an unsigned field Signature2 and starts
 * StartActivity.Host on it, with AsyncTasks run inline. Signing goes either through the
 * handwriting pad and a key PIN, or through a signature server URL and an image. signOnPad, until
 * and touch feed touches and dialog clicks to the host on the main looper. verified reloads the
 * written file and checks its one signature over its byte range, and the file is found through the
 * host's Intent data path or its savePath field.
 */
package com.almetix.iapppdf.ui.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.almetix.iapppdf.R;
import com.almetix.iapppdf.StartActivity;
import com.almetix.iapppdf.company.signature.CertInfoControllerTest;
import com.almetix.kinggridsign.AlmeTixView;
import com.talbevel.security.plugin.driver.SoftToken;

import com.almetix.signatureserver.BDESignServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.kg.bouncycastle.jce.PKCS7SignedData;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IAppPDFActivitySignTest {
    /**
     * A fresh folder per test; wrongPinSignsNothing counts its entries, so doc.pdf must be the
     * only file the setup makes in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Same as start(PDRectangle) with an A4 page.
     */
    private StartActivity.Host start() throws Exception {
        return start(PDRectangle.A4);
    }

    /** A page of the size with the unsigned signature field Signature2 at (100,500)-(300,600). */
    private StartActivity.Host start(PDRectangle size) throws Exception {
        File file = tmp.newFile("doc.pdf");
        try (PDDocument pd = new PDDocument()) {
            PDPage page = new PDPage(size);
            pd.addPage(page);
            PDAcroForm form = new PDAcroForm(pd);
            pd.getDocumentCatalog().setAcroForm(form);
            // The field is built without a signature value, so it starts unsigned; its one widget
            // carries the rectangle and the page.
            PDSignatureField field = new PDSignatureField(form);
            field.setPartialName("Signature2");
            PDAnnotationWidget widget = field.getWidgets().get(0);
            // PDRectangle takes x, y, width, height: 200 wide and 100 high from (100, 500), giving
            // the corners (100,500) and (300,600).
            widget.setRectangle(new PDRectangle(100, 500, 200, 100));
            widget.setPage(page);
            // A widget annotation has to be in the page's annotation list as well as in the form's
            // fields for the page to show it.
            page.getAnnotations().add(widget);
            form.getFields().add(field);
            pd.save(file);
        }
        // Runs every AsyncTask inline on the calling thread, so loading the file has finished by
        // the time setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The file is passed as the Intent's data; signing later points this data at a new path,
        // which signOnPad and the tests watch.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).putExtra("userName", "admin").putExtra("copyRight", "host-licence");
        // setup() takes the activity through create, start and resume before the test uses it.
        StartActivity.Host host = Robolectric.buildActivity(StartActivity.Host.class, intent).setup().get();
        IAppPDFViewTest.settle();
        return host;
    }

    /**
     * Polls done up to 200 times, idling the main looper and then sleeping 50 ms each round, so
     * about 10 seconds at most; it returns without failing if done never holds, leaving the check
     * to the caller's next assertion.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Down at the first point, moves through the next, up at the last. */
    private static void touch(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        // One down time serves the whole gesture, and event i gets t + i*25; i steps by 2, so the
        // events are 50 ms apart. touch(v, 20,50, 120,80, 180,60) sends DOWN at (20,50), MOVE at
        // (120,80) at +50 ms and UP at (180,60) at +100 ms; with only two points it is a tap, DOWN
        // then UP.
        for (int i = 0; i < xy.length; i += 2)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 25, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
    }

    /**
     * Signs on the pad with type 1 (K5 key), types pin into the key's PIN dialog and picks the
     * first container the key lists (none when the PIN is refused).
     */
    private void signOnPad(StartActivity.Host host, String pin) throws Exception {
        // CertInfoControllerTest.keyInRange prepares the application's key before the pad opens;
        // the PIN dialog below comes from that key.
        CertInfoControllerTest.keyInRange(RuntimeEnvironment.getApplication());
        host.openSignatureInText("", 1, 1);
        AlmeTixView pad = (AlmeTixView) host.mSignatureWindows.getView();
        // Touches only land once the pad has been laid out, so this waits for a non-zero width.
        until(() -> pad.getWidth() > 0);
        touch(pad, 20, 50, 120, 80, 180, 60);
        // Waits for the strokes to register on the pad before save is pressed.
        until(() -> !pad.isEmpty());
        pad.getRootView().findViewById(R.id.btn_save).performClick();
        // The save click is expected to leave the PIN dialog as the newest AlertDialog; its custom
        // view is the EditText the PIN is typed into.
        AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(pinDialog).getView()).setText(pin);
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A new dialog means the PIN was accepted and the container list is showing; if the PIN
        // dialog is still the latest after the wait, the PIN was refused and there is nothing to
        // pick.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != pinDialog);
        if (ShadowAlertDialog.getLatestAlertDialog() == pinDialog)
            return;
        // Picking the first container starts the signing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Signing is complete when the host points its Intent data at the signed file, so this
        // waits for the path to change.
        String original = host.getIntent().getData().getPath();
        until(() -> !host.getIntent().getData().getPath().equals(original));
    }

    /** The PKCS#7 of the file's one signature when it verifies over its byte range, else null. */
    private static PKCS7SignedData verified(File file) {
        // Any failure, from a missing signature to a malformed PKCS#7, gives null, so callers can
        // poll with this method.
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            try (PDDocument pd = Loader.loadPDF(data)) {
                PDSignature sig = pd.getSignatureDictionaries().get(0);
                // getSignedContent cuts the bytes named by the signature's ByteRange out of the
                // whole file, which leaves out the Contents hex string itself.
                byte[] range = sig.getSignedContent(data);
                PKCS7SignedData p7 = new PKCS7SignedData(sig.getContents());
                p7.update(range, 0, range.length);
                // The PKCS#7 comes from the first signature, yet a file holding more than one
                // signature still gives null.
                return pd.getSignatureDictionaries().size() == 1 && p7.verify() ? p7 : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void k5KeySignsTheFieldWithAP7OverItsByteRange() throws Exception {
        StartActivity.Host host = start();
        signOnPad(host, SoftToken.PIN);

        PKCS7SignedData p7 = verified(new File(host.getIntent().getData().getPath()));
        // The signer's subject name comes from the key's certificate, so the key, not the server,
        // made this signature.
        assertEquals("CN=K5_TEST,O=KG Test", p7.getSigningCertificate().getSubjectX500Principal().getName());
    }

    @Test
    public void serverCertificatePathWritesTheServersSignature() throws Exception {
        StartActivity.Host host = start();
        // Points the activity's static server URL at a local signing server started for this test.
        IAppPDFActivity.signature_server_url = BDESignServer.start();
        host.jsondata = "{\"id\":\"bde\"}";
        File image = tmp.newFile("sign.png");
        // A plain 40x20 PNG, black because TYPE_INT_RGB pixels start at zero, is the image put
        // into the field.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", image);
        // the code saves to "mnt/sdcard/..." from the working folder
        File sdcard = new File("mnt/sdcard");
        // mkdirs makes both mnt and mnt/sdcard under the working folder.
        sdcard.mkdirs();
        try {
            host.insertSignatureInField(image.getPath());
            // Done once the host reports a savePath whose file already carries exactly one
            // verifying signature.
            until(() -> host.savePath != null && verified(new File(host.savePath)) != null);

            PKCS7SignedData p7 = verified(new File(host.savePath));
            assertEquals("CN=BDE Server,O=KG Test", p7.getSigningCertificate().getSubjectX500Principal().getName());
        } finally {
            // Cleanup deletes the files directly inside mnt/sdcard, then that folder, then mnt.
            for (File f : sdcard.listFiles())
                f.delete();
            sdcard.delete();
            sdcard.getParentFile().delete();
        }
    }

    @Test
    public void wrongPinSignsNothing() throws Exception {
        StartActivity.Host host = start();
        // Kept to show that the Intent still points at the unsigned file afterwards.
        String original = host.getIntent().getData().getPath();

        // signOnPad returns early here, because the PIN dialog stays the latest dialog.
        signOnPad(host, "000000");

        assertEquals(host.getString(R.string.keyLoginFailed), ShadowToast.getTextOfLatestToast());
        assertEquals(original, host.getIntent().getData().getPath());
        // Only doc.pdf is in the temporary folder, so no signed copy was written there.
        assertEquals(1, tmp.getRoot().list().length);
    }

    @Test
    public void tapOnTheSignatureOfALetterPageVerifiesItUntilASignedByteChanges() throws Exception {
        // LETTER is 612x792 points, which the scale and the y flip below rely on.
        StartActivity.Host host = start(PDRectangle.LETTER);
        signOnPad(host, SoftToken.PIN);
        IAppPDFViewTest.settle();
        // a tap in the field's upper part, (200, 580) in PDF space, on the page that fills the view's width
        float scale = host.view.getWidth() / 612f;

        // Screen y runs down from the top, so PDF y 580 becomes 792 - 580 = 212 points down. At
        // scale 2 (a 1224-pixel view) the tap lands at (396, 420), each minus 4 pixels, still
        // inside the field's box of 100..300 by 500..600. The same point given twice makes a DOWN
        // then an UP.
        touch(host.view.getView(), 200 * scale - 4, (792 - 580) * scale - 4, 200 * scale - 4, (792 - 580) * scale - 4);
        // Advances the main looper's clock by 500 ms, so tap handling posted with a delay runs
        // before the toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(host.getString(R.string.sealVerifySuccess), ShadowToast.getTextOfLatestToast());

        File signed = new File(host.getIntent().getData().getPath());
        byte[] data = Files.readAllBytes(signed.toPath());
        // Flips the lowest bit of the file's second byte; the first ByteRange segment starts at
        // offset 0, so this byte is signed and the digest no longer matches.
        data[1] ^= 1;
        Files.write(signed.toPath(), data);
        touch(host.view.getView(), 200 * scale - 4, (792 - 580) * scale - 4, 200 * scale - 4, (792 - 580) * scale - 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(host.getString(R.string.sealVerifyFailed), ShadowToast.getTextOfLatestToast());
    }
}
