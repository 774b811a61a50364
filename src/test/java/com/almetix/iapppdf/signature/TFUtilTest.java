/*
 * Checks that bytes signed in the BLE sign mode carry a signature that the certificate exported
 * from the same container verifies. The steps must run in order: list the card devices, bring a
 * key into range, connect, log in and enumerate containers, then sign and verify. Signing and the
 * certificate export both use the first container found.
 */
package com.almetix.iapppdf.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.almetix.iapppdf.company.signature.CertInfoControllerTest;
import com.talbevel.security.plugin.SOF_DeviceLib;
import com.talbevel.security.plugin.driver.SoftToken;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TFUtilTest {

	@Test
	public void bleKeySignsP1ThatItsCertificateVerifies() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TFUtil tf = TFUtil.getInstance(app);
		List<String> cards = new ArrayList<String>();
		assertEquals(0, tf.getDeviceList(cards));
		assertEquals(Arrays.asList("TF_TEST"), cards);

		// Placed before the BLE listing so that getBLEDeviceList has a device to report and
		// keys.get(0) has an entry to connect to.
		CertInfoControllerTest.keyInRange(app);
		List<String> keys = new ArrayList<String>();
		assertEquals(0, tf.getBLEDeviceList(keys));
		assertEquals(0, tf.connect(keys.get(0)));
		assertEquals(0, tf.login("K5RSA", SoftToken.PIN));
		List<String> containers = new ArrayList<String>();
		assertEquals(0, tf.enumContainer(containers, "K5RSA"));

		SignatureUtil util = SignatureUtil.getInstance();
		util.setMode(SignatureUtil.SignMode.BLE);
		byte[] data = "%PDF-1.7 byte range".getBytes();
		byte[] p1 = util.getLMP1SignData(data, "K5RSA", containers.get(0));
		byte[] cert = new byte[4096];
		int[] certLen = new int[1];
		// The certificate is exported into a 4096-byte buffer and certLen[0] receives its real
		// length, so only the first certLen[0] bytes are parsed as X.509.
		assertEquals(0, SOF_DeviceLib.SOF_GetInstance("K5RSA").SOF_ExportUserCert(containers.get(0), 1, cert, certLen));
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert, 0, certLen[0])));
		verifier.update(data);
		// This passes only if p1 is a plain SHA1withRSA signature over data itself, not over a
		// digest the caller computed beforehand.
		assertTrue(verifier.verify(p1));
		tf.disconnect();
	}
}
