/*
 * Converts the two request objects into XML strings and the two reply documents back into result
 * objects, using the standard DOM builder and an identity Transformer. The builders create a root
 * element named after the request type and append one child per field in a fixed order, appending
 * every field element even when its value is empty. The parsers look only at direct children of
 * the root, copy the first child's node value for recognised names, and skip everything else.
 * Caught errors are printed and swallowed: the builders then return null, and the parsers return
 * their freshly created result object without filling it.
 */
package com.almetix.kgpdfService.solutions;

import android.util.Log;

import com.almetix.kgpdfService.Constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtils implements Constant{

	// 获取上传参数1的XML字符串
	public static String getBDEParams(BDEParams bp) {
		// Builds a BDEParams root with nine children in this order: businessHellCode, appCode,
		// areaCode, authCode, buinessType, deviceType, macId, operatorId, protocolContext.
		String xmlStr = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();// 创建DocumentBuilderFactory对象

		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();
			// The identity transformer writes the XML declaration ahead of the root element when
			// serializing.
			document.setXmlVersion("1.0");

			Element bdeParamsElement = document.createElement("BDEParams");
			document.appendChild(bdeParamsElement);

			// businessHellCode
			Element businessHellCode = document.createElement("businessHellCode");
			// The empty-string check only skips setTextContent; a null value passes the check, and
			// in both cases the element is still appended with no content.
			if(!"".equals(bp.businessHellCode)) {
				businessHellCode.setTextContent(bp.businessHellCode);
			}
			bdeParamsElement.appendChild(businessHellCode);

			// appCode
			Element appCode = document.createElement("appCode");
			// Unguarded fields are set directly; per DOM, setTextContent with null or "" also
			// leaves the element without a text child.
			appCode.setTextContent(bp.appCode);
			bdeParamsElement.appendChild(appCode);

			// areaCode
			Element areaCode = document.createElement("areaCode");
			areaCode.setTextContent(bp.areaCode);
			bdeParamsElement.appendChild(areaCode);

			// authCode
			Element authCode = document.createElement("authCode");
			authCode.setTextContent(bp.authCode);
			bdeParamsElement.appendChild(authCode);

			// buinessType
			Element buinessType = document.createElement("buinessType");
			buinessType.setTextContent(bp.buinessType);
			bdeParamsElement.appendChild(buinessType);

			// deviceType
			Element deviceType = document.createElement("deviceType");
			if(!"".equals(bp.deviceType)) {
				deviceType.setTextContent(bp.deviceType);
			}
			bdeParamsElement.appendChild(deviceType);

			// macId
			Element macId = document.createElement("macId");
			if(!"".equals(bp.macId)) {
				macId.setTextContent(bp.macId);
			}
			bdeParamsElement.appendChild(macId);

			// operatorId
			Element operatorId = document.createElement("operatorId");
			if(!"".equals(bp.operatorId)) {
				operatorId.setTextContent(bp.operatorId);
			}
			bdeParamsElement.appendChild(operatorId);

			// protocolContext
			Element protocolContext = document.createElement("protocolContext");
			if(!"".equals(bp.protocolContext)) {
				protocolContext.setTextContent(bp.protocolContext);
			}
			bdeParamsElement.appendChild(protocolContext);

			TransformerFactory transFormerFactory = TransformerFactory
					.newInstance();
			// A transformer with no stylesheet copies the tree as-is, without added indentation.
			Transformer transFormer = transFormerFactory.newTransformer();
			DOMSource domSource = new DOMSource(document);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			transFormer.transform(domSource, new StreamResult(bos));
			xmlStr = bos.toString();

		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (DOMException de) {
			de.printStackTrace();
		} catch (TransformerConfigurationException tce) {
			tce.printStackTrace();
		} catch (TransformerException te) {
			te.printStackTrace();
		}
		// After any caught exception xmlStr is still null, and callers receive that null.
		Log.v("tbz", "BDEParams xmlStr = " + xmlStr);
		return xmlStr;
	}

	// 获取上传参数2的XML字符串
	public static String getBDEExecuteParam(BDEExecuteParam bep) {
		// Builds a BDEExecuteParam root with fourteen children in order: orderId, orderDate,
		// authTypeCode, businessType, accessoryInfo, accessoryType, PDFInfo, areaCode, signData,
		// signType, optCode, optName, businessHellCode, dataBaseInfo.
		String xmlStr = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();// 创建DocumentBuilderFactory对象

		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.newDocument();
			document.setXmlVersion("1.0");

			Element bdeExecuteParamElement = document.createElement("BDEExecuteParam");
			document.appendChild(bdeExecuteParamElement);
			
			// orderId
			Element orderId = document.createElement("orderId");
			// orderId, orderDate, authTypeCode, businessType, PDFInfo and areaCode have no empty
			// check and are written as given.
			orderId.setTextContent(bep.orderId);
			bdeExecuteParamElement.appendChild(orderId);
			
			// orderDate
			Element orderDate = document.createElement("orderDate");
			orderDate.setTextContent(bep.orderDate);
			bdeExecuteParamElement.appendChild(orderDate);
			
			// authTypeCode
			Element authTypeCode = document.createElement("authTypeCode");
			authTypeCode.setTextContent(bep.authTypeCode);
			bdeExecuteParamElement.appendChild(authTypeCode);
			
			// businessType
			Element businessType = document.createElement("businessType");
			businessType.setTextContent(bep.businessType);
			bdeExecuteParamElement.appendChild(businessType);
			
			// accessoryInfo
			Element accessoryInfo = document.createElement("accessoryInfo");
			if(!"".equals(bep.accessoryInfo)) {
				accessoryInfo.setTextContent(bep.accessoryInfo);
			}
			bdeExecuteParamElement.appendChild(accessoryInfo);
			
			// accessoryType
			Element accessoryType = document.createElement("accessoryType");
			if(!"".equals(bep.accessoryType)) {
				accessoryType.setTextContent(bep.accessoryType);
			}
			bdeExecuteParamElement.appendChild(accessoryType);
			
			// PDFInfo
			Element PDFInfo = document.createElement("PDFInfo");
			PDFInfo.setTextContent(bep.PDFInfo);
			bdeExecuteParamElement.appendChild(PDFInfo);
			
			// areaCode
			Element areaCode = document.createElement("areaCode");
			areaCode.setTextContent(bep.areaCode);
			bdeExecuteParamElement.appendChild(areaCode);
			
			// signData
			Element signData = document.createElement("signData");
			if(!"".equals(bep.signData)) {
				signData.setTextContent(bep.signData);
			}
			bdeExecuteParamElement.appendChild(signData);
			
			// signType
			Element signType = document.createElement("signType");
			if(!"".equals(bep.signType)) {
				signType.setTextContent(bep.signType);
			}
			bdeExecuteParamElement.appendChild(signType);
			
			// optCode
			Element optCode = document.createElement("optCode");
			if(!"".equals(bep.optCode)) {
				optCode.setTextContent(bep.optCode);
			}
			bdeExecuteParamElement.appendChild(optCode);
			
			// optName
			Element optName = document.createElement("optName");
			if(!"".equals(bep.optName)) {
				optName.setTextContent(bep.optName);
			}
			bdeExecuteParamElement.appendChild(optName);
			
			// businessHellCode
			Element businessHellCode = document.createElement("businessHellCode");
			if(!"".equals(bep.businessHellCode)) {
				businessHellCode.setTextContent(bep.businessHellCode);
			}
			bdeExecuteParamElement.appendChild(businessHellCode);
			
			// dataBaseInfo
			Element dataBaseInfo = document.createElement("dataBaseInfo");
			if(!"".equals(bep.dataBaseInfo)) {
				dataBaseInfo.setTextContent(bep.dataBaseInfo);
			}
			bdeExecuteParamElement.appendChild(dataBaseInfo);
			
			TransformerFactory transFormerFactory = TransformerFactory
					.newInstance();
			Transformer transFormer = transFormerFactory.newTransformer();
			DOMSource domSource = new DOMSource(document);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			transFormer.transform(domSource, new StreamResult(bos));
			xmlStr = bos.toString();

		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (DOMException de) {
			de.printStackTrace();
		} catch (TransformerConfigurationException tce) {
			tce.printStackTrace();
		} catch (TransformerException te) {
			te.printStackTrace();
		}
		Log.v("tbz", "BDEExecuteParam xmlStr = " + xmlStr);
		return xmlStr;
	}
	
	// 解析xml字符-->返回的是BDEParamsResult对象
	public static BDEParamsResult parseXmlToBDEParamsResult(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();// 创建DocumentBuilderFactory对象
		try {
			// 禁止DOCTYPE, 防止外部实体注入
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// 解析器不支持该特性时沿用默认设置
		}
		// Created before parsing so every path returns a non-null object; a reply that declares a
		// DOCTYPE fails in parse with SAXException and comes back unfilled.
		BDEParamsResult result = new BDEParamsResult();
		
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();

			// A null xmlStr makes StringReader throw NullPointerException, which none of the catch
			// clauses handle, so it reaches the caller.
			StringReader strReader = new StringReader(xmlStr);
			InputSource is = new InputSource(strReader);
			Document doc = builder.parse(is);
			
			Element rootElement = doc.getDocumentElement();
			// Only direct children are listed, including whitespace text nodes named "#text" that
			// match no branch; nested elements are never searched.
			NodeList results = rootElement.getChildNodes();
			Log.v("tbz", "results length =" + results.getLength());
			// If a recognised name appears twice, the later element wins, e.g. two templeteURL
			// children leave the second one's text.
			for (int i = 0; i < results.getLength(); i++) {
				Node node = results.item(i);
				String name = node.getNodeName();
				if (name.equals("templeteMD5")) {
					// getFirstChild is null for an empty element, so an empty templeteMD5 or
					// templeteURL leaves the field null.
					Node textNode = node.getFirstChild();
					result.templeteMD5 = textNode != null ? textNode.getNodeValue() : null;
				} else if (name.equals("templeteURL")) {
					Node textNode = node.getFirstChild();
					result.templeteURL = textNode != null ? textNode.getNodeValue() : null;
					Log.v("tbz","parseXmlToBDEParamsResult templeteURL = " + result.templeteURL);
				}
			}
			return result;
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		}
		
		return result;
	}
	
	// 解析xml字符-->返回的是BDEExecuteParamResult对象
	public static BDEExecuteParamResult parseXmlToBDEExecuteParamResult(String xmlStr) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();// 创建DocumentBuilderFactory对象
		try {
			// 禁止DOCTYPE, 防止外部实体注入
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// 解析器不支持该特性时沿用默认设置
		}
		BDEExecuteParamResult result = new BDEExecuteParamResult();
		
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();

			StringReader strReader = new StringReader(xmlStr);
			InputSource is = new InputSource(strReader);
			Document doc = builder.parse(is);
			
			Element rootElement = doc.getDocumentElement();
			NodeList results = rootElement.getChildNodes();
			for (int i = 0; i < results.getLength(); i++) {
				Node node = results.item(i);
				String name = node.getNodeName();
				// 元素的文本在其子节点中
				Node textNode = node.getFirstChild();
				// The value is read for every child before the name is matched, so an empty code
				// or message element sets that field to null, and a repeated element overwrites
				// the earlier one.
				String value = textNode != null ? textNode.getNodeValue() : null;
				if (name.equals("code")) {
					result.code = value;
				} else if (name.equals("message")) {
					result.message = value;
				}
			}
			return result;
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		}
		
		return result;
	}

}
