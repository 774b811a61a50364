/*
 * Singleton XML helper for licence registration. It builds the request text from an XMLNote and
 * flattens a parsed response into a tag-to-value map. It also turns strings or files into dom4j
 * Documents through a SAXReader with a custom entity resolver. ResponceLic reaches it through
 * getXmlParse and getDocumentFromString. Failures are logged or ignored rather than thrown, so
 * callers receive "" text, a partial map or a null Document.
 */
package com.almetix.commonrequestauthority;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLParse {
	private static final String TAG = "XMLParse";
	private static XMLParse xmlParse = null;
	
	private XMLParse(){};
	/**
	 * 使用单例设计模式
	 * @return XMLParse
	 */
	public static XMLParse getXmlParse(){
		// Created on the first call and returned unchanged on every later call.
		if(xmlParse == null)
			xmlParse = new XMLParse();
		return xmlParse;
	}
	/**
	 * 生成申请授权码的xml
	 * @param xmlNote
	 * @return (String) xml文本
	 */
	public String generateXml(XMLNote xmlNote){
		// Returned as "" if any step below throws.
		String text = "";
		try{
			Document doc = DocumentHelper.createDocument();
			doc.setXMLEncoding("UTF-8");
			// The document root is k, not ks, so the output is <k><rp>…</rp></k>.
			Element ksElement = doc.addElement(xmlNote.getRootElementName());

			// Children are written in this fixed order: v, ac, csn, os, hsn, hi, tid, rpc, rt, er.
			// Each takes its current XMLNote value, so setters must be called before this method.
			Element rpElement = ksElement.addElement(xmlNote.getRegistrParamName());	
			Element vElement = rpElement.addElement(xmlNote.getVersionName());
			vElement.setText(xmlNote.getVersionValue());
			Element acElement = rpElement.addElement(xmlNote.getAuthCodeName());
			acElement.setText(xmlNote.getAuthCodeValue());
			Element csnElement = rpElement.addElement(xmlNote.getCompanySnName());
			csnElement.setText(xmlNote.getCompanySnValue());
			Element osElement = rpElement.addElement(xmlNote.getOsTypeName());
			osElement.setText(xmlNote.getOsTypeValue());
			Element hsnElement = rpElement.addElement(xmlNote.getHardSnName());
			hsnElement.setText(xmlNote.getHardSnValue());
			Element hiElement = rpElement.addElement(xmlNote.getHardInfoName());
			hiElement.setText(xmlNote.getHardInfoValue());
			Element tidElement = rpElement.addElement(xmlNote.getTransactionIdName());
			tidElement.setText(xmlNote.getTransactionIdValue());
			Element rpcElement = rpElement.addElement(xmlNote.getRegisterProductTypeName());
			rpcElement.setText(xmlNote.getRegisterProductTypeValue());
			Element rtElement = rpElement.addElement(xmlNote.getRegisterTypeName());
			rtElement.setText(xmlNote.getRegisterTypeValue());
			Element erElement = rpElement.addElement(xmlNote.getExpireRegisterName());
			erElement.setText(xmlNote.getExpireRegisterValue());
			
			// Serializes the whole document, with the UTF-8 encoding set above in its declaration.
			text = doc.asXML();
		}catch(Exception e){
			Log.e(TAG, "generateXml(...):"+e.toString());
			e.printStackTrace();
		}
		return text;
	}
	/**
	 * 解析授权码生成的xml
	 * @param doc
	 * @return (Map<String,String>)标签名和值 
	 */
	public Map<String, String> parseXML(Document doc){
		// A fresh XMLNote is used for each call, so its defaults never reach the map; only
		// non-empty values actually found are added.
		XMLNote xmlNote = new XMLNote();
		Map<String, String> codeParams = new HashMap<String, String>();
		try{
			// Only the root's direct children are matched by name, and their fields are read one
			// level further down.
			Element ks = doc.getRootElement();//获取根节点

			@SuppressWarnings("unchecked")
			List<Element> list = ks.elements();
			int index = 0;
			// For each child, the inner iterator walks every sibling of the same name. With two rp
			// children, each is processed twice, and the map ends with the values of the later
			// one, because put overwrites earlier entries.
			while(index < list.size()){
				Element element = (Element) list.get(index);
				String elementName = element.getName();
				@SuppressWarnings("unchecked")
				Iterator<Element> it = ks.elementIterator(elementName);
				while(it.hasNext()){
					Element e = it.next();
					// Section names match case-insensitively, but the field lookups through
					// elementTextTrim use the exact tag names.
					if(elementName.equalsIgnoreCase(xmlNote.getBasicElementName())){
						// elementTextTrim returns null for a missing child. TextUtils.isEmpty is
						// true for null or "", so absent or blank fields are skipped.
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getVersionName()))){
							xmlNote.setVersionValue(e.elementTextTrim(xmlNote.getVersionName()));
							codeParams.put(xmlNote.getVersionName(), xmlNote.getVersionValue());
						}
						// csn, hsn, v and os can appear under both b and rp and share one map key,
						// so the section processed later in document order wins.
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getCompanySnName()))){
							xmlNote.setCompanySnValue(e.elementTextTrim(xmlNote.getCompanySnName()));
							codeParams.put(xmlNote.getCompanySnName(), xmlNote.getCompanySnValue());
						}
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getHardSnName()))){
							xmlNote.setHardSnValue(e.elementTextTrim(xmlNote.getHardSnName()));
							codeParams.put(xmlNote.getHardSnName(), xmlNote.getHardSnValue());
						}
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getOsTypeName()))){
							xmlNote.setOsTypeValue(e.elementTextTrim(xmlNote.getOsTypeName()));
							codeParams.put(xmlNote.getOsTypeName(), xmlNote.getOsTypeValue());
						}
					}
					if(elementName.equalsIgnoreCase(xmlNote.getProductName())){
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getProductCodeName()))){
							xmlNote.setProductCodeValue(e.elementTextTrim(xmlNote.getProductCodeName()));
							codeParams.put(xmlNote.getProductCodeName(), xmlNote.getProductCodeValue());
						}
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getProductAuthorityTypeName()))){
							xmlNote.setProductAuthorityTypeValue(e.elementTextTrim(xmlNote.getProductAuthorityTypeName()));
							codeParams.put(xmlNote.getProductAuthorityTypeName(), xmlNote.getProductAuthorityTypeValue());
						}
						// ed from p and ed from rr share one key; the later section overwrites the
						// earlier one.
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getProductExpireDateName()))){
							xmlNote.setProductExpireDateValue(e.elementTextTrim(xmlNote.getProductExpireDateName()));
							codeParams.put(xmlNote.getProductExpireDateName(), xmlNote.getProductExpireDateValue());
						}
					}
					if(elementName.equalsIgnoreCase(xmlNote.getRegistrParamName())){
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getVersionName()))){
							xmlNote.setVersionValue(e.elementTextTrim(xmlNote.getVersionName()));
							codeParams.put(xmlNote.getVersionName(), xmlNote.getVersionValue());
						}
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getAuthCodeName()))){
							xmlNote.setAuthCodeValue(e.elementTextTrim(xmlNote.getAuthCodeName()));
							codeParams.put(xmlNote.getAuthCodeName(), xmlNote.getAuthCodeValue());
						}
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getCompanySnName()))){
							xmlNote.setCompanySnValue(e.elementTextTrim(xmlNote.getCompanySnName()));
							codeParams.put(xmlNote.getCompanySnName(), xmlNote.getCompanySnValue());
						}
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getOsTypeName()))){
							xmlNote.setOsTypeValue(e.elementTextTrim(xmlNote.getOsTypeName()));
							codeParams.put(xmlNote.getOsTypeName(), xmlNote.getOsTypeValue());
						}
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getHardSnName()))){
							xmlNote.setHardSnValue(e.elementTextTrim(xmlNote.getHardSnName()));
							codeParams.put(xmlNote.getHardSnName(), xmlNote.getHardSnValue());
						}
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getHardInfoName()))){
							xmlNote.setHardInfoValue(e.elementTextTrim(xmlNote.getHardInfoName()));
							codeParams.put(xmlNote.getHardInfoName(), xmlNote.getHardInfoValue());
						}
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getTransactionIdName()))){
							xmlNote.setTransactionIdValue(e.elementTextTrim(xmlNote.getTransactionIdName()));
							codeParams.put(xmlNote.getTransactionIdName(), xmlNote.getTransactionIdValue());
						}
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getRegisterProductTypeName()))){
							xmlNote.setRegisterProductTypeValue(e.elementTextTrim(xmlNote.getRegisterProductTypeName()));
							codeParams.put(xmlNote.getRegisterProductTypeName(), xmlNote.getRegisterProductTypeValue());
						}
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getRegisterTypeName()))){
							xmlNote.setRegisterTypeValue(e.elementTextTrim(xmlNote.getRegisterTypeName()));
							codeParams.put(xmlNote.getRegisterTypeName(), xmlNote.getRegisterTypeValue());
						}
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getExpireRegisterName()))){
							xmlNote.setExpireRegisterValue(e.elementTextTrim(xmlNote.getExpireRegisterName()));
							codeParams.put(xmlNote.getExpireRegisterName(), xmlNote.getExpireRegisterValue());
						}
					}
					// Result flag, error, error type and expiry date are stored under the keys f,
					// e, et and ed.
					if(elementName.equalsIgnoreCase(xmlNote.getRegistrResultName())){
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getFlagName()))){
							xmlNote.setFlagValue(e.elementTextTrim(xmlNote.getFlagName()));
							codeParams.put(xmlNote.getFlagName(), xmlNote.getFlagValue());
						}
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getErrorName()))){
							xmlNote.setErrorValue(e.elementTextTrim(xmlNote.getErrorName()));
							codeParams.put(xmlNote.getErrorName(), xmlNote.getErrorValue());
						}
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getErrorTypeName()))){
							xmlNote.setErrorTypeValue(e.elementTextTrim(xmlNote.getErrorTypeName()));
							codeParams.put(xmlNote.getErrorTypeName(),xmlNote.getErrorTypeValue());
						}
						if(!TextUtils.isEmpty(e.elementTextTrim(xmlNote.getProductExpireDateName()))){
							xmlNote.setProductExpireDateValue(e.elementTextTrim(xmlNote.getProductExpireDateName()));
							codeParams.put(xmlNote.getProductExpireDateName(), xmlNote.getProductExpireDateValue());
						}
					}
				}
				index++;
			}
			
		}catch(Exception e){
			// Entries added before the exception stay in the returned map.
			e.printStackTrace();
		}
		return codeParams;
	}
	/**
	 * 根据xml格式的文本生成Document对象
	 * 
	 * @param cacheString
	 *            (String)xml文本
	 */
	public Document getDocumentFromString(String cacheString) {
		Document doc = null;
		try {
			// cacheString must not be null, since only DocumentException is caught. A malformed
			// document is logged and null is returned.
			doc = createSafeReader().read(new StringReader(cacheString));
		} catch (DocumentException e2) {
			Log.e("XMLParse", e2.toString());
		}
		return doc;
	}
	
	/**
	 * fileName is resolved as a path on the file system.
	 */
	public Document getDocumentFromFile(String fileName) {
		File f = new File(fileName);
		SAXReader saxReader = createSafeReader();
		Document doc = null;
		try {
			// A parse or read failure produces no log entry, and null is returned.
			doc = saxReader.read(f);
		} catch (DocumentException e) {
			
		}
		return doc;
	}

	// external entities resolve to empty content so a document cannot pull in outside data
	private SAXReader createSafeReader() {
		// A new reader is built for each call, so the resolver set here applies only to that read.
		SAXReader saxReader = new SAXReader();
		saxReader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return saxReader;
	}
}
