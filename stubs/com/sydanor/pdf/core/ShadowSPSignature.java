/*
 * Each native call resolves its handle through PdfEngine and returns SPConstant.E_FAILED when the
 * handle or its signature is missing, or when a PDFBox step inside a try block throws. The three
 * save calls differ only in subfilter, reserved /Contents size and the signer passed to save. The
 * name and location setters change only the in-memory signature dictionary, which the next save
 * then writes.
 */
package com.sydanor.pdf.core;

import com.almetix.iapppdf.ui.viewer.IAppPDFView;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.kg.bouncycastle.jce.PKCS7SignedData;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;

/**
 * Stand-in for the signature natives of the native PDF engine istylepdfengine, over PDFBox's
 * external signing: a signature handle is its field (PdfEngine.Field). Saving writes the document
 * with the signature dictionary by incremental update, the /Contents being filled from the bytes
 * of its /ByteRange: by IAppPDFView.pdfSignature (room from getPDFSignatureLength), or for
 * SaveByMem by the engine itself with the PFX given (SHA-256, PKCS#7). The document is then
 * read again from the signed file. A signature marked invalid shows a red cross over its field.
 */
@Implements(SPSignature.class)
public class ShadowSPSignature {
    private static final COSName SM2_SEAL = COSName.getPDFName("GM.sm2seal");

    private interface Signer {
        byte[] sign(byte[] range) throws Exception;
    }

    private static PDSignature get(long sig) {
        PdfEngine.Field f = PdfEngine.get(sig, PdfEngine.Field.class);
        return f == null ? null : ((PDSignatureField) f.f).getSignature();
    }

    private static File target(PdfEngine.Doc doc, String path) {
        return path == null || path.isEmpty() ? doc.file : new File(path);
    }

    /** Writes the file and, when it is the document's own, reads the document again from it. */
    private static void write(PdfEngine.Doc doc, File file, byte[] data) throws Exception {
        Files.write(file.toPath(), data);
        if (file.equals(doc.file)) {
            doc.load("");
            doc.modified = false;
        }
    }

    private static long save(long sig, String path, COSName subFilter, int size, Signer signer) {
        PdfEngine.Field f = PdfEngine.get(sig, PdfEngine.Field.class);
        PDSignature s = get(sig);
        if (s == null || target(f.doc, path) == null)
            return SPConstant.E_FAILED;
        s.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        s.setSubFilter(subFilter);
        s.setSignDate(Calendar.getInstance());
        PDRectangle rect = f.w.getRectangle();
        PDAppearanceDictionary ap = f.w.getAppearance();
        try {
            SignatureOptions options = new SignatureOptions();
            options.setPreferredSignatureSize(size);
            f.doc.pd.addSignature(s, options);
            // addSignature empties the widget of a signature that has no visual template of its own
            f.w.setRectangle(rect);
            f.w.setAppearance(ap);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ExternalSigningSupport external = f.doc.pd.saveIncrementalForExternalSigning(out);
            byte[] signature = signer.sign(external.getContent().readAllBytes());
            external.setSignature(signature == null ? new byte[0] : signature);
            write(f.doc, target(f.doc, path), out.toByteArray());
        } catch (Exception e) {
            return SPConstant.E_FAILED;
        }
        return SPConstant.E_OK;
    }

    @Implementation
    protected long nativeSigSavePKCS7(long sig, String saveAsPath, String pwd) {
        return save(sig, saveAsPath, PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED, IAppPDFView.getPDFSignatureLength(),
                IAppPDFView::pdfSignature);
    }

    @Implementation
    protected long nativeSigSaveSM2(long sig) {
        return save(sig, "", SM2_SEAL, IAppPDFView.getPDFSignatureLength(), IAppPDFView::pdfSignature);
    }

    @Implementation
    protected long nativeSigSaveByMem(long sig, String newPath, byte[] crtBuff, String crtPwd) {
        return save(sig, newPath, PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED, 8192, range -> {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(crtBuff), crtPwd.toCharArray());
            String alias = store.aliases().nextElement();
            Certificate[] chain = store.getCertificateChain(alias);
            Signature p1 = Signature.getInstance("SHA256with" + ((X509Certificate) chain[0]).getPublicKey().getAlgorithm());
            p1.initSign((PrivateKey) store.getKey(alias, crtPwd.toCharArray()));
            p1.update(range);
            return new PKCS7SignedData(chain, "SHA256").getEncoded(p1.sign());
        });
    }

    /** Puts the signature into the /Contents of the saved file, after the signature saved there. */
    @Implementation
    protected long nativeSigMergeSignature(long sig, byte[] signature) {
        PdfEngine.Field f = PdfEngine.get(sig, PdfEngine.Field.class);
        int[] range = f == null ? null : get(sig).getByteRange();
        if (range == null || range.length != 4 || signature == null || signature.length * 2 > range[2] - range[1] - 2)
            return SPConstant.E_FAILED;
        try {
            byte[] data = Files.readAllBytes(f.doc.file.toPath());
            StringBuilder hex = new StringBuilder();
            for (byte b : signature)
                hex.append(String.format("%02X", b));
            byte[] text = hex.toString().getBytes("US-ASCII");
            System.arraycopy(text, 0, data, range[1] + 1, text.length);
            write(f.doc, f.doc.file, data);
        } catch (Exception e) {
            return SPConstant.E_FAILED;
        }
        return SPConstant.E_OK;
    }

    @Implementation
    protected int[] nativeSigGetByteRange(long sig) {
        PDSignature s = get(sig);
        return s == null ? null : s.getByteRange();
    }

    @Implementation
    protected byte[] nativeSigGetSignatureContent(long sig) {
        PDSignature s = get(sig);
        return s == null ? null : s.getContents();
    }

    @Implementation
    protected String nativeSigGetSubFilter(long sig) {
        PDSignature s = get(sig);
        return s == null || s.getSubFilter() == null ? "" : s.getSubFilter();
    }

    @Implementation
    protected long nativeSigSetName(long sig, String name) {
        PDSignature s = get(sig);
        if (s == null)
            return SPConstant.E_FAILED;
        s.setName(name);
        return SPConstant.E_OK;
    }

    @Implementation
    protected long nativeSigSetLocation(long sig, String location) {
        PDSignature s = get(sig);
        if (s == null)
            return SPConstant.E_FAILED;
        s.setLocation(location);
        return SPConstant.E_OK;
    }

    @Implementation
    protected long nativeSigFree(long sig) {
        PdfEngine.remove(sig);
        return SPConstant.E_OK;
    }

    /** invalid 1: the field's appearance is drawn again with a red cross over it (the caller then refreshes the page). */
    @Implementation
    protected long nativeSigInvalid(long field, int invalid) {
        PdfEngine.Field f = PdfEngine.get(field, PdfEngine.Field.class);
        if (f == null || f.w == null)
            return SPConstant.E_FAILED;
        if (invalid == 0)
            return SPConstant.E_OK;
        PDRectangle r = f.w.getRectangle();
        PDAppearanceStream old = f.w.getNormalAppearanceStream();
        PDAppearanceStream ap = new PDAppearanceStream(f.doc.pd);
        ap.setBBox(new PDRectangle(r.getWidth(), r.getHeight()));
        ap.setResources(new PDResources());
        try (PDPageContentStream cs = new PDPageContentStream(f.doc.pd, ap)) {
            if (old != null)
                cs.drawForm(old);
            cs.setStrokingColor(1f, 0f, 0f);
            cs.setLineWidth(2);
            cs.moveTo(0, 0);
            cs.lineTo(r.getWidth(), r.getHeight());
            cs.moveTo(0, r.getHeight());
            cs.lineTo(r.getWidth(), 0);
            cs.stroke();
        } catch (Exception e) {
            return SPConstant.E_FAILED;
        }
        PDAppearanceDictionary apd = new PDAppearanceDictionary();
        apd.setNormalAppearance(ap);
        f.w.setAppearance(apd);
        return SPConstant.E_OK;
    }
}
