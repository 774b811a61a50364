/*
 * Posts XML-encoded request objects to two endpoints under a configurable base URL and reports the
 * parsed reply through an Android Handler. Each upload method serializes its argument with
 * XMLUtils and writes it as the POST body. On HTTP 200 it reads the body as UTF-8 text and parses
 * it back with XMLUtils. The first request reports with message code 101 and the second with 102.
 * setUrl must be called before either upload, because a null base yields "null/..." and a
 * MalformedURLException, which ends in an empty message.
 */
package com.almetix.kgpdfService.solutions;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.almetix.kgpdfService.Constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BDESolutionService implements Constant {
	/**
	 * Base address only; each request appends its own endpoint segment, so a value ending in a
	 * slash produces a double slash.
	 */
	protected String serviceUrl;

	public void setUrl(String url) {
		this.serviceUrl = url;
	}

	public String getUrl() {
		return this.serviceUrl;
	}

	// 上传参数1
	public void uploadBDEParamsByPost(final BDEParams bp, final Handler handler) {
		// Blocks the calling thread for the whole request; the Handler carries the outcome to the
		// thread its looper runs on.
		HttpURLConnection conn = null; // 连接对象
		OutputStream out = null;
		try {
			URL objUrl = new URL(serviceUrl + "/bdeCilentOneRequest");
			conn = (HttpURLConnection) objUrl.openConnection();
			conn.setDoOutput(true); // 设置输出流
			conn.setDoInput(true); // 设置输入流
			conn.setUseCaches(false); // 不使用缓存
			conn.setRequestMethod("POST"); // 设置请求的方式为POST
			out = conn.getOutputStream(); // 打开请求的输出流
			// If serialization failed, xmlStr is null and getBytes throws, so the catch block
			// sends an empty 101 message.
			String xmlStr = XMLUtils.getBDEParams(bp);
			out.write(xmlStr.getBytes());
			out.flush(); // 刷新流到指定目的
			out.close();
			Log.v("tbz", "responsecode = " + conn.getResponseCode());
			if (conn.getResponseCode() != 200) {
				Log.v("tbz", "网络连接失败");
				// On a non-200 status or any exception the handler gets message 101 with no
				// result (obj null).
				handler.sendEmptyMessage(101);
				return;
			}

			InputStream in = conn.getInputStream();
			Log.v("tbz", "uploadBDEParamsByPost in = " + in);
			String resultString = this.inputStream2String(in);
			Log.v("tbz", "uploadBDEParamsByPost resultString =" + resultString);

			// 解析返回结果并通过handler发送
			BDEParamsResult result = XMLUtils
					.parseXmlToBDEParamsResult(resultString);
			// Success uses the same code 101 as failure, so the receiver tells them apart only by
			// whether msg.obj is non-null.
			Message msg = new Message();
			msg.what = 101;
			msg.obj = result;
			handler.sendMessage(msg);
		} catch (Exception ex) {
			ex.printStackTrace();
			if (handler != null)
				handler.sendEmptyMessage(101);
			return;
		} finally {
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}
	}

	// 上传参数2
	public void uploadBDEExecuteParamByPost(final BDEExecuteParam bep, final Handler handler) {
		HttpURLConnection conn = null; // 连接对象
		OutputStream out = null;
		try {
			URL objUrl = new URL(serviceUrl + "/bdeCilentTwoRequest");
			conn = (HttpURLConnection) objUrl.openConnection();
			conn.setDoOutput(true); // 设置输出流
			conn.setDoInput(true); // 设置输入流
			conn.setUseCaches(false); // 不使用缓存
			conn.setRequestMethod("POST"); // 设置请求的方式为POST
			out = conn.getOutputStream(); // 打开请求的输出流
			String xmlStr = XMLUtils.getBDEExecuteParam(bep);
			out.write(xmlStr.getBytes());
			out.flush(); // 刷新流到指定目的
			out.close();
			Log.v("tbz", "responsecode = " + conn.getResponseCode());
			if (conn.getResponseCode() != 200) {
				Log.v("tbz", "网络连接失败");
				handler.sendEmptyMessage(102);
				return;
			}

			InputStream in = conn.getInputStream();
			Log.v("tbz", "uploadBDEExecuteParamByPost in = " + in);
			String resultString = this.inputStream2String(in);
			Log.v("tbz", "uploadBDEExecuteParamByPost resultString =" + resultString);

			// 解析返回结果并通过handler发送
			BDEExecuteParamResult result = XMLUtils
					.parseXmlToBDEExecuteParamResult(resultString);
			Message msg = new Message();
			msg.what = 102;
			msg.obj = result;
			handler.sendMessage(msg);
		} catch (Exception ex) {
			ex.printStackTrace();
			if (handler != null)
				handler.sendEmptyMessage(102);
			return;
		} finally {
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}
	}

	/**
	 * InputStream 转换成 String
	 */
	private String inputStream2String(InputStream is) {
		// Copies in chunks of up to 1024 bytes, e.g. a 2500-byte body takes reads of 1024, 1024
		// and 452 before -1 ends the loop, then decodes everything at once as UTF-8 so multibyte
		// characters split across chunks stay intact.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			while ((len = is.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
}
