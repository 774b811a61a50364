package com.almetix.kgpdfService;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the signing server: posts a request in JSON on a worker thread and hands the reply to
 * the handler, a certificate ("pfx": message 40, bytes "cert") or a signature ("sign": message
 * 41, String "sign"). A failed request sends nothing.
 */
public class PDFServiceForBDE {

	public void downloadCertDataFromServer(final Handler handler, final String kind, final String json, final String url) {
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection httpConn = null;
				try {
					httpConn = (HttpURLConnection) new URL(url).openConnection();
					httpConn.setRequestMethod("POST");
					httpConn.setConnectTimeout(5000);
					httpConn.setDoOutput(true);
					httpConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					OutputStream out = httpConn.getOutputStream();
					// The body is UTF-8 to match the Content-Type header.
					out.write(json.getBytes("UTF-8"));
					out.close();
					// For an HTTP error status this throws, so the catch logs it and no message is
					// sent.
					InputStream in = httpConn.getInputStream();
					ByteArrayOutputStream reply = new ByteArrayOutputStream();
					byte[] b = new byte[4096];
					for (int len; (len = in.read(b)) != -1;) {
						reply.write(b, 0, len);
					}
					in.close();
					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					// Any kind other than "pfx" is treated as a signature request.
					if ("pfx".equals(kind)) {
						msg.what = 40;
						data.putByteArray("cert", reply.toByteArray());
					} else {
						msg.what = 41;
						data.putString("sign", reply.toString("UTF-8"));
					}
					msg.setData(data);
					// The handler delivers the message on its own looper's thread, not this worker
					// thread.
					handler.sendMessage(msg);
				} catch (Exception e) {
					Log.v("PDFServiceForBDE", "request failed: " + e);
				} finally {
					if (httpConn != null) {
						httpConn.disconnect();
					}
				}
			}
		}.start();
	}
}
