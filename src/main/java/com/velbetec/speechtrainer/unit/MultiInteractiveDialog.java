/*
 * Parses dialog XML into a DOM and builds one device-side tree for each DeviceRootNode element,
 * resolving media against the storage path.
 */
package com.velbetec.speechtrainer.unit;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MultiInteractiveDialog {
	public final DialogNodeDeviceSide[] DeviceSideNodes;

	public MultiInteractiveDialog(String xml, String storagePath) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document dom = builder.parse(new ByteArrayInputStream(xml.getBytes()));
		// getElementsByTagName searches all descendants in document order, so root nodes nested
		// below the top level are picked up too.
		NodeList nodeList = dom.getDocumentElement().getElementsByTagName("DeviceRootNode");
		DeviceSideNodes = new DialogNodeDeviceSide[nodeList.getLength()];
		for (int i = 0; i < DeviceSideNodes.length; ++i)
		{
			// Every item of this list is an element named DeviceRootNode, so the cast holds.
			Element node = (Element)nodeList.item(i);
			DeviceSideNodes[i] = new DialogNodeDeviceSide(node, storagePath);
		}
	}
}
