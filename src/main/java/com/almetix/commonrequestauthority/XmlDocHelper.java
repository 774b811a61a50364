/*
 * Parses XML text into a DOM Document and turns an XMLNote back into XML through XMLParse. A
 * factory is built anew on every parse, so the DOCTYPE feature applies to each call. Callers share
 * one lazily created instance, and parseDoc is the same call as parse.
 */
package com.almetix.commonrequestauthority;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class XmlDocHelper {
	private static XmlDocHelper instance;

	public static XmlDocHelper getInstance() {
		if (instance == null)
			instance = new XmlDocHelper();
		return instance;
	}

	public String toXml(XMLNote xmlNote) {
		return XMLParse.getXmlParse().generateXml(xmlNote);
	}

	public Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE, 防止外部实体注入
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public Document parseDoc(String xml) throws Exception {
		return parse(xml);
	}
}
