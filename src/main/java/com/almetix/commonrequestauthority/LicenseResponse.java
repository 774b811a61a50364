/*
 * Decrypts a license response with the password stored under "password" in the "AppRegister"
 * shared preferences, then fills the fields, all inside the constructor. In XML mode the decrypted
 * text is parsed as a document. The rpc node matching the registered product type anchors the
 * search: its rt, csn and hsn siblings give type, company and hardware. The f, e, ed and rd
 * children of the rr sibling of its parent give result, error, expiry and registration date.
 * Otherwise the text is split on semicolons into up to eight positional fields, and the getters
 * then expose whatever was parsed.
 */
package com.almetix.commonrequestauthority;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

class LicenseResponse extends AuthorityUtils {
	private String result;//结果
	private String errorMsg;//错误信息
	/**
	 * companySn and hardSn start as empty strings, so they read "" rather than null when parsing
	 * stops early or no product node matches; every other field starts as null.
	 */
	private String companySn="";//公司标识
	private String licCode;//License
	private String hardSn="";//硬件标识
	private String licType;//授权类型
	private String regDate;//注册日期
	private String expireDate;//过期日期
	private String productType;//产品编号
	private String responseLic;//响应的licence报文
	private static final String SEPARATOR = ";";
	/**
	 * Any exception, including a decrypt or parse failure, is caught and printed, so construction
	 * always completes; fields assigned before the failure keep their values. In XML mode licCode
	 * is never assigned.
	 */
	public LicenseResponse(Context context, String responceLicCode, boolean isXMLMode, String registerProductType) {
		super();
		Base64Codec base64=new Base64Codec();
		base64.setAlphabet("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=");

		try {
			SharedPreferences preferences = context.getSharedPreferences("AppRegister", 0);

			if(AppRegister.DEBUG)Log.d("AppRegister","ResponceLic preferences = " + preferences);

			if(isXMLMode){

				responseLic = CryptoUtil.decrypt(responceLicCode, preferences.getString("password", ""), 0);
				System.out.println("====responseLic: " + responseLic);
				Document document = XmlDocHelper.getInstance().parse(responseLic);
				Node node_rpc = XMLNodeUtil.getRpcNode(document, registerProductType);
				// When no rpc node matches registerProductType, every field keeps its initial
				// value.
				boolean exist = (node_rpc != null);
				if(exist){
					productType = node_rpc.getFirstChild().getNodeValue();
					Node licTypeNode = XMLNodeUtil.getNodeBySiblingNode(node_rpc, "rt");
					licType = licTypeNode.getFirstChild() == null ? ""
							: licTypeNode.getFirstChild().getNodeValue();
					Node companySnNode = XMLNodeUtil.getNodeBySiblingNode(node_rpc, "csn");
					companySn = companySnNode.getFirstChild() == null ? ""
							: companySnNode.getFirstChild().getNodeValue();
					Node hardSnNode = XMLNodeUtil.getNodeBySiblingNode(node_rpc, "hsn");
					hardSn = hardSnNode.getFirstChild() == null ? ""
							: hardSnNode.getFirstChild().getNodeValue();
					// The hsn text, and below it the e text, are Base64 and are turned into text
					// as UTF-8.
					hardSn = new String(Base64Codec.decode(hardSn), "utf-8");

					// rr is looked up as a sibling of the rpc node's parent, not of the rpc node
					// itself, and the four result values are children of rr.
					Node resultNode = XMLNodeUtil.getNodeByParentNode(XMLNodeUtil.getNodeBySiblingNode(node_rpc.getParentNode(), "rr"), "f");
					result = resultNode.getFirstChild() == null ? ""
							: resultNode.getFirstChild().getNodeValue();

					Node errorMsgNode = XMLNodeUtil.getNodeByParentNode(XMLNodeUtil.getNodeBySiblingNode(node_rpc.getParentNode(), "rr"), "e");
					errorMsg = errorMsgNode.getFirstChild() == null ? ""
							: errorMsgNode.getFirstChild().getNodeValue();
					errorMsg = new String(Base64Codec.decode(errorMsg), "utf-8");

					Node expireDateNode = XMLNodeUtil.getNodeByParentNode(XMLNodeUtil.getNodeBySiblingNode(node_rpc.getParentNode(), "rr"), "ed");
					expireDate = expireDateNode.getFirstChild() == null ? ""
							: expireDateNode.getFirstChild().getNodeValue();

					Node regDateNode = XMLNodeUtil.getNodeByParentNode(XMLNodeUtil.getNodeBySiblingNode(node_rpc.getParentNode(), "rr"), "rd");
					regDate = regDateNode.getFirstChild() == null ? ""
							: regDateNode.getFirstChild().getNodeValue();
				}

			}else{
				responseLic = Crypto.Decrypt(responceLicCode, preferences.getString("password", ""));
				Log.e("wmm","responceLicCode=="+responseLic+"=="+responseLic);

				// Positions are fixed: result, errorMsg, companySn, licCode, hardSn, licType,
				// regDate, expireDate. Short input is tolerated; for example a;b;c gives result a,
				// errorMsg the Base64-decoded b, companySn c, and empty strings for the other
				// five. String.split drops trailing empty strings, so a;b;; also yields only two
				// elements.
				String[] params = responseLic.split(SEPARATOR);//此处应有8组数据

				result = params.length > 0 ? params[0] : "";
				// Unlike the XML path, these Base64 fields are turned into text with the platform
				// default charset.
				errorMsg = params.length > 1 ? new String(Base64Codec.decode(params[1])) : "";
				companySn = params.length > 2 ? params[2] : "";
				licCode = params.length > 3 ? params[3] : "";
				hardSn = params.length > 4 ? new String(Base64Codec.decode(params[4])) : "";
				licType = params.length > 5 ? params[5] : "";
				regDate = params.length > 6 ? params[6] : "";
				expireDate = params.length > 7 ? params[7] : "";
			}
		} catch (Exception e) {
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






	public String getHardSn() {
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






	/**
	 * productType is only assigned in XML mode, so after a semicolon response it stays null.
	 */
	public String getProductType() {
		return productType;
	}






	public void setProductType(String productType) {
		this.productType = productType;
	}






}
