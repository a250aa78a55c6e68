/*
 * Parses an XML response with a fresh DOM builder per call and walks it recursively into a Page.
 * Each property's kind is decided from its REPEATINGTYPE attribute and its child elements, and
 * parser errors pass to the caller unchanged.
 */
package com.lanritec.belvarex.serviceclient.operation.handler.custom;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads an XML service response into a {@link Page}. Each child element of the root is a
 * property: an element marked REPEATINGTYPE="PropertyList" is a list of text values (one per row
 * element), REPEATINGTYPE="PageList" a list of embedded pages (one per row element), an element
 * with child elements an embedded page, and any other element a text value.
 */
public final class PageXMLParser {

	private PageXMLParser() {
	}

	public static Page parseResponseXML(String responseXML) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// These settings keep the parser from loading external entities, external DTDs or XInclude
		// content while reading the response.
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// The root's own tag and attributes are ignored; only its child elements become
		// properties.
		Element root = builder.parse(new InputSource(new StringReader(responseXML))).getDocumentElement();
		return toPage(root);
	}

	private static Page toPage(Element pageElement) {
		Page page = new Page();
		for (Element property : childElements(pageElement)) {
			String name = property.getTagName();
			// Under DOM, an absent attribute reads as "", which matches neither list marker.
			String repeatingType = property.getAttribute(ResponseConstants.REPEATINGTYPE);
			if (ResponseConstants.PROPERTY_LIST.equals(repeatingType)) {
				List<Element> rows = childElements(property);
				// A marked list with no rows becomes an empty array, not an absent property.
				String[] values = new String[rows.size()];
				for (int i = 0; i < values.length; i++) {
					// getTextContent joins the text of all descendants, so a row with nested
					// elements reads as their text run together.
					values[i] = rows.get(i).getTextContent();
				}
				page.add(name, values);
			} else if (ResponseConstants.PAGE_LIST.equals(repeatingType)) {
				List<Element> rows = childElements(property);
				Page[] pages = new Page[rows.size()];
				for (int i = 0; i < pages.length; i++) {
					pages[i] = toPage(rows.get(i));
				}
				page.add(name, pages);
			} else if (!childElements(property).isEmpty()) {
				page.add(name, toPage(property));
			} else {
				// An empty element such as <a/> gives "". Text mixed with child elements never
				// reaches here, since any child element selects the page branch.
				page.add(name, property.getTextContent());
			}
		}
		return page;
	}

	private static List<Element> childElements(Element parent) {
		List<Element> elements = new ArrayList<>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Text, whitespace and comment nodes between elements are skipped, so indentation in
			// the XML has no effect.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				elements.add((Element) child);
			}
		}
		return elements;
	}
}
