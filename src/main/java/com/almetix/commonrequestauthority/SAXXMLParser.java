package com.almetix.commonrequestauthority;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a decrypted copyright: {@code <k><b><csn/>...</b><p><pc/><pt/><ed/></p>...</k>}; pt and ed
 * come from the p whose pc is the product type. The tree does not name the tags of the offline id,
 * the extension content and the v5 flag: they are read from {@code <oid>}, {@code <ext>} and {@code <v5>}.
 */
class SAXXMLParser extends DefaultHandler {
	private String productType;
	private StringBuilder text = new StringBuilder();
	private String productCode;
	private String productLicType;
	private String productExpireDate;
	private String companySn;
	private String licType;
	private String expireDate;
	private String offLineId;
	private String extContent;
	private String v5Auth;

	public SAXXMLParser(String productType) {
		this.productType = productType;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Cleared at every start, so only the text after an element's last child tag is kept.
		text.setLength(0);
		if (qName.equals("p")) {
			// A p without its own pc, pt or ed must not keep the previous p's values.
			productCode = null;
			productLicType = null;
			productExpireDate = null;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Values are trimmed; tags match on qName, so a prefixed name does not match.
		String value = text.toString().trim();
		text.setLength(0);
		// csn, oid, ext and v5 are taken wherever they appear; a later one overwrites an earlier
		// one.
		if (qName.equals("csn"))
			companySn = value;
		else if (qName.equals("pc"))
			productCode = value;
		else if (qName.equals("pt"))
			productLicType = value;
		else if (qName.equals("ed"))
			productExpireDate = value;
		else if (qName.equals("oid"))
			offLineId = value;
		else if (qName.equals("ext"))
			extContent = value;
		else if (qName.equals("v5"))
			v5Auth = value;
		else if (qName.equals("p") && productType != null && productType.equals(productCode)) {
			// Decided at the end of p, after its children; when several p match, the last wins,
			// and a null product type leaves both null.
			licType = productLicType;
			expireDate = productExpireDate;
		}
	}

	public String getCompanySn() {
		return companySn;
	}

	public String getLicType() {
		return licType;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public String getOffLineId() {
		return offLineId;
	}

	public String getExtContent() {
		return extContent;
	}

	public String getV5Auth() {
		return v5Auth;
	}
}
