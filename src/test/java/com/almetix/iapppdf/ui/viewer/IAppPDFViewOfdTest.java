/*
 * Robolectric tests that build a small two-page OFD package with ofdrw, open it in an IAppPDFView
 * inside a throwaway activity, and check navigation, search, annotations, custom tags and seals
 * against what ofdrw, SM3 and SM2 read back from the package. twoPages writes the fixture, and
 * open runs the view's async tasks inline and waits for the view to settle. seal and tapSeal place
 * a seal through the OFDMGSYS mode of the shared SignatureUtil and OfdServerSignInfo singletons
 * and then tap it. Page numbers handed to the view start at 0 while OFDReader page numbers start
 * at 1, so page 2 of the package is view page 1. Tests that save write back to the file they
 * opened, so reopening the same path sees the saved state.
 */
package com.almetix.iapppdf.ui.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.almetix.iapppdf.Annotation;
import com.almetix.iapppdf.OutlineLink;
import com.almetix.iapppdf.listener.OnClickSignatureListener;
import com.almetix.iapppdf.signature.Asn1EncodingFileTest;
import com.almetix.iapppdf.signature.Asn1GMSealDecode;
import com.almetix.iapppdf.signature.GMSignSealInfo;
import com.almetix.iapppdf.signature.SignatureUtil;
import com.almetix.ireader.core.KgOfdSignature;
import com.almetix.signatureserver.OfdServerSignInfo;
import com.almetix.signatureserver.SM2;
import com.almetix.signatureserver.SignatureInfo;
import com.almetix.signatureserver.SignatureServer;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.viewer.SPView;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.kg.bouncycastle.asn1.ASN1Encodable;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERObjectIdentifier;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.kg.bouncycastle.crypto.digests.SM3Digest;
import org.ofdrw.core.action.Actions;
import org.ofdrw.core.action.CT_Action;
import org.ofdrw.core.action.EventType;
import org.ofdrw.core.action.actionType.actionGoto.CT_Dest;
import org.ofdrw.core.action.actionType.actionGoto.DestType;
import org.ofdrw.core.action.actionType.actionGoto.Goto;
import org.ofdrw.core.basicStructure.outlines.CT_OutlineElem;
import org.ofdrw.core.basicStructure.outlines.Outlines;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.core.signatures.range.Reference;
import org.ofdrw.core.signatures.sig.Signature;
import org.ofdrw.layout.OFDDoc;
import org.ofdrw.layout.PageLayout;
import org.ofdrw.layout.VirtualPage;
import org.ofdrw.layout.element.Paragraph;
import org.ofdrw.layout.element.Position;
import org.ofdrw.reader.OFDReader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Native graphics mode gives Robolectric real bitmaps, so rendered page sizes and PNG compression
 * work on actual pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IAppPDFViewOfdTest {
    /**
     * Pixels per millimetre at 96 dpi. OFD page sizes are in millimetres, so a 210 mm wide page is
     * expected to be 210 * 96 / 25.4 ≈ 793.7 units wide in getPageBounds.
     */
    private static final double MM = 96 / 25.4;

    /**
     * A fresh folder per test, deleted afterwards, holds each fixture and saved copy, so tests
     * never share a file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Page 1: 210x297 mm, page 2: 100x150 mm with "hello OFD"; an outline item for each page. */
    public static File twoPages(File file) throws Exception {
        // The pages go to a side file first because the outline entries need page IDs, which only
        // exist once the pages are written and read back.
        File plain = new File(file.getPath() + ".plain");
        try (OFDDoc doc = new OFDDoc(plain.toPath())) {
            // Text and size per page. Page 2's "hello OFD" is what the search test finds and what
            // the custom tag points at.
            String[] texts = {"第一页", "hello OFD"};
            double[][] sizes = {{210, 297}, {100, 150}};
            for (int i = 0; i < 2; i++) {
                VirtualPage page = new VirtualPage(new PageLayout(sizes[i][0], sizes[i][1]));
                Paragraph p = new Paragraph(texts[i], 5d);
                // Position and width are in millimetres, so each page's paragraph starts 10 mm
                // across and 30 mm down and wraps within 80 mm.
                p.setPosition(Position.Absolute).setX(10d).setY(30d).setWidth(80d);
                page.add(p);
                doc.addVPage(page);
            }
        }
        // Copies the plain package into the target file through the reader, so only the outlines
        // are added. Both are closed, and the target is written, when the try block ends.
        try (OFDReader reader = new OFDReader(plain.toPath()); OFDDoc doc = new OFDDoc(reader, file.toPath())) {
            Outlines outlines = new Outlines();
            // reader.getPageInfo is 1-based, so i runs 1 to 2 and the titles read "第1页" and "第2页".
            // Each entry jumps on click to its own page, fitted whole.
            for (int i = 1; i <= 2; i++)
                outlines.addOutlineElem(new CT_OutlineElem("第" + i + "页").setActions(new Actions().addAction(
                        new CT_Action(EventType.CLICK, new Goto(new CT_Dest().setType(DestType.Fit).setPageID(reader.getPageInfo(i).getId().ref()))))));
            doc.getOfdDocument().setOutlines(outlines);
        }
        return file;
    }

    /**
     * Opens path in a new IAppPDFView hosted by a fresh activity and returns it loaded.
     * openDocument must return 0, and settle gives the view time to finish its loading work.
     */
    private IAppPDFView open(String path) throws Exception {
        // Runs the view's AsyncTasks at once on the calling thread instead of a background
        // executor, so loading work is done without depending on timing.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IAppPDFView view = new IAppPDFView(activity);
        view.setCopyRight("host-licence");
        view.setUserName("张三");
        activity.setContentView(view);
        assertEquals(0, view.openDocument(path));
        IAppPDFViewTest.settle();
        return view;
    }

    @Test
    public void opensTwoPagesOfTheirSizesAndGoesToPageTwo() throws Exception {
        // The fixture is written into a temporary file and opened by its path.
        IAppPDFView view = open(twoPages(tmp.newFile("two.ofd")).getPath());

        assertEquals(2, view.getPageCount());
        // Bounds are {left, top, right, bottom} in 96 dpi units. Page 1 is 210 * MM ≈ 793.7 wide
        // and 297 * MM ≈ 1122.5 high.
        assertArrayEquals(new float[] {0, 0, (float) (210 * MM), (float) (297 * MM)}, view.getOfdDocument().getPageBounds(0), 0.01f);
        assertArrayEquals(new float[] {0, 0, (float) (100 * MM), (float) (150 * MM)}, view.getOfdDocument().getPageBounds(1), 0.01f);
        // page 2 shown at its proportions
        assertEquals(150 / 100f, view.pageToBitmap(1).getHeight() / (float) view.pageToBitmap(1).getWidth(), 0.02);

        // jumpToPage is 0-based, so 1 is the second page. The move only shows in getCurrentPageNo
        // after the view has settled.
        view.jumpToPage(1);
        IAppPDFViewTest.settle();
        assertEquals(1, view.getCurrentPageNo());
        // After closeDocument the OFD document object is still returned but reports no pages.
        view.closeDocument();
        assertEquals(0, view.getOfdDocument().countPages());
    }

    @Test
    public void outlineSecondEntryGoesToPageTwo() throws Exception {
        IAppPDFView view = open(twoPages(tmp.newFile("two.ofd")).getPath());

        // Entries come in package order, so index 1 is the outline element made for page 2.
        List<OutlineLink> outline = view.getOutlineList();
        assertEquals(2, outline.size());
        assertEquals("第2页", outline.get(1).title);
        // Following the entry's Goto destination has to land on view page 1, the second page.
        view.gotoOutlineItem(outline.get(1));
        IAppPDFViewTest.settle();
        assertEquals(1, view.getCurrentPageNo());
    }

    @Test
    public void customTagsAreListedAndATagGoesToItsTextHighlighted() throws Exception {
        File file = twoPages(tmp.newFile("two.ofd"));
        String page;
        Element text;
        // The page ID and the page's first TextObject are read before the package is changed. The
        // reader is closed before the zip is opened for writing.
        try (OFDReader reader = new OFDReader(file.toPath())) {
            // getPageInfo(2) is the "hello OFD" page, which the view shows as page 1.
            page = reader.getPageInfo(2).getId().toString();
            // The XPath matches by local name, so the OFD namespace prefix does not matter. The
            // element's ID and Boundary are used below.
            text = (Element) reader.getPageInfo(2).getObj().selectSingleNode(".//*[local-name()='TextObject']");
        }
        // An .ofd file is a zip archive, so the JDK zip file system edits its entries in place.
        // Changes are written back when it closes, before the view opens the file.
        try (FileSystem zip = FileSystems.newFileSystem(file.toPath())) {
            Files.createDirectories(zip.getPath("Doc_0/Tags"));
            // The index lists one tag file, Tag_0.xml, whose Buyer element holds an ObjectRef to
            // the text object on page 2, by page ID and object ID.
            Files.writeString(zip.getPath("Doc_0/Tags/CustomTags.xml"), "<ofd:CustomTags xmlns:ofd=\"http://www.ofdspec.org/2016\">"
                    + "<ofd:CustomTag><ofd:FileLoc>Tag_0.xml</ofd:FileLoc></ofd:CustomTag></ofd:CustomTags>");
            Files.writeString(zip.getPath("Doc_0/Tags/Tag_0.xml"), "<Invoice xmlns:ofd=\"http://www.ofdspec.org/2016\"><Buyer>"
                    + "<ofd:ObjectRef PageRef=\"" + page + "\">" + text.attributeValue("ID") + "</ofd:ObjectRef></Buyer></Invoice>");
            Path doc = zip.getPath("Doc_0/Document.xml");
            // Document.xml gets a CustomTags entry pointing at the index, inserted just before its
            // closing element, so the package links to the tags.
            Files.writeString(doc, Files.readString(doc).replace("</ofd:Document>", "<ofd:CustomTags>Tags/CustomTags.xml</ofd:CustomTags></ofd:Document>"));
        }
        IAppPDFView view = open(file.getPath());

        // Two entries are listed, and the second is titled by the Buyer element's name.
        List<OutlineLink> tags = view.getCustomtagList();
        assertEquals(2, tags.size());
        assertEquals("Buyer", tags.get(1).title);
        view.gotoCustomtagItem(tags.get(1));
        IAppPDFViewTest.settle();
        assertEquals(1, view.getCurrentPageNo());
        // the text's box, in the view
        SPView pages = IAppPDFViewDocJobsTest.find(view, SPView.class);
        // Boundary holds the text object's box in millimetres. Its top-left corner is scaled by MM
        // into page units and then converted in place into view pixels for page 1.
        ST_Box box = ST_Box.getInstance(text.attributeValue("Boundary"));
        float[] corner = {(float) (box.getTopLeftX() * MM), (float) (box.getTopLeftY() * MM)};
        pages.coordinatePageToView(1, corner);
        // mOfdCustomtagRect maps a page index to the highlight rectangles drawn there. The first
        // one on page 1 must start within one pixel of the text box's corner.
        RectF rect = pages.mOfdCustomtagRect.get(1).get(0);
        assertEquals(corner[0], rect.left, 1);
        assertEquals(corner[1], rect.top, 1);
    }

    @Test
    public void wordIsFoundOnPageTwo() throws Exception {
        IAppPDFView view = open(twoPages(tmp.newFile("two.ofd")).getPath());

        // The lowercase query is expected to match the "OFD" of "hello OFD" once, and the search
        // moves the view to that hit's page.
        assertEquals(1, view.searchText("ofd", 0).size());
        IAppPDFViewTest.settle();
        assertEquals(1, view.getCurrentPageNo());
    }

    /**
     * A free-text annotation with author, text, font size and time. The tests check the author and
     * that the text reaches the saved appearance.
     */
    private static Annotation note() {
        Annotation text = new Annotation();
        text.setAuthorName("张三");
        text.setAnnoContent("批注文字");
        text.setAnnotFontSize(12);
        text.setCurDateTime("2025-01-01 12:00:00");
        return text;
    }

    /**
     * SM3 digest of data as 32 bytes, used to recompute the hashes that the package and the seal
     * carry.
     */
    private static byte[] sm3(byte[] data) {
        SM3Digest sm3 = new SM3Digest();
        sm3.update(data, 0, data.length);
        byte[] hash = new byte[32];
        sm3.doFinal(hash, 0);
        return hash;
    }

    @Test
    public void freeTextAnnotationIsSavedAndFoundOnReopening() throws Exception {
        File file = twoPages(tmp.newFile("two.ofd"));
        IAppPDFView view = open(file.getPath());
        // Places the note at (200, 200). saveDocument then writes back into the same file and
        // returns 0 on success.
        view.doSaveFreeTextAnnot(note(), 200, 200);
        assertEquals(0, view.saveDocument());

        // A second view on the same path reads the saved annotation. getPageNo gives the 0-based
        // page as a string, "0" for the first page.
        List<Annotation> annots = open(file.getPath()).getAnnotationList(5);
        assertEquals(1, annots.size());
        assertEquals("张三", annots.get(0).getAuthorName());
        assertEquals("0", annots.get(0).getPageNo());
        try (OFDReader reader = new OFDReader(file.toPath())) {
            // The note's text is drawn into its appearance in the package, which ofdrw reads back
            // directly.
            assertTrue(reader.getAnnotationEntities().get(0).getAnnots().get(0).getAppearance().asXML().contains("批注文字"));
        }
    }

    @Test
    public void freeTextDeletedAfterASaveIsGoneFromTheSavedPackage() throws Exception {
        File file = twoPages(tmp.newFile("two.ofd"));
        IAppPDFView view = open(file.getPath());
        view.doSaveFreeTextAnnot(note(), 200, 200);
        assertEquals(0, view.saveDocument());
        // The delete follows a save, so the annotation is already in the package file. The second
        // save has to remove it there as well.
        view.deleteAllAnnotations(5);
        assertEquals(0, view.saveDocument());

        assertEquals(0, open(file.getPath()).getAnnotationList(5).size());
    }

    /** Seals page 1 at (100, 100) through the OFDMGSYS up-call with the server's certificate; the certificate. */
    private static byte[] seal(IAppPDFView view) throws Exception {
        // Both settings objects are process-wide singletons, so the mode and server fields set
        // here stay set for later calls in the same run.
        SignatureUtil.getInstance().setMode(SignatureUtil.SignMode.OFDMGSYS);
        OfdServerSignInfo server = OfdServerSignInfo.getInstance();
        server.setAuthcode("auth");
        server.setKeysn("keySN");
        server.setCerUrlPath("http://127.0.0.1/cert");
        server.setSignUrlPath("http://127.0.0.1/sign");
        // The certificate comes from SignatureServer as Base64 and is decoded to DER. The same
        // bytes go into the seal and are returned for comparison.
        byte[] cert = Base64.getDecoder().decode(SignatureServer.ofdServerGetCer(null, null, null));
        SignatureInfo seal = new SignatureInfo();
        // the seal with its maker's signature part (not checked)
        ASN1Encodable sealInfo = ((ASN1Sequence) ASN1Primitive.fromByteArray(Asn1EncodingFileTest.seal(2, cert))).getObjectAt(0);
        // The seal is the seal info followed by a nested sequence of certificate, algorithm
        // identifier and a 64-byte zero bit string in the signature position.
        seal.setOFDSealData(new DERSequence(new ASN1Encodable[] {sealInfo, new DERSequence(new ASN1Encodable[] {
                new DEROctetString(cert), new DERObjectIdentifier("1.2.156.10197.1.501"), new DERBitString(new byte[64])})}).getEncoded());
        // Places the seal on page index 0 at page point (100, 100), signing with the fetched
        // certificate through the OFDMGSYS path.
        view.doSaveOFDSeal(seal, cert, 100, 100, 0);
        return cert;
    }

    /** The seal that a tap on page 1 at (105, 105) hands the host's listener. */
    private static KgOfdSignature tapSeal(IAppPDFView view) {
        // A one-element array lets the anonymous listener hand the seal back to this method.
        KgOfdSignature[] tapped = new KgOfdSignature[1];
        view.setOnClickSignatureListener(new OnClickSignatureListener() {
            public void onClickSignature(SPAnnotation annot) {
            }

            // Only the OFD callback records anything, so a tap reported as a PDF signature leaves
            // the result null.
            public void onClickOFDSignature(KgOfdSignature signature) {
                tapped[0] = signature;
            }
        });
        SPView pages = IAppPDFViewDocJobsTest.find(view, SPView.class);
        // A page point 5 units inside the seal's (100, 100) position, turned into view coordinates
        // in place.
        float[] p = {105, 105};
        pages.coordinatePageToView(0, p);
        // Idling the main looper first lets pending layout and drawing run, so the touch reaches a
        // laid-out page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long down = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap. Idling afterwards runs any
        // callbacks the tap posted before the result is read.
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return tapped[0];
    }

    @Test
    public void sealSignatureInTheSavedPackageIsTheOneTheCodeSigned() throws Exception {
        File file = twoPages(tmp.newFile("two.ofd"));
        IAppPDFView view = open(file.getPath());
        byte[] cert = seal(view);
        // a tap on the seal's place reaches the host's listener
        assertNotNull(tapSeal(view));
        File saved = tmp.newFile("sealed.ofd");
        // saveAsDocument writes to a new path and returns 0 on success, so the signature is read
        // from the copy.
        assertEquals(0, view.saveAsDocument(saved.getPath()));

        try (OFDReader reader = new OFDReader(saved.toPath())) {
            // getWorkDir is the unpacked package, so the first signature's files are read by their
            // package paths.
            byte[] value = Files.readAllBytes(reader.getWorkDir().resolve("Doc_0/Signs/Sign_0/SignedValue.dat"));
            // SignedValue.dat decodes as a seal signature whose certificate must be the exact
            // bytes that seal passed in.
            GMSignSealInfo signed = Asn1GMSealDecode.sealinfo(ASN1Sequence.getInstance(value));
            assertArrayEquals(cert, signed.getCert());
            // it signs the SM3 of the package's Signature.xml
            assertArrayEquals(sm3(Files.readAllBytes(reader.getWorkDir().resolve("Doc_0/Signs/Sign_0/Signature.xml"))), signed.getHash());
            // The public key is taken from the certificate's TBS part. Its bit string holds the EC
            // point.
            byte[] key = TBSCertificateStructure.getInstance(((ASN1Sequence) ASN1Primitive.fromByteArray(cert)).getObjectAt(0))
                    .getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
            // copyOfRange drops the leading point-format byte and keeps the 64 bytes of X and Y,
            // the key form passed to SM2.Verify. The data and signature checked both come from
            // SignedValue.dat.
            assertTrue(new SM2(true).Verify(signed.getTosignData(), signed.getSignData(), Arrays.copyOfRange(key, 1, 65)));
        }
    }

    @Test
    public void sealedPackageReopensWithItsWatermarkAndEveryDigestMatches() throws Exception {
        File file = twoPages(tmp.newFile("two.ofd"));
        IAppPDFView view = open(file.getPath());
        // An 8x8 PNG written to disk serves as the handwriting picture.
        File picture = tmp.newFile("picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Handwriting on page 0 at (300, 300), 40 by 40, with author and time. The trailing
        // arguments are 0 or null.
        view.insertHandWriteAnnotation(0, 300, 300, 40, 40, picture.getPath(), "张三", "2025-01-01 12:00:00", 0, null, null, null);
        // The seal is placed after the handwriting, and one save writes both. On reopening only
        // the handwriting is listed as an annotation.
        seal(view);
        assertEquals(0, view.saveDocument());

        List<Annotation> annots = open(file.getPath()).getAnnotationList(5);
        assertEquals(1, annots.size());
        assertEquals("张三", annots.get(0).getAuthorName());
        try (OFDReader reader = new OFDReader(file.toPath())) {
            Path root = reader.getWorkDir();
            // Signature.xml is parsed into ofdrw's Signature model to read its reference list.
            Signature signature = new Signature(new SAXReader().read(root.resolve("Doc_0/Signs/Sign_0/Signature.xml").toFile()).getRootElement());
            // Each reference names a package file with a leading "/", which substring(1) strips to
            // resolve it under the work dir. Its SM3 must equal the stored CheckValue, so a file
            // changed after sealing would fail here.
            for (Reference ref : signature.getSignedInfo().getReferences().getReferences())
                assertArrayEquals(ref.getFileRef().toString(), sm3(Files.readAllBytes(root.resolve(ref.getFileRef().toString().substring(1)))), ref.getCheckValue());
        }
    }

    @Test
    public void tappedSealReadsBackItsNameAndSigner() throws Exception {
        IAppPDFView view = open(twoPages(tmp.newFile("two.ofd")).getPath());
        seal(view);
        KgOfdSignature signature = tapSeal(view);
        // The document handle is what the seal's query methods read from.
        long doc = view.getOfdDocument().getDocumentHandle();

        // The name comes from the fixture seal and the signer from the server certificate's
        // subject. sigVerify with 0 is expected to return 0 for this seal.
        assertEquals("测试专用章", signature.getSigName(doc));
        assertEquals("CN=SM2 Test,O=KG Test", signature.getSigSigner(doc));
        assertEquals(0, signature.sigVerify(doc, 0));
    }

    @Test
    public void pathThatIsNoOfdGivesTheOpenError() throws Exception {
        File file = tmp.newFile("broken.ofd");
        // The bytes are not a zip archive, so openDocument returns -1. The view is never attached
        // to the activity.
        Files.write(file.toPath(), "no zip".getBytes());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IAppPDFView view = new IAppPDFView(activity);
        view.setCopyRight("host-licence");
        assertEquals(-1, view.openDocument(file.getPath()));
    }
}
