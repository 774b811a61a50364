/*
 * Base for services that exchange a PDF and its XML description with a server. It keeps the
 * business ID, file name, paths, URL, device ID and accumulated photo data, and leaves the network
 * check, download and upload to subclasses. Static helpers convert files to and from Base64 text
 * or byte arrays. xmlToStr loads the XML for the two-argument constructor, and readStream collects
 * a response body while recording its size in currfilesize.
 */
package com.almetix.kgpdfService;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Implementing Constant brings TAG_DEBUG and the holder classes into scope for subclasses.
 */
public abstract class PDFServiceBase implements Constant , Serializable{
	protected String businessID;// 业务ID
	protected String fileName;// 文件名称
	protected String filePath;// 文件原路径
	protected String imei;
	/**
	 * Starts empty and grows through setPhotoString as one "Base64;" segment per photo.
	 */
	protected String photoString = "";
	protected String url;// 连接url
	protected String impXmlInfoBase64;
	protected String upXmlInfoBase64;
	protected String xmlInfo;
	protected String resultString;
	/**
	 * readStream overwrites this with the total number of bytes read from the last stream.
	 */
	protected int currfilesize;//当前读取的文件大小

	protected XMLparse xmLparse;// xml内容解析类

	public PDFServiceBase(String xmlPath,String filePath)
	{
		// Reads the whole file at xmlPath now; if the file cannot be opened, xmlInfo is null.
		this.xmlInfo = xmlToStr(xmlPath);
		this.filePath = filePath;
	}

	public PDFServiceBase (String xmlInfo, String fileName, String filePath) {
		this.xmlInfo = "";
		this.fileName = fileName;
		this.filePath = filePath;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}


	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setPhotoString(String photoString) {
		// An empty path clears the accumulated photos. Any other path is read, encoded and
		// appended with a trailing semicolon, so two photos give "A;B;". If reading fails, the
		// exception is printed and photoString keeps its previous value.
		if (!photoString.equals("")) {
			try {
				this.photoString = (this.photoString == null ? "" : this.photoString) + encodeBase64File(photoString)+";";
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			this.photoString = "";
		}
	}

	public String getXMLInfo() {
		return xmlInfo;
	}

	protected String getImpXmlInfobase64() {
		try {
			// Encodes xmlInfo's bytes in the platform default charset. On any failure the
			// previously cached value is returned.
			impXmlInfoBase64 = encodeBase64String(xmlInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return impXmlInfoBase64;
	}

	protected String getImpXmlInfobase64(String xmlPath) {
		try {
			// Encodes the raw file bytes instead of the in-memory xmlInfo, and caches the result
			// in the same field.
			impXmlInfoBase64 = encodeBase64File(xmlPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return impXmlInfoBase64;
	}

	public String getBusinessID() {
		return businessID;
	}

	public void setBusinessID(String businessID) {
		this.businessID = businessID;
	}

	/**
	 * 检测网络是否可用
	 * @return
	 */
	public abstract boolean checkNetConnected();

	/**
	 * 从服务器下载文件
	 */
	public abstract String downPDFFileFromServer();

	/**
	 * 上传文件到服务器
	 * @param handler
	 */
	public abstract String upLoadPDFFileToServer(Handler handler);

	/**
	 * 将字符串转为Base64编码后的字符串
	 * @param text
	 * @return
	 * @throws Exception
	 */
	public String encodeBase64String(String text) throws Exception {
		// Base64.DEFAULT wraps long output with line breaks, so the result can span several lines.
		return Base64.encodeToString(text.getBytes(),Base64.DEFAULT);
	}

	/**
	 * 将文件以Base64编码后返回字符串
	 *
	 * @param filePath
	 *            文件路径
	 * @return
	 * @throws Exception
	 */
	public static String encodeBase64File(String filePath) throws Exception {
		File file = new File(filePath);
		FileInputStream inputFile = new FileInputStream(file);
		// The buffer is sized from file.length(), cast to int, and filled by a single read call.
		byte[] buffer = new byte[(int) file.length()];
		inputFile.read(buffer);
		inputFile.close();
		return Base64.encodeToString(buffer,Base64.DEFAULT);
	}

	/**
	 * 读取文件内容为字节数组
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public static byte[] encodeBase64FileToByteArray(File file) throws Exception {
		ByteArrayOutputStream bos = null;
		InputStream in = null;
		try {
			// bos exists before the file is opened. If opening or reading then fails, the
			// exception is printed and the bytes copied so far, possibly none, are returned rather
			// than null.
			bos = new ByteArrayOutputStream();
			in = new FileInputStream(file);
			in = new BufferedInputStream(in);
			int count = 0;
			// Copies in 16 KiB chunks. For example, a 40000-byte file can be read as 16384, 16384
			// and 7232 bytes.
			byte[] buf = new byte[16 * 1024];
			while ((count = in.read(buf)) != -1) {
				if (count > 0) {
					bos.write(buf, 0, count);
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bos.toByteArray();
	}

	/**
	 * 将字节数组写入指定路径的文件
	 *
	 * @throws Exception
	 */
	public static void decoderBase64ByteArrayToFile(byte[] bytes, String path)
			throws Exception {
		BufferedOutputStream bos = null;
		File file = null;
		try {
			// FileOutputStream replaces any existing file at path. Errors are printed rather than
			// thrown, and closing in finally also flushes the buffered bytes.
			file = new File(path);
			FileOutputStream fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * 将BASE64编码字符串解码成文件
	 * @param base64Code：待解码的base64字符串
	 * @param targetPath：存放解码后的文件路径
	 * @throws Exception
	 */
	public static void decoderBase64File(String base64Code, String targetPath)
			throws Exception {
		BufferedOutputStream bufferedOutputStream = null;
		// Decodes the whole string in memory before the target file is opened. Unlike the
		// byte-array variant, failures propagate to the caller.
		byte [] baseByte = Base64.decode(base64Code, Base64.DEFAULT);
		FileOutputStream fileOutputStream = new FileOutputStream(targetPath);
		Log.d("Morgan", "fileOutputStream:"+fileOutputStream.toString());
		bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
		bufferedOutputStream.write(baseByte);
		Log.d("Morgan", "bufferedOutputStream:"+bufferedOutputStream.toString());
		bufferedOutputStream.flush();
		bufferedOutputStream.close();
		fileOutputStream.flush();
		fileOutputStream.close();
	}

	/**
	 * 读取xml文件内容为字符串
	 *
	 * @param xmlPath
	 * @return
	 */
	public String xmlToStr(String xmlPath) {
		FileInputStream fisPost = null;
		try {
			// If the file is missing or unreadable, the message is logged and null is returned.
			fisPost = new FileInputStream(xmlPath);
		} catch (IOException e1) {
			Log.d("post", "fisPost:" + e1.getMessage());
			return null;
		}
		byte[] buff = null;
		try {
			// available() is taken as the file size.
			buff = new byte[fisPost.available()];
		} catch (IOException e) {
			Log.d("post", "xmlToStr:" + e.getMessage());
		}
		try {
			fisPost.read(buff);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// The bytes are decoded as UTF-8, whatever encoding the XML declares inside it.
			return new String(buff, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 从输入流中读取数据
	 *
	 * @param inputStream
	 * @return
	 * @throws IOException
	 */
	protected byte[] readStream(InputStream inputStream) throws IOException {
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int len = 0;
		currfilesize = 0;
		// Reads at most 1 KiB per call until end of stream and adds each count to currfilesize.
		// For example, a 2500-byte body might arrive as 1024, 1024 and 452 bytes, leaving
		// currfilesize at 2500.
		while ((len = inputStream.read(buffer)) != -1) {
			currfilesize += len;
			bout.write(buffer, 0, len);
		}
		inputStream.read(buffer);
		// The stream is closed here, so callers must not read from it again.
		inputStream.close();
		return bout.toByteArray();
	}
}
