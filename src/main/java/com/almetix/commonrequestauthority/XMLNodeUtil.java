/*
 * Finds DOM elements by name or text: an rpc element whose trimmed text equals a product type, the
 * first element child of a given name under a parent or beside a node, and the first element of a
 * name anywhere in a document. Each lookup returns null when nothing matches.
 */
package com.almetix.commonrequestauthority;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class XMLNodeUtil {

	/**
	 * @return the rpc element whose text is productType, or null
	 */
	public static Node getRpcNode(Document doc, String productType) {
		NodeList rpcNodes = doc.getElementsByTagName("rpc");
		for (int i = 0; i < rpcNodes.getLength(); i++) {
			if (rpcNodes.item(i).getTextContent().trim().equals(productType))
				return rpcNodes.item(i);
		}
		return null;
	}

	public static Node getNodeBySiblingNode(Node node, String name) {
		// The siblings include node itself, so a node carrying the name is returned; the node must
		// have a parent.
		return getNodeByParentNode(node.getParentNode(), name);
	}

	public static Node getNodeByParentNode(Node parent, String name) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE && children.item(i).getNodeName().equals(name))
				return children.item(i);
		}
		return null;
	}

	public static Node getNodeByName(Document doc, String name) {
		return doc.getElementsByTagName(name).item(0);
	}
}
