/*
 * Names the XML tags of the registration request and response and carries a value slot for each
 * field. XMLParse.generateXml reads the names and values to build a request, and XMLParse.parseXML
 * writes values back as it finds matching child elements. Most tag names are fixed, since only
 * rootNewElementName and registerDateName have setters. The names match the paths ResponceLic
 * queries: /ks/k/rp with rpc, rt, csn and hsn, and rr with f, e, ed and rd.
 */
package com.almetix.commonrequestauthority;

public class XMLNote {
	/**
	 * Outermost tag of the response; ResponceLic's XPath starts at /ks. The request built by
	 * generateXml does not use it.
	 */
	private String rootNewElementName = "ks";
	/**
	 * Root tag of the request built by generateXml, and the k level under ks in ResponceLic's
	 * XPath.
	 */
	private String rootElementName = "k";
	/**
	 * Section that parseXML reads for v, csn, hsn and os.
	 */
	private String basicElementName = "b";
	private String versionName ="v";
	/**
	 * Default version written into the request until setVersionValue replaces it.
	 */
	private String versionValue ="1.0";
	private String companySnName ="csn";
	/**
	 * Default company serial written into the request unless a caller or parseXML replaces it.
	 */
	private String companySnValue="abcdefghijklmnopqrABCDEFGHIJKLMNOPQRstuvwxyzSTUVWXYZ0123456789+/=TKVx8+vWTKAY4SzCTIFoUW==";
	private String hardSnName="hsn";
	private String hardSnValue ="abcdefghij";
	private String productName="p";
	private String productCodeName ="pc";
	/**
	 * Empty until parseXML finds a non-empty pc under a p element.
	 */
	private String productCodeValue ="";
	private String productAuthorityTypeName ="pt";
	private String productAuthorityTypeValue = "";
	private String productExpireDateName ="ed";
	/**
	 * Null until set. parseXML fills it from ed under either p or rr, whichever of the two it
	 * processes last.
	 */
	private String productExpireDateValue;
	/**
	 * Request section holding every field that generateXml writes, and the response node
	 * ResponceLic selects by its rpc child.
	 */
	private String registrParamName ="rp";
	private String authCodeName="ac";
	/**
	 * Default auth code sent unless setAuthCodeValue is called first.
	 */
	private String authCodeValue="AUTH_CODE_PLACEHOLDER";
	private String hardInfoName="hi";
	private String hardInfoValue="00000000000";
	private String transactionIdName="tid";
	/**
	 * Default transaction id sent in tid unless replaced.
	 */
	private String transactionIdValue="201404140213547";
	private String registerProductTypeName="rpc";
	/**
	 * Value written under rpc; ResponceLic matches its registerProductType argument against the
	 * rpc text in a response.
	 */
	private String registerProductTypeValue="1";
	private String registerTypeName="rt";
	/**
	 * Value written under rt; ResponceLic reads rt back as the licence type.
	 */
	private String registerTypeValue="1";
	private String expireRegisterName="er";
	/**
	 * Value written under er in the request.
	 */
	private String expireRegisterValue="0";
	/**
	 * Result section. parseXML reads f, e, et and ed from it, and ResponceLic also reads rd from
	 * it.
	 */
	private String registrResultName="rr";
	private String flagName="f";
	/**
	 * Stays empty until parseXML finds a non-empty f.
	 */
	private String flagValue="";
	private String errorName="e";
	private String errorValue="";
	private String errorTypeName="et";
	/**
	 * Default error type; only parseXML changes it, from et under rr.
	 */
	private String errorTypeValue="1";
	private String osTypeName="os";
	/**
	 * Default OS type written under os in the request.
	 */
	private String osTypeValue="1";
	/**
	 * Tag read by ResponceLic from rr/rd. The tag name itself can be changed through
	 * setRegisterDateName.
	 */
	private String registerDateName = "rd";
	private String registerDateValue = "";
	/**
	 * Returns "ks", the outer tag, unlike getRootElementName, which returns "k".
	 */
	public String getNewRootElementName() {
		return rootNewElementName;
	}
	public String getRootElementName() {
		return rootElementName;
	}
	public String getBasicElementName() {
		return basicElementName;
	}
	public String getVersionName() {
		return versionName;
	}
	public String getVersionValue() {
		return versionValue;
	}
	public String getCompanySnName() {
		return companySnName;
	}
	public String getCompanySnValue() {
		return companySnValue;
	}
	public String getHardSnName() {
		return hardSnName;
	}
	public String getHardSnValue() {
		return hardSnValue;
	}
	public String getProductName() {
		return productName;
	}
	public String getProductCodeName() {
		return productCodeName;
	}
	public String getProductCodeValue() {
		return productCodeValue;
	}
	public String getProductAuthorityTypeName() {
		return productAuthorityTypeName;
	}
	public String getProductAuthorityTypeValue() {
		return productAuthorityTypeValue;
	}
	public String getProductExpireDateName() {
		return productExpireDateName;
	}
	public String getProductExpireDateValue() {
		return productExpireDateValue;
	}
	public String getRegistrParamName() {
		return registrParamName;
	}
	public String getAuthCodeName() {
		return authCodeName;
	}
	public String getAuthCodeValue() {
		return authCodeValue;
	}
	public String getHardInfoName() {
		return hardInfoName;
	}
	public String getHardInfoValue() {
		return hardInfoValue;
	}
	public String getTransactionIdName() {
		return transactionIdName;
	}
	public String getTransactionIdValue() {
		return transactionIdValue;
	}
	public String getRegisterProductTypeName() {
		return registerProductTypeName;
	}
	public String getRegisterProductTypeValue() {
		return registerProductTypeValue;
	}
	public String getRegisterTypeName() {
		return registerTypeName;
	}
	public String getRegisterTypeValue() {
		return registerTypeValue;
	}
	public String getExpireRegisterName() {
		return expireRegisterName;
	}
	public String getExpireRegisterValue() {
		return expireRegisterValue;
	}
	public String getRegistrResultName() {
		return registrResultName;
	}
	public String getFlagName() {
		return flagName;
	}
	public String getFlagValue() {
		return flagValue;
	}
	public String getErrorName() {
		return errorName;
	}
	public String getErrorValue() {
		return errorValue;
	}
	public String getErrorTypeName() {
		return errorTypeName;
	}
	public String getErrorTypeValue() {
		return errorTypeValue;
	}
	public void setVersionValue(String versionValue) {
		this.versionValue = versionValue;
	}
	public void setCompanySnValue(String companySnValue) {
		this.companySnValue = companySnValue;
	}
	public void setHardSnValue(String hardSnValue) {
		this.hardSnValue = hardSnValue;
	}
	public void setProductCodeValue(String productCodeValue) {
		this.productCodeValue = productCodeValue;
	}
	public void setProductAuthorityTypeValue(String productAuthorityTypeValue) {
		this.productAuthorityTypeValue = productAuthorityTypeValue;
	}
	public void setProductExpireDateValue(String productExpireDateValue) {
		this.productExpireDateValue = productExpireDateValue;
	}
	public void setAuthCodeValue(String authCodeValue) {
		this.authCodeValue = authCodeValue;
	}
	public void setHardInfoValue(String hardInfoValue) {
		this.hardInfoValue = hardInfoValue;
	}
	public void setTransactionIdValue(String transactionIdValue) {
		this.transactionIdValue = transactionIdValue;
	}
	public void setRegisterProductTypeValue(String registerProductTypeValue) {
		this.registerProductTypeValue = registerProductTypeValue;
	}
	public void setRegisterTypeValue(String registerTypeValue) {
		this.registerTypeValue = registerTypeValue;
	}
	public void setExpireRegisterValue(String expireRegisterValue) {
		this.expireRegisterValue = expireRegisterValue;
	}
	public void setFlagValue(String flagValue) {
		this.flagValue = flagValue;
	}
	public void setErrorValue(String errorValue) {
		this.errorValue = errorValue;
	}
	public void setErrorTypeValue(String errorTypeValue) {
		this.errorTypeValue = errorTypeValue;
	}
	public String getOsTypeValue() {
		return osTypeValue;
	}
	public void setOsTypeValue(String osTypeValue) {
		this.osTypeValue = osTypeValue;
	}
	public String getOsTypeName() {
		return osTypeName;
	}
	public String getRegisterDateName() {
		return registerDateName;
	}
	/**
	 * Changes the tag name, not the value, so the request and parsing logic must agree on the new
	 * name.
	 */
	public void setRegisterDateName(String registerDateName) {
		this.registerDateName = registerDateName;
	}
	public String getRegisterDateValue() {
		return registerDateValue;
	}
	public void setRegisterDateValue(String registerDateValue) {
		this.registerDateValue = registerDateValue;
	}
	/**
	 * Renames the outer tag; ResponceLic's XPath still uses the literal /ks.
	 */
	public void setNewRootElementName(String rootNewElementName) {
		this.rootNewElementName = rootNewElementName;
	}
}
