/*
 * Checks SignatureUtil's signing and encoding helpers. A throwaway PKCS#12 keystore is generated
 * with the JDK keytool and loaded through setPFXInfo. Its key then signs bytes into PKCS#7 data
 * that must verify against those bytes only. The tests also check the wrong-password error code
 * and the conversion of a DER-encoded SM2 signature into its fixed-width raw form.
 */
package com.almetix.iapppdf.signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.kg.bouncycastle.asn1.ASN1Encodable;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.DERSequence;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A legacy (3DES/SHA1) PFX, the kind BouncyCastle 1.50 reads; its certificate is SHA256withRSA. */
	private String pfx() throws Exception {
		String path = new File(tmp.getRoot(), "test.pfx").getPath();
		// Runs keytool from the running JDK; the legacy property makes it write the older PKCS#12
		// encryption, and stderr is merged into stdout so the tool's output is one stream.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-J-Dkeystore.pkcs12.legacy",
				"-genkeypair", "-alias", "signer", "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA",
				"-dname", "CN=PFX Test", "-storetype", "PKCS12", "-keystore", path, "-storepass", "123456", "-keypass", "123456")
				.redirectErrorStream(true).start();
		// A non-zero exit code means no keystore was written, so the test stops here rather than
		// failing later inside setPFXInfo.
		assertEquals(0, keytool.waitFor());
		return path;
	}

	@Test
	public void pfxSignaturesVerifyOnlyAgainstTheSignedData() throws Exception {
		SignatureUtil util = SignatureUtil.getInstance();
		util.setMode(SignatureUtil.SignMode.SOF);
		assertEquals(0, util.setPFXInfo(pfx(), "123456"));
		byte[] data = "%PDF-1.7 byte range".getBytes();
		// Both signing paths, signP7Old and sign, must pass the same checks: verification gives 0
		// for the original bytes and -1 for changed bytes, and element 3 of the certificate info
		// is the subject name.
		for (byte[] p7 : new byte[][] { util.signP7Old(data), util.sign(data) }) {
			assertEquals(0, util.verifyP7SignData(p7, data));
			assertEquals(-1, util.verifyP7SignData(p7, "%PDF-1.7 changed".getBytes()));
			assertEquals("CN=PFX Test", util.getSignatureCertficateInfo(p7)[3]);
		}
	}

	@Test
	public void wrongPfxPasswordGives301() throws Exception {
		assertEquals(301, SignatureUtil.getInstance().setPFXInfo(pfx(), "654321"));
	}

	@Test
	public void shortSm2IntegersAreLeftPadded() throws Exception {
		byte[] r = new byte[31], s = new byte[31];
		Arrays.fill(r, (byte) 0x11);
		Arrays.fill(s, (byte) 0x22);
		byte[] der = new DERSequence(new ASN1Encodable[] { new ASN1Integer(new BigInteger(1, r)), new ASN1Integer(new BigInteger(1, s)) }).getEncoded();
		// r and s are 31 bytes each and must each be padded to 32: the expected 64 bytes are 0x00,
		// 31 bytes of 0x11, 0x00, then 31 bytes of 0x22, so r is copied at offset 1 and s at
		// offset 33.
		byte[] raw = new byte[64];
		System.arraycopy(r, 0, raw, 1, 31);
		System.arraycopy(s, 0, raw, 33, 31);
		assertArrayEquals(raw, SignatureUtil.getInstance().ofdDealSignData(der));
	}
}
