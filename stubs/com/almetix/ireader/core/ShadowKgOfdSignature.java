package com.almetix.ireader.core;

import com.almetix.iapppdf.signature.Asn1GMSealDecode;
import com.almetix.iapppdf.signature.GMSignSealInfo;
import com.almetix.signatureserver.SM2;

import org.dom4j.io.SAXReader;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.ofdrw.core.signatures.range.Reference;
import org.ofdrw.core.signatures.sig.Signature;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the signature natives of the native OFD engine (KGDoc.Fix) that a host calls on the
 * seal OnClickSignatureListener.onClickOFDSignature hands it (an OfdEngine.Stamp): each value is read
 * from the seal's Signature.xml and its SignedValue.dat, the SES_Signature that the
 * IAppPDFView.ofdSignature up-call returns (version 2: the seal, the time, the SM3 of Signature.xml,
 * its path, the certificate; an SM2 signature of that part).
 */
@Implements(KgOfdSignature.class)
public class ShadowKgOfdSignature {

    private interface Value<T> {
        T of(long sig) throws Exception;
    }

    /** The value, or null when the seal or its files can't be read. */
    private static <T> T read(long sig, Value<T> value) {
        try {
            return value.of(sig);
        } catch (Exception e) {
            return null;
        }
    }

    private static Signature signature(long sig) throws Exception {
        OfdEngine.Stamp stamp = OfdEngine.get(sig, OfdEngine.Stamp.class);
        return new Signature(new SAXReader().read(stamp.signature.toFile()).getRootElement());
    }

    /** A file that the seal's Signature.xml names (a relative path from its folder). */
    private static byte[] file(long sig, String loc) throws Exception {
        OfdEngine.Stamp stamp = OfdEngine.get(sig, OfdEngine.Stamp.class);
        return Files.readAllBytes(stamp.doc.path(loc, stamp.signature.getParent()));
    }

    private static GMSignSealInfo signedValue(long sig) throws Exception {
        return Asn1GMSealDecode.sealinfo(ASN1Sequence.getInstance(file(sig, signature(sig).getSignedValue().toString())));
    }

    private static TBSCertificateStructure cert(long sig) throws Exception {
        return TBSCertificateStructure.getInstance(((ASN1Sequence) ASN1Primitive.fromByteArray(signedValue(sig).getCert())).getObjectAt(0));
    }

    /**
     * 0 when every file's SM3 is the one in Signature.xml and SignedValue.dat signs the SM3 of
     * Signature.xml with its certificate's key, else -1. sti is not used.
     */
    @Implementation
    protected long verify(long docHandle, long sigHandle, int sti) {
        try {
            for (Reference ref : signature(sigHandle).getSignedInfo().getReferences().getReferences())
                if (!Arrays.equals(OfdEngine.sm3(file(sigHandle, ref.getFileRef().toString())), ref.getCheckValue()))
                    return -1;
            GMSignSealInfo value = signedValue(sigHandle);
            byte[] key = cert(sigHandle).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
            return Arrays.equals(OfdEngine.sm3(Files.readAllBytes(OfdEngine.get(sigHandle, OfdEngine.Stamp.class).signature)), value.getHash())
                    && new SM2(true).Verify(value.getTosignData(), value.getSignData(), Arrays.copyOfRange(key, 1, 65)) ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected byte[] getCertData(long docHandle, long sigHandle) {
        return read(sigHandle, s -> signedValue(s).getCert());
    }

    /** The seal's name. */
    @Implementation
    protected String getName(long docHandle, long sigHandle) {
        return read(sigHandle, s -> signedValue(s).getSealName());
    }

    /** The seal's validity, yyyy-MM-dd. */
    @Implementation
    protected String getStartDate(long docHandle, long sigHandle) {
        return read(sigHandle, s -> signedValue(s).getValidStart());
    }

    @Implementation
    protected String getEndDate(long docHandle, long sigHandle) {
        return read(sigHandle, s -> signedValue(s).getValidEnd());
    }

    @Implementation
    protected String getSignMethod(long docHandle, long sigHandle) {
        return read(sigHandle, s -> signature(s).getSignedInfo().getSignatureMethod());
    }

    @Implementation
    protected String getSignedDate(long docHandle, long sigHandle) {
        return read(sigHandle, s -> signature(s).getSignedInfo().getSignatureDateTime());
    }

    /** The certificate's subject. */
    @Implementation
    protected String getSigner(long docHandle, long sigHandle) {
        return read(sigHandle, s -> cert(s).getSubject().toString());
    }
}
