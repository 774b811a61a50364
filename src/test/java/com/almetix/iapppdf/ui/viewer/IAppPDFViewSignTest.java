/*
 * Robolectric tests that sign PDFs through IAppPDFView and check the result with PDFBox. Each test
 * builds a two-page A4 file and opens it in a view inside a fresh activity. It then signs, seals,
 * verifies or deletes through the view and reads the bytes back from disk. Signing settings live
 * on the SignatureUtil singleton, so each test sets the mode it needs before signing. The verify
 * and delete listeners installed by open append to the shared results list, as do callbacks some
 * tests pass in, so entries follow the order of calls. Signatures are checked on their own terms
 * by PKCS#7 or SM3 over the bytes each signature's byte range covers.
 */
package com.almetix.iapppdf.ui.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.almetix.iapppdf.listener.OnClickSignatureListener;
import com.almetix.iapppdf.signature.Asn1EncodingFileTest;
import com.almetix.iapppdf.signature.Asn1GMSealDecode;
import com.almetix.iapppdf.signature.GMSignSealInfo;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.iapppdf.signature.TFUtil;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.ireader.core.KgOfdSignature;
import com.almetix.signatureserver.ConnectStampSystemUtil;
import com.almetix.signatureserver.SignatureInfo;
import com.almetix.signatureserver.SignatureServer;
import com.almetix.signatureserver.SoftSM2;
import com.sydanor.pdf.core.SPAnnotation;
import com.talbevel.security.plugin.driver.SoftToken;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.viewer.SPView;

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
import org.kg.bouncycastle.asn1.ASN1Encodable;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.crypto.digests.SM3Digest;
import org.kg.bouncycastle.jce.PKCS7SignedData;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives real bitmaps, so the PNGs written here hold actual pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IAppPDFViewSignTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The activity of the latest open, kept so pfx can read the app's assets.
     */
    private Activity activity;
    /**
     * Collects outcomes in call order: verify results as "ok:info" and delete or sign results as
     * their int codes. JUnit makes a new instance per test, so the list starts empty each time.
     */
    private final List<Object> results = new ArrayList<>();

    /** Two A4 pages; with unsigned, a signature field "Sign here" at (100,500)-(300,560) with no signature. */
    private File doc(boolean unsigned) throws Exception {
        // Each call makes a new file name in the test folder, so several documents can exist in
        // one test.
        File file = File.createTempFile("doc", ".pdf", tmp.getRoot());
        try (PDDocument pd = new PDDocument()) {
            pd.addPage(new PDPage(PDRectangle.A4));
            pd.addPage(new PDPage(PDRectangle.A4));
            if (unsigned) {
                PDAcroForm form = new PDAcroForm(pd);
                pd.getDocumentCatalog().setAcroForm(form);
                // The widget rectangle has its lower-left corner at (100, 500) and is 200 wide and
                // 60 high, in points on the first page. It is added both to the page's annotations
                // and to the form's fields.
                PDSignatureField field = new PDSignatureField(form);
                field.setPartialName("Sign here");
                PDAnnotationWidget widget = field.getWidgets().get(0);
                widget.setRectangle(new PDRectangle(100, 500, 200, 60));
                widget.setPage(pd.getPage(0));
                pd.getPage(0).getAnnotations().add(widget);
                form.getFields().add(field);
            }
            pd.save(file);
        }
        return file;
    }

    private IAppPDFView open(File file) throws Exception {
        // Runs AsyncTasks inline on the calling thread, so the view's work finishes without
        // depending on timing.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        IAppPDFView view = new IAppPDFView(activity);
        view.setCopyRight("host-licence");
        view.setUserName("alice");
        activity.setContentView(view);
        assertEquals(0, view.openDocument(file.getPath()));
        IAppPDFViewTest.settle();
        // The listeners are added after opening, so only the results of the test's own actions are
        // recorded.
        view.setOnVerifySignatureCompleteListener((ok, info, code) -> results.add(ok + ":" + info));
        view.setOnDeleteSignatureCompleteListener(code -> results.add(code));
        return view;
    }

    /**
     * A 40x20 solid red PNG used as the visible signature image.
     */
    private String png() throws Exception {
        File file = File.createTempFile("sign", ".png", tmp.getRoot());
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The SDK's own certificate (asset pdfsign.pfx) set as the PFX of SignatureUtil. */
    private int pfx(String password) throws Exception {
        File file = tmp.newFile("pdfsign.pfx");
        // The asset is copied to a real file because setPFXInfo takes a path. The returned status
        // is 0 for the right password and 301 for a wrong one, as the tests check.
        try (InputStream in = activity.getAssets().open("pdfsign.pfx")) {
            Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // SOF mode and the digital signing type are set before the PFX is loaded.
        SignatureUtil.getInstance().setMode(SignatureUtil.SignMode.SOF);
        SignatureUtil.getInstance().setSignType(SignatureUtil.SignType.DIGITALLY);
        return SignatureUtil.getInstance().setPFXInfo(file.getPath(), password);
    }

    private IAppPDFView signed(File file) throws Exception {
        IAppPDFView view = open(file);
        assertEquals(0, pfx("KEY_PASSWORD"));
        // Signs page 0 with an 80x40 image at (100, 100) and location "北京". Callers read the file
        // right afterwards without saving, so the signature is written straight to disk.
        view.doSaveSignature(null, null, null, png(), 80, 40, 100, 100, 0, null, "北京", null);
        return view;
    }

    private static SPAnnotation widget(IAppPDFView view) {
        // Walks page 0's annotation chain from loadAnnotation through getNext to the first Widget.
        // Callers use it only once a signature widget exists on page 0.
        SPAnnotation a = view.getDocument().getPages().getPage(0).loadAnnotation();
        while (!"Widget".equals(a.getSubtype()))
            a = a.getNext();
        return a;
    }

    /** The file's signatures, each checked as PKCS#7 over its byte range; their signers' subjects. */
    private static List<String> verifiedSigners(File file) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        List<String> signers = new ArrayList<>();
        try (PDDocument pd = Loader.loadPDF(data)) {
            for (PDSignature sig : pd.getSignatureDictionaries()) {
                // Contents hold the PKCS#7 blob. getSignedContent cuts out the bytes the ByteRange
                // covers, and these are fed as detached content before verify checks digest and
                // signature.
                PKCS7SignedData p7 = new PKCS7SignedData(sig.getContents());
                byte[] signed = sig.getSignedContent(data);
                p7.update(signed, 0, signed.length);
                assertTrue(p7.verify());
                // The subject in RFC 2253 form, for example "CN=iAppPDF Test".
                signers.add(p7.getSigningCertificate().getSubjectX500Principal().getName());
            }
        }
        return signers;
    }

    @Test
    public void pfxSignatureIsWrittenIntoTheFileAndVerifiesOverItsByteRange() throws Exception {
        File file = doc(false);
        signed(file);
        assertEquals(List.of("CN=iAppPDF Test"), verifiedSigners(file));
        try (PDDocument pd = Loader.loadPDF(file)) {
            PDSignatureField field = (PDSignatureField) pd.getDocumentCatalog().getAcroForm().getFields().get(0);
            assertEquals("北京", field.getSignature().getLocation());
            // The widget takes the 80-unit width passed to doSaveSignature and gets a stream
            // appearance for the image.
            assertEquals(80, field.getWidgets().get(0).getRectangle().getWidth(), 0.01);
            assertTrue(field.getWidgets().get(0).getAppearance().getNormalAppearance().isStream());
        }
    }

    @Test
    public void secondSignatureIsAFieldOfItsOwnAndBothVerify() throws Exception {
        File file = doc(false);
        IAppPDFView view = signed(file);
        // The second signature goes on page 1 at (300, 300). Both must still verify, so it is
        // appended without changing the bytes the first covers. The fields are named Signature1
        // and Signature2 in order.
        view.doSaveSignature(null, null, null, png(), 80, 40, 300, 300, 1, null, "上海", null);
        assertEquals(List.of("CN=iAppPDF Test", "CN=iAppPDF Test"), verifiedSigners(file));
        try (PDDocument pd = Loader.loadPDF(file)) {
            assertEquals("Signature1", pd.getSignatureFields().get(0).getPartialName());
            assertEquals("Signature2", pd.getSignatureFields().get(1).getPartialName());
        }
    }

    @Test
    public void wrongPfxPasswordGivesTheCodesErrorAndLeavesTheFile() throws Exception {
        File file = doc(false);
        byte[] before = Files.readAllBytes(file.toPath());
        IAppPDFView view = open(file);
        // With the wrong password, signing fails with the SIGNATURE_ERROR toast and the file stays
        // byte for byte as before.
        assertEquals(301, pfx("wrong"));
        view.doSaveSignature(null, null, null, png(), 80, 40, 100, 100, 0, null, "北京", null);
        assertEquals(SPStringConstant.SIGNATURE_ERROR, ShadowToast.getTextOfLatestToast());
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void tfCardSignatureEndsAtTheBlankCertificateFactoryAndLeavesTheFile() throws Exception {
        File file = doc(false);
        byte[] before = Files.readAllBytes(file.toPath());
        IAppPDFView view = open(file);
        // Listing devices, connecting and logging in with SoftToken's PIN each return 0. Signing
        // then switches to TF mode with the key and container names, yet still ends with the error
        // toast and the file untouched.
        TFUtil tf = TFUtil.getInstance(activity);
        assertEquals(0, tf.getDeviceList(new ArrayList<>()));
        assertEquals(0, tf.connect("TF_TEST"));
        assertEquals(0, tf.login("TFKRSA", SoftToken.PIN));
        SignatureUtil.getInstance().setMode(SignatureUtil.SignMode.TF);
        SignatureUtil.getInstance().setKeyName("TFKRSA");
        SignatureUtil.getInstance().setContainerName("KGContainer");
        view.doSaveSignature(null, null, null, png(), 80, 40, 100, 100, 0, null, "北京", null);
        tf.disconnect();
        assertEquals(SPStringConstant.SIGNATURE_ERROR, ShadowToast.getTextOfLatestToast());
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
    }

    private SignatureInfo sealInfo(String keySN) throws Exception {
        SignatureInfo info = new SignatureInfo();
        // SoftSM2 supplies the certificate and signs the fixture's seal info over its DER
        // encoding.
        byte[] cert = SoftSM2.getInstance().getCert();
        ASN1Encodable sealInfo = ASN1Sequence.getInstance(Asn1EncodingFileTest.seal(4, cert)).getObjectAt(0);
        byte[] sealSign = SoftSM2.getInstance().sign(sealInfo.toASN1Primitive().getEncoded());
        // Unlike the OFD fixture, the four items form one flat sequence: seal info, certificate,
        // algorithm identifier and a real signature of the seal info.
        info.setOFDSealData(new DERSequence(new ASN1Encodable[] {sealInfo, new DEROctetString(cert),
                new ASN1ObjectIdentifier("1.2.156.10197.1.501"), new DERBitString(sealSign)}).getEncoded());
        // The key SN "keySN" is the one doDeleteSignature passes later when deleting this seal.
        info.setKeySN(keySN);
        info.setSignSN("signSN");
        return info;
    }

    @Test
    public void gmAndGbSealsAreSesSignaturesOverTheByteRange() throws Exception {
        // Runs the same checks for the GM and the GB method, each on a new file and view, so two
        // verify results are appended.
        for (boolean gb : new boolean[] {false, true}) {
            File file = doc(false);
            IAppPDFView view = open(file);
            SignatureInfo info = sealInfo("keySN");
            if (gb)
                view.doSaveGBSealForPDF(100, 100, 80, 80, 0, png(), "", info, new ConnectStampSystemUtil(info.getOFDSealData()));
            else
                view.doSaveGMSealForPDF(100, 100, 80, 80, 0, png(), "", info, SoftSM2.getInstance().getCert(), "http://127.0.0.1/sign");
            byte[] data = Files.readAllBytes(file.toPath());
            try (PDDocument pd = Loader.loadPDF(data)) {
                PDSignature sig = pd.getSignatureDictionaries().get(0);
                // Both methods write the "GM.sm2seal" sub-filter and an SES structure as Contents.
                // It holds the fixture's seal name and the SM3 of the signed byte range.
                assertEquals("GM.sm2seal", sig.getSubFilter());
                GMSignSealInfo ses = Asn1GMSealDecode.sealinfo(ASN1Sequence.getInstance(sig.getContents()));
                assertEquals("测试专用章", ses.getSealName());
                byte[] signed = sig.getSignedContent(data);
                SM3Digest sm3 = new SM3Digest();
                sm3.update(signed, 0, signed.length);
                byte[] hash = new byte[32];
                sm3.doFinal(hash, 0);
                assertArrayEquals(hash, ses.getHash());
            }
            // Each pass appends one "ok:info" entry. Both are checked after the loop.
            view.doVerifySignature(widget(view));
            IAppPDFViewTest.settle();
        }
        // verifySM2 compares the signature algorithm with a blanked OID
        assertEquals(List.of("false:不支持的签名算法标识！", "false:不支持的签名算法标识！"), results);
    }

    /**
     * Counts annotations on all pages whose subtype is GoldGrid:AddSeal and which have an
     * appearance.
     */
    private static int seals(File file) throws Exception {
        int n = 0;
        try (PDDocument pd = Loader.loadPDF(file)) {
            for (PDPage page : pd.getPages())
                for (org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation a : page.getAnnotations())
                    n += "GoldGrid:AddSeal".equals(a.getSubtype()) && a.getAppearance() != null ? 1 : 0;
        }
        return n;
    }

    @Test
    public void kgSeriesSealIsOnEachPageOfTheRangeStopsAtTheBlankHashAndIsDeletedAsABatch() throws Exception {
        File file = doc(false);
        IAppPDFView view = open(file);
        SignatureUtil.getInstance().setSignType(SignatureUtil.SignType.KGSEAL);
        // KGSEAL type: one seal at (300, 300) on page 0, then a series over the range 1 to 2 with
        // one rectangle each. The save leaves three seals in the file.
        view.doSaveSignature("MIIB", "c2lnbg==", "hash", png(), 80, 80, 300, 300, 0, null, "", (ok, code) -> results.add(code));
        android.graphics.RectF rect = new android.graphics.RectF(100, 100, 180, 180);
        view.doSaveKGSeriesSeal("MIIB", "c2lnbg==", "hash", png(), new android.graphics.RectF[] {rect, rect}, 1, 2, null,
                (ok, code) -> results.add(code));
        IAppPDFViewTest.settle();
        assertEquals(0, view.saveDocument());
        assertEquals(3, seals(file));
        // The first annotation on page index 1 belongs to the series. After verifying and deleting
        // it, one seal remains, so the whole series goes at once.
        SPAnnotation seal = view.getDocument().getPages().getPage(1).loadAnnotation();
        view.doVerifySignature(seal);
        IAppPDFViewTest.settle();
        view.doDeleteSignature("", "", "", seal);
        IAppPDFViewTest.settle();
        assertEquals(0, view.saveDocument());
        assertEquals(1, seals(file));
        // In call order: sign code 0, series code 0, verify "false:" with empty info, delete code
        // 0.
        assertEquals(List.of(0, 0, "false:", 0), results);
    }

    @Test
    public void perforationSealHalvesLandOnThePageEdges() throws Exception {
        File file = doc(false);
        // A third page is added, so the middle page has neighbours on both sides.
        try (PDDocument pd = Loader.loadPDF(file)) {
            pd.addPage(new PDPage(PDRectangle.A4));
            pd.save(file);
        }
        IAppPDFView view = open(file);
        Bitmap seal = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        // The 60-unit-wide seal bitmap is split into two halves 30 units wide.
        view.doSavePerforationDivSeal(seal, 300, "MIIB", "c2lnbg==", "hash", null, null, (ok, code) -> results.add(code));
        IAppPDFViewTest.settle();
        assertEquals(0, view.saveDocument());
        List<String> rects = new ArrayList<>();
        try (PDDocument pd = Loader.loadPDF(file)) {
            // Rounded lower-left x and width per annotation. A4 is about 595.3 points wide, so a
            // 30-wide half at the right edge starts at 565.3 and rounds to 565.
            for (int i = 0; i < 3; i++)
                for (org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation a : pd.getPage(i).getAnnotations())
                    rects.add(i + ":" + Math.round(a.getRectangle().getLowerLeftX()) + "," + Math.round(a.getRectangle().getWidth()));
        }
        // the left half at the right edge of every page but the last, the right half at the left edge of every page but the first
        assertEquals(List.of("0:565,30", "1:565,30", "1:0,30", "2:0,30"), rects);
        assertEquals(List.of(0), results);
    }

    @Test
    public void pfxSignatureIsReportedValidUntilTheSignedBytesChange() throws Exception {
        File file = doc(false);
        IAppPDFView view = signed(file);
        view.doVerifySignature(widget(view));
        IAppPDFViewTest.settle();
        // The valid result's info opens with the issuer line and closes with the subject line,
        // both naming the test certificate.
        assertTrue(results.get(0).toString().startsWith("true:颁发者：CN=iAppPDF Test\n有效期从"));
        assertTrue(results.get(0).toString().endsWith("使用者：CN=iAppPDF Test"));
        byte[] data = Files.readAllBytes(file.toPath());
        // Byte 10 lies in the file header, inside the first ByteRange segment, which starts at
        // offset 0. Flipping one bit there breaks the digest, so the second verify reports
        // SIGN_VERIFY_5.
        data[10] ^= 1;
        Files.write(file.toPath(), data);
        view.doVerifySignature(widget(view));
        IAppPDFViewTest.settle();
        assertEquals("false:" + SPStringConstant.SIGN_VERIFY_5, results.get(1));
    }

    @Test
    public void noteSavedAfterSigningLeavesTheSignatureValid() throws Exception {
        File file = doc(false);
        IAppPDFView view = signed(file);
        // A note on page 0 at (300, 300), saved after signing. Both the PKCS#7 check and the
        // view's verify still pass, and the note follows the widget as the page's second
        // annotation.
        view.insertTextAnnotation(0, 300, 300, "note", "alice", "2024-01-02 03:04:05", "id1");
        assertEquals(0, view.saveDocument());
        assertEquals(List.of("CN=iAppPDF Test"), verifiedSigners(file));
        view.doVerifySignature(widget(view));
        IAppPDFViewTest.settle();
        assertTrue(results.get(0).toString().startsWith("true:"));
        try (PDDocument pd = Loader.loadPDF(file)) {
            assertEquals("note", pd.getPage(0).getAnnotations().get(1).getContents());
        }
    }

    @Test
    public void ownSignatureIsDeletedFreelyAnotherOnlyWithItsPassword() throws Exception {
        File file = doc(false);
        IAppPDFView view = signed(file);
        // The view's own signature is deleted with empty key SN, password and URL. After the save
        // both the field and its widget are gone.
        view.doDeleteSignature("", "", "", widget(view));
        IAppPDFViewTest.settle();
        assertEquals(0, view.saveDocument());
        try (PDDocument pd = Loader.loadPDF(file)) {
            assertTrue(pd.getDocumentCatalog().getAcroForm().getFields().isEmpty());
            assertTrue(pd.getPage(0).getAnnotations().isEmpty());
        }
        // A GM seal in a new file carries a key SN. Deleting it with a wrong password gives 3013,
        // and with SignatureServer.PASSWORD gives 0.
        view = open(doc(false));
        view.doSaveGMSealForPDF(100, 100, 80, 80, 0, png(), "", sealInfo("keySN"), SoftSM2.getInstance().getCert(),
                "http://127.0.0.1/sign");
        view.doDeleteSignature("keySN", "wrong", "http://127.0.0.1/pwd", widget(view));
        IAppPDFViewTest.settle();
        view.doDeleteSignature("keySN", SignatureServer.PASSWORD, "http://127.0.0.1/pwd", widget(view));
        IAppPDFViewTest.settle();
        assertEquals(List.of(0, 3013, 0), results);
    }

    @Test
    public void hostsSignResultLandsInTheTappedField() throws Exception {
        File file = doc(true);
        IAppPDFView view = open(file);
        view.setOnClickSignatureListener(new OnClickSignatureListener() {
            @Override
            public void onClickSignature(SPAnnotation annot) {
                // The result carries the PFX asset and password, a content stream filling a 200x60
                // rectangle as appearance, the signer name, page 0 and form size. It is handed to
                // onExecuteSignResult with codes 1002 and 0.
                Intent result = new Intent().putExtra("KeyFile", "pdfsign.pfx").putExtra("KeyPwd", "KEY_PASSWORD")
                        .putExtra("SignResult", "q 0 0 1 rg 0 0 200 60 re f Q").putExtra("SignName", "alice")
                        .putExtra("SignPage", 0).putExtra("FormWidth", 200f).putExtra("FormHeight", 60f);
                view.onExecuteSignResult(1002, 0, result);
            }

            @Override
            public void onClickOFDSignature(KgOfdSignature signature) {
            }
        });
        SPView pages = find(view);
        // (200, 530) is the centre of the field, which spans 100 to 300 by 500 to 560. It is
        // mapped to screen on page 0, and the tap uses the resulting corner.
        android.graphics.RectF r = view.getAnnotRectInScreen(new SPRect(200, 530, 200, 530), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long down = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, r.left, r.top, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, r.left, r.top, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The field keeps its name "Sign here", and its appearance is exactly the host's content
        // stream.
        assertEquals(List.of("CN=iAppPDF Test"), verifiedSigners(file));
        try (PDDocument pd = Loader.loadPDF(file)) {
            assertEquals("Sign here", pd.getSignatureFields().get(0).getPartialName());
            try (InputStream ap = pd.getSignatureFields().get(0).getWidgets().get(0).getNormalAppearanceStream().getContents()) {
                assertEquals("q 0 0 1 rg 0 0 200 60 re f Q", new String(ap.readAllBytes()));
            }
        }
    }

    /**
     * Depth-first search for the first SPView at or under v. Returns null when there is none.
     */
    private static SPView find(View v) {
        if (v instanceof SPView)
            return (SPView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            SPView s = find(((ViewGroup) v).getChildAt(i));
            if (s != null)
                return s;
        }
        return null;
    }
}
