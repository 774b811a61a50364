/*
 * Builds DER-encoded signed-seal structures in two passes, and each pass has a version 2 layout
 * and a V4 layout. The to-be-signed pass reads one seal object from the stream and wraps it with a
 * version number, sign time, sign code and property string; version 2 also adds the certificate
 * and an algorithm OID here. The final pass re-embeds those to-be-signed bytes with a signature,
 * and V4 also adds the certificate and OID at this stage. Each constructor sets exactly the fields
 * that one of the four methods reads, and Asn1GMSealDecode reads these element positions back.
 */
package com.almetix.iapppdf.signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERGeneralizedTime;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DERInteger;
import org.kg.bouncycastle.asn1.DERObjectIdentifier;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DEROutputStream;
import org.kg.bouncycastle.asn1.DERSequence;

/**
 * ASN.1编码类
 *
 */
public class Asn1EncodingFile {

    /**
     * Only the first DER object is read from this stream.
     */
    private InputStream sealStream;

    /**
     * Written as a BIT STRING at position 3 of the to-be-signed sequence, where the decoder reads
     * it back as the hash bytes.
     */
    private byte[] signCode;

    private byte[] cert;

    private String property;

    private byte[] signature = null;

    /**
     * Version 2 stores its default-charset bytes as a BIT STRING, while V4 passes it to
     * DERGeneralizedTime, so for V4 it must already be GeneralizedTime text.
     */
    private String signTime;

    /**
     * The final pass re-parses these bytes so that they nest as a structured element rather than
     * as raw octets.
     */
    private byte[] toSignData;

    public Asn1EncodingFile(InputStream sealIs, byte[] sigCode, byte[] cer,
                            String propertyPath, String date) {
        this.sealStream = sealIs;

        this.signCode = sigCode;

        this.cert = cer;

        this.property = propertyPath;

        this.signTime = date;
    }

    public Asn1EncodingFile(byte[] toSign, byte[] signature) {
        this.toSignData = toSign;
        this.signature = signature;
    }

    /**
     * Inputs for getToSignDataV4, with no certificate because V4 carries the certificate in the
     * final sequence instead.
     */
    public Asn1EncodingFile(InputStream sealIs, byte[] sigCode, String propertyPath, String date) {
        this.sealStream = sealIs;
        this.signCode = sigCode;
        this.property = propertyPath;
        this.signTime = date;
    }

    public Asn1EncodingFile(byte[] toSign, byte[] cer, byte[] signature) {
        this.toSignData = toSign;
        this.cert = cer;
        this.signature = signature;
    }

    /**
     * Version 2 final layout is the to-be-signed data followed by the signature, and the decoder
     * reads the signature at position 1.
     */
    public byte[] getDatFileData() throws IOException {
        ByteArrayOutputStream bOut = null;
        DEROutputStream derOut = null;
        try {
            bOut = new ByteArrayOutputStream();
            derOut = new DEROutputStream(bOut);

            ASN1EncodableVector SES_Signature = new ASN1EncodableVector();

            // If the bytes are not valid DER, fromByteArray throws an IOException, which reaches
            // the caller.
            ASN1Primitive asn1Primitive = ASN1Primitive.fromByteArray(toSignData);

            SES_Signature.add(asn1Primitive);
            SES_Signature.add(new DERBitString(signature, 0));

            derOut.writeObject(new DERSequence(SES_Signature));

            derOut.flush();
        } finally {
            derOut.close();
        }

        return bOut.toByteArray();
    }

    /**
     * Element order is version, seal, time, sign code, property, certificate, then OID, and the
     * decoder reads the certificate at position 5.
     */
    public byte[] getToSignData() throws IOException {
        ByteArrayOutputStream bOut = null;
        DEROutputStream derOut = null;
        try {
            bOut = new ByteArrayOutputStream();
            derOut = new DEROutputStream(bOut);
            ASN1EncodableVector TBS_Sign = null;
            TBS_Sign = new ASN1EncodableVector();
            // The decoder throws unless this number equals the seal header's version, so a version
            // 2 signature needs a version 2 seal.
            TBS_Sign.add(new DERInteger(2L));
            ASN1InputStream inputStream = new ASN1InputStream(sealStream);
            ASN1Primitive eseal = inputStream.readObject();

            // An empty stream yields null and the seal is skipped, which moves every later element
            // one position forward.
            if (null != eseal)
                TBS_Sign.add(eseal);

            inputStream.close();
            byte[] time = this.signTime.getBytes();

            TBS_Sign.add(new DERBitString(time, 0));
            TBS_Sign.add(new DERBitString(signCode, 0));
            String propertyInfo = property;
            TBS_Sign.add(new DERIA5String(propertyInfo));
            TBS_Sign.add(new DEROctetString(cert));

            String signatureAlgorithm = null;
            signatureAlgorithm = "1.2.156.10197.1.501";

            TBS_Sign.add(new DERObjectIdentifier(signatureAlgorithm));
            derOut.writeObject(new DERSequence(TBS_Sign));
            derOut.flush();
        } finally {
            derOut.close();
        }
        return bOut.toByteArray();
    }

    /**
     * V4 final layout is to-be-signed data, certificate, OID, then signature, and the decoder
     * reads the certificate at position 1 and the signature at position 3.
     */
    public byte[] getDatFileDataV4() throws IOException {
        ByteArrayOutputStream bOut = null;
        DEROutputStream derOut = null;
        try {
            bOut = new ByteArrayOutputStream();
            derOut = new DEROutputStream(bOut);

            ASN1EncodableVector SES_Signature = new ASN1EncodableVector();

            ASN1Primitive asn1Primitive = ASN1Primitive.fromByteArray(toSignData);

            SES_Signature.add(asn1Primitive);
            SES_Signature.add(new DEROctetString(cert));
            String signatureAlgorithm = "1.2.156.10197.1.501";

            SES_Signature.add(new DERObjectIdentifier(signatureAlgorithm));
            SES_Signature.add(new DERBitString(signature, 0));

            derOut.writeObject(new DERSequence(SES_Signature));

            derOut.flush();
        } finally {
            derOut.close();
        }

        return bOut.toByteArray();

    }

    /**
     * The V4 to-be-signed layout has five elements and no certificate or OID.
     */
    public byte[] getToSignDataV4() throws IOException {
        ByteArrayOutputStream bOut = null;
        DEROutputStream derOut = null;
        try {
            bOut = new ByteArrayOutputStream();
            derOut = new DEROutputStream(bOut);
            ASN1EncodableVector TBS_Sign = null;

            TBS_Sign = new ASN1EncodableVector();

            TBS_Sign.add(new DERInteger(4L));
            ASN1InputStream inputStream = new ASN1InputStream(sealStream);
            ASN1Primitive eseal = inputStream.readObject();

            if (null != eseal)
                TBS_Sign.add(eseal);

            inputStream.close();

            TBS_Sign.add(new DERGeneralizedTime(this.signTime));
            TBS_Sign.add(new DERBitString(signCode, 0));

            String propertyInfo = property;
            TBS_Sign.add(new DERIA5String(propertyInfo));

            derOut.writeObject(new DERSequence(TBS_Sign));
            derOut.flush();
        } finally {
            derOut.close();
        }

        return bOut.toByteArray();

    }
}
