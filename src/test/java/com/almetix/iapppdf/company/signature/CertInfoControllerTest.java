/*
 * Drives CertInfoController against a simulated K5 key over Robolectric's Bluetooth shadows. The
 * key is found by an LE scan, and its containers and certificates are listed through Handler
 * messages. The SOF_K5AppLib the controller hands back is then used for login and for a PKCS#7
 * signature that is verified.
 */
package com.almetix.iapppdf.company.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbevel.mtoken.k5.sof.SOF_K5AppLib;
import com.talbevel.security.plugin.driver.SoftToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CertInfoControllerTest {

	/** The K5 key shows up in the first LE scan, as a nearby key advertising "K5_TEST" would. */
	public static void keyInRange(Application app) {
		final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		final BluetoothDevice key = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
		shadowOf(key).setName("K5_TEST");
		// A background thread spins until the controller registers a scan callback, then reports
		// the key to each one with signal strength -50 and no scan record, so the key appears
		// however late the scan starts.
		new Thread() {
			public void run() {
				while (shadowOf(adapter).getLeScanCallbacks().isEmpty())
					Thread.yield();
				for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
					callback.onLeScan(key, -50, null);
			}
		}.start();
	}

	@Test
	public void listsTheKeyCertificatesAndSignsWithTheKey() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		keyInRange(app);
		final List<Integer> codes = new ArrayList<Integer>();
		CertInfoController controller = new CertInfoController(app, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				codes.add(msg.what);
			}
		});
		controller.startGetKeyCertList("", SoftToken.PIN);
		long end = System.currentTimeMillis() + 30000;
		// Polls for up to 30 seconds, idling the main looper so the handler receives posted
		// messages, until the latest code is no longer a loading code.
		while (System.currentTimeMillis() < end && (codes.isEmpty() || codes.get(codes.size() - 1) == CertInfoController.LOADINGCERTLIST
				|| codes.get(codes.size() - 1) == CertInfoController.LOADINGCERTINFO)) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(Arrays.asList(CertInfoController.LOADINGCERTLIST, CertInfoController.LOADINGCERTINFO,
				CertInfoController.LOADCERTINFOFINISH), codes);
		Map<String, String> container = controller.getContainerInfoList().get(0);
		assertEquals(SoftToken.CONTAINER, container.get("container_name"));
		assertEquals("签名证书:有证书", container.get("is_sign"));

		SOF_K5AppLib appLib = controller.getSOF_K5AppLib();
		int[] retry = new int[1];
		// A wrong PIN fails and uses up one retry.
		assertNotEquals(0, appLib.SOF_Login("000000", retry));
		assertEquals(SoftToken.MAX_RETRY - 1, retry[0]);
		// After the failed login, signing with the key yields null.
		assertNull(new SignTask().getP7SignatureDataByKey(appLib, SoftToken.CONTAINER, "x".getBytes()));
		assertEquals(0, appLib.SOF_Login(SoftToken.PIN, retry));

		SignTask task = new SignTask();
		byte[] data = "%PDF-1.7 byte range".getBytes();
		// Signs the data on the key, then verifies the PKCS#7 against the same bytes; 0 means it
		// verified.
		task.setSignatureData(task.getP7SignatureDataByKey(appLib, SoftToken.CONTAINER, data));
		task.setFileData(data);
		assertEquals(0, task.verifyP7SignData());
		task.deviceDisconnect();
	}
}
