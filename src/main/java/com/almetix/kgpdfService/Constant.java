/*
 * Holds shared constants and plain serializable holders for request and result data.
 * PDFServiceBase implements this interface, so its subclasses use TAG_DEBUG and these nested types
 * without qualifying them. Every field of the holders is a public String, so numbers and flags
 * travel as text.
 */
package com.almetix.kgpdfService;

import java.io.Serializable;

public interface Constant {
	/**打印调试信息*/
	static final String TAG_DEBUG = "PdfService";
	/**
	 * Fields declared in an interface are implicitly public, static and final, so this and
	 * TAG_DEBUG are constants even without those modifiers.
	 */
	static final String CERT_SIGN_URL = "http://192.168.0.80:8080/CertSign/CaseCertServlet";
	/**base64编码后的导入参数*/
	public static class ImpParamsPost implements Serializable{
		/**
		 * Starts as an empty string rather than null, so it can be read before it is set; the
		 * other fields start as null.
		 */
		public String XmlInfoBase64 = new String();
		public String Ext1;
		public String Ext2;
		public String Ext3;
		public String Ext4;
		public String Ext5;
		public String AuthCode;
	}

	/** 上传参数 */
	public static class UpParamsPost implements Serializable {
		public String XmlInfoBase64 = new String();
		public String PDFBase64 = new String();
		public String Ext1;
		public String Ext2;
		public String Ext3;
		public String Ext4;
		public String Ext5;
		public String MacIP;
		public String HardType;
		public String AuthCode;
		public String Photos;
		public String HASHInfo;
	}

	/** WebService返回结果 */
	public static class ImpResult implements Serializable {
		public String isSuccess;
		public String errorMsg;
		public String PDFBase64;
		public String Ext1;
		public String Ext2;
		public String Ext3;
		public String Ext4;
		public String Ext5;
		public String businessID;
		public String PubSign;
		public String HASHInfo;
		public String isPhoto;// 是否拍照片
	}

	/** WebService返回结果 */
	public static class ImpResultPost implements Serializable {
		public String IsSuccess;
		public String ErrorMsg;
		/**
		 * Gets the same empty default as the request holders. The other result classes leave
		 * PDFBase64 and all their other fields null.
		 */
		public String PDFBase64 = new String();
		public String Ext1;
		public String Ext2;
		public String Ext3;
		public String Ext4;
		public String Ext5;
		public String PubSign;
		public String HASHInfo;
		public String PubsignBASE64;
		public String BusinessID;
		public String IsPhoto;
	}

	/** WebService返回结果 */
	public static class UpResult implements Serializable {
		public String isSuccess;
		public String errorMsg;
		public String Ext1;
		public String Ext2;
		public String Ext3;
		public String Ext4;
		public String Ext5;
	}

	/** WebService返回结果 */
	public static class UpResultPost implements Serializable {
		public String Ext1;
		public String Ext2;
		public String Ext3;
		public String Ext4;
		public String Ext5;
		public String IsSuccess;
		public String ErrorMsg;
	}

	/**
	 * It is written without static, but a class nested in an interface is implicitly public and
	 * static, so it can be created without an enclosing instance.
	 */
	class SocketData implements Serializable{
		public String x_pos;
		public String y_pos;
		public String width;
		public String height;
		public String page_num;
		public String photo;

		@Override
		public String toString() {
			// Prints each field as name==value, joined by commas, with photo placed before
			// page_num; unset fields print as null.
			return "x_pos=="+x_pos+",y_pos=="+y_pos+",width=="+width+",height=="+height+",photo=="+photo+",page_num=="+page_num;
		}
	}
}
