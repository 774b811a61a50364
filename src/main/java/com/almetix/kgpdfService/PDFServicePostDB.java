/*
 * Exchanges files with a server through messages built by an iMsgServer object and posted over
 * HTTP. Each download or upload first calls webConnected, which probes the URL and creates
 * msgServer only on HTTP 200. The request then carries DBSTEP, an OPTION of LOADFILE or SAVEFILE,
 * and FILENAME, and the reply is parsed back into msgServer, where an empty MsgError() means
 * success. Results are returned as the strings "TRUE", "ERROR" or a network error text.
 */
package com.almetix.kgpdfService;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PDFServicePostDB extends PDFServiceBase {

	/**
	 * Each successful webConnected call creates a new instance, so request fields from an earlier
	 * operation do not carry over.
	 */
	private iMsgServer msgServer;
	/**
	 * prepareOpenFile opens this response stream and downPDFFileFromServer consumes it.
	 */
	private InputStream inputStream;

	public PDFServicePostDB(String xmlPath, String fileName, String filePath) {
		super(xmlPath, fileName, filePath);
	}
	public boolean webConnected() {
		boolean isConn = false;
		HttpURLConnection httpConn = null;
		URL url = null;
		try {
			url = new URL(this.url);
			httpConn = (HttpURLConnection) url.openConnection();
			// Waits up to 5 seconds to connect; a status other than 200, or any I/O error, yields
			// false.
			httpConn.setConnectTimeout(5000);
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				isConn = true;
				msgServer = new iMsgServer();
			} else {
				isConn = false;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		return isConn;
	}

	protected void prepareOpenFile() {
		// Relies on webConnected having already created msgServer, and switches it to GBK before
		// the request fields are set.
		msgServer.setCharset("GBK");
		OutputStream outputStream = null;
		try {
			URL url = new URL(this.url);
			HttpURLConnection httpConn = (HttpURLConnection) url
					.openConnection();
			httpConn.setRequestMethod("POST");
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.connect();
			outputStream = httpConn.getOutputStream();

			// The request names the file to load, and the bytes from MsgVariant() form the POST
			// body.
			msgServer.SetMsgByName("DBSTEP", "DBSTEP");
			msgServer.SetMsgByName("OPTION", "LOADFILE");
			msgServer.SetMsgByName("FILENAME", fileName);
			byte[] databytes = msgServer.MsgVariant();
			outputStream.write(databytes);
			outputStream.flush();
			// Fetching the input stream waits for the reply, and the stream is kept in the field
			// for the caller. On an I/O error the field keeps its previous value, which is null on
			// first use.
			inputStream = httpConn.getInputStream();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	@Override
	public String downPDFFileFromServer() 
	{
		if(!webConnected())
		{
			return "ERROR:网络不通！";
		}
		// Must run after webConnected, because it uses the msgServer that webConnected creates.
		prepareOpenFile();
		byte[] packData = null;
		try {
			packData = readStream(inputStream);
			Log.d(TAG_DEBUG,"packData:"+packData);
			// Clears the request fields before the reply is parsed into the same object.
			msgServer.MsgTextClear();
			msgServer.MsgVariant(packData);
			if (msgServer.MsgError().equals("")) {
				// Writes the file body to filePath, replacing any existing file there.
				byte[] bodybuffer = msgServer.MsgFileBody();
				File file = new File(this.filePath);
				FileOutputStream fileOutputStream = null;
				fileOutputStream = new FileOutputStream(file);
				fileOutputStream.write(bodybuffer);
				Log.d(TAG_DEBUG,"下载生成输出流成功!");
				return "TRUE";
			} else {
				Log.d(TAG_DEBUG,"下载生成输出流失败:"+msgServer.MsgError());
				return "ERROR";
			}
		} catch (Exception e) {
			Log.d(TAG_DEBUG,"下载失败!");
			e.printStackTrace();
			return "ERROR";
		}
	}



	@Override
	public String upLoadPDFFileToServer(Handler mHandler) {
		if(!webConnected())
		{
			return "ERROR:网络不通！";
		}
		// Follows the same steps as the download, but loads the file at filePath into the message
		// with SAVEFILE. The reply is checked only for an error.
		msgServer.setCharset("GBK");
		OutputStream outputStream = null;
		InputStream inputStream = null;

		URL url = null;
		byte[] packData = null;
		Log.d(TAG_DEBUG,"准备上传!");
		try {
			url = new URL(this.url);
			HttpURLConnection httpConn = (HttpURLConnection) url
					.openConnection();
			httpConn.setRequestMethod("POST");
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.connect();
			outputStream = httpConn.getOutputStream();
			msgServer.SetMsgByName("DBSTEP", "DBSTEP");
			msgServer.SetMsgByName("OPTION", "SAVEFILE");
			msgServer.SetMsgByName("FILENAME", fileName);
			msgServer.MsgFileLoad(this.filePath);
			byte[] databytes = msgServer.MsgVariant();
			outputStream.write(databytes);
			outputStream.flush();
			// Clears the outgoing fields once they are sent, so the reply is parsed into an empty
			// message.
			msgServer.MsgTextClear();
			inputStream = httpConn.getInputStream();
			packData = readStream(inputStream);
			msgServer.MsgVariant(packData);
			if (msgServer.MsgError().equals("")) {
				Log.d(TAG_DEBUG,"上传成功!");
				return "TRUE";
			} else {
				return "ERROR";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "ERROR";
		}

	}

	@Override
	public boolean checkNetConnected() {
		boolean isConn = false;
		HttpURLConnection urlConn = null;
		URL url = null;
		try {
			url = new URL(this.url);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(2000);
			urlConn.setRequestMethod("POST");
			if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				isConn = true;
			} else {
				isConn = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isConn;
	}
}
