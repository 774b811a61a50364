/*
 * Decrypts a licence response and splits it into the fields this object holds, all within the
 * constructor. In XML mode the decrypted text becomes a dom4j Document through XMLParse. The rp
 * entry whose rpc matches the requested product type supplies the product type, registration type
 * and serials, and the rr element beside it supplies the flag, error text and dates. Otherwise the
 * decrypted text is split on semicolons into positional fields. Any exception is printed and
 * swallowed, so fields not yet reached keep their initial values: null, or "" for companySn and
 * hardSn.
 */
package com.almetix.commonrequestauthority;

import android.util.Log;

import org.dom4j.Document;
import org.dom4j.Node;

public class ResponceLic extends CommonMethod{
	/**
	 * Field separator for the non-XML layout; String.split treats it as a regular expression, and
	 * ";" matches literally.
	 */
	private final static String regx = ";";
	private String key = "YOUR_AES_KEY_16B";
	private String result;
	private String errorMsg;
	private String companySn = "";
	private String licCode;
	private String hardSn = "";
	private String licType;
	private String regDate;
	private String expireDate;
	private String responseLic;
	private String productType;//产品类型
	/**
	 * registerProductType is used only in XML mode, where it selects which rp entry to read.
	 */
	public ResponceLic(String responceLicCode , boolean isXMLMode,String registerProductType)
	{	
		Base64 base64 = new Base64();
		base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=");
		try{
			if(isXMLMode)//新的XML格式授权码解析
			{
				responseLic = CryptoUtil.decrypt(responceLicCode, key, 0);
				XMLParse xmlParse = XMLParse.getXmlParse();
				// If decryption or parsing fails, document is null, and the next line throws a
				// NullPointerException that the outer catch absorbs.
				Document document = xmlParse.getDocumentFromString(responseLic);
				// The type is inserted unquoted, so "1" yields /ks/k/rp[rpc=1], which compares the
				// rpc text as a number and returns the first match.
				Node rpNode = document.selectSingleNode("/ks/k/rp[rpc="+registerProductType+"]");
				// With no match, every field keeps its initial value, but the logging below still
				// runs.
				boolean isRegisterProductType = rpNode != null;
				if(isRegisterProductType)
				{
					productType = rpNode.selectSingleNode("rpc").getText();
					licType = rpNode.selectSingleNode("rt").getText();
					companySn = rpNode.selectSingleNode("csn").getText();
					hardSn = rpNode.selectSingleNode("hsn").getText();
					// hsn and e arrive as Base64 and are decoded as UTF-8, while rpc, rt and csn
					// are taken verbatim.
					hardSn = new String(Base64.decode(hardSn),"utf-8");
					// rr is a sibling of rp under the same k, so the result and dates are reached
					// through the parent.
					result =  rpNode.getParent().selectSingleNode("rr/f").getText();					
					errorMsg = rpNode.getParent().selectSingleNode("rr/e").getText();
					errorMsg = new String(Base64.decode(errorMsg),"utf-8");
 					expireDate =  rpNode.getParent().selectSingleNode("rr/ed").getText();
 					regDate =  rpNode.getParent().selectSingleNode("rr/rd").getText();
				}
				Log.d("bb", "result="+result);
				Log.d("bb", "companySn="+companySn);
				Log.d("bb", "hardSn="+hardSn);
				Log.d("bb", "expireDate="+expireDate);
				Log.d("bb", "regDate="+regDate);
				Log.d("bb", "111productType="+productType);
			}
			else
			{
				responseLic=Crypto.Decrypt(responceLicCode,key);
				Log.e("wmm", "responceLicCode=="+responseLic+"=="+responseLic);
				// Expected order is
				// result;errorMsg;companySn;licCode;hardSn;licType;regDate;expireDate. split drops
				// trailing empty strings, so "a;b;c" gives three items and the length checks leave
				// licCode onward as "".
				String[] params = responseLic.split(regx);
				result = params.length > 0 ? params[0] : "";
				// Decoded with the platform default charset, unlike the XML branch, which names
				// UTF-8.
				errorMsg = params.length > 1 ? new String(Base64.decode(params[1])) : "";
				companySn = params.length > 2 ? params[2] : "";
				licCode = params.length > 3 ? params[3] : "";
				hardSn = params.length > 4 ? new String(Base64.decode(params[4])) : "";
				licType = params.length > 5 ? params[5] : "";
				regDate = params.length > 6 ? params[6] : "";
				expireDate = params.length > 7 ? params[7] : "";
				
				Log.d("bb", "result="+result);
				Log.d("bb", "errorMsg="+errorMsg);
				Log.d("bb", "companySn="+companySn);
				Log.d("bb", "licCode="+licCode);
				Log.d("bb", "hardSn="+hardSn);
				Log.d("bb", "expireDate="+expireDate);
				Log.d("bb", "regDate="+regDate);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getCompanySn() {
		return companySn;
	}

	public void setCompanySn(String companySn) {
		this.companySn = companySn;
	}

	/**
	 * Logs the value on each read before returning it.
	 */
	public String getHardSn() {
		Log.d("bb", "hardSn="+hardSn);
		return hardSn;
	}

	public void setHardSn(String hardSn) {
		this.hardSn = hardSn;
	}

	public String getLicCode() {
		return licCode;
	}

	public void setLicCode(String licCode) {
		this.licCode = licCode;
	}

	public String getLicType() {
		return licType;
	}

	public void setLicType(String licType) {
		this.licType = licType;
	}

	public String getRegDate() {
		return regDate;
	}

	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}
}
