package de.mirator.reachability.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the program's XML files from the classpath.
 */
public final class XMLUtil {

	private XMLUtil() {
	}

	/**
	 * @param name the file's name on the classpath
	 * @return the parsed document, or <code>null</code> after an error message
	 */
	public static Document loadDocument(String name) {
		try (InputStream in = XMLUtil.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				OutputUtil.error("[loadDocument] File '" + name + "' not found");
				return null;
			}
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			OutputUtil.error("[loadDocument] File '" + name + "' could not be read: " + e.getMessage());
			return null;
		}
	}

	/**
	 * @param doc a document, or <code>null</code>
	 * @param xpath the path of the elements
	 * @return the elements the path selects, none for no document
	 */
	public static List<Element> elementListByXPath(Document doc, String xpath) {
		List<Element> result = new ArrayList<>();
		if (doc == null) {
			return result;
		}
		try {
			NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				result.add((Element) nodes.item(i));
			}
		} catch (Exception e) {
			OutputUtil.error("[elementListByXPath] Invalid xPath '" + xpath + "': " + e.getMessage());
		}
		return result;
	}
}
