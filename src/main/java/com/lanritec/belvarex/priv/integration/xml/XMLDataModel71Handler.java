/*
 * Flattens XML during SAX parsing into a map from path keys to PRPCProperty entries. An element's
 * key is its parent's key, a backslash, then localName{uri}. A repeated path gets an (n) suffix,
 * and the element's attributes get @name{uri} keys beneath it. A stack of open-element keys lets
 * characters attach text to the current element, and endElement pops it. startDocument must run
 * first, since it creates the stack and the map; parse problems go to a ClipboardPage or are
 * thrown according to the action type.
 */
package com.lanritec.belvarex.priv.integration.xml;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is the SAX Parser of XML using the Data Model.
 * 
 */
public class XMLDataModel71Handler extends DefaultHandler {
	private static final String VERSION = ModuleVersion.register("$Id: XMLDataModel71Handler.java 73384 2013-11-07 09:28:45Z SamRivera $");
	protected Map<String, PRPCProperty> processedData = null;
	// Delimiter used to separate levels of PropertyName in multi-level properties
	public static final String DELIMITER = "\\";
	protected static final String XMLSCHEMAINSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
	// The namespace URI of a node is enclosed between DELIMITER2 and DELIMITER2_END
	public static final String DELIMITER2 = "{";
	public static final String DELIMITER2_END = "}";
	/**
	 * Each entry is an array whose first slot is the open element's key; the bottom entry is a
	 * null pushed by startDocument.
	 */
	protected Stack<String[]> contextStack;
	public static final int ACTION_DONOTHING = 1;
	public static final int ACTION_PAGE_MESSAGE = 2;
	public static final int ACTION_THROW = 3;
	private ClipboardPage currentPage = null;
	private int actionType = ACTION_DONOTHING;
	protected Map<String, String> nameSpaces = new HashMap<String, String>();
	protected String parentContext = null;

	public XMLDataModel71Handler() {
		super();

	}

	/**
	 * With ACTION_PAGE_MESSAGE or ACTION_THROW, currentPage must be non-null, since the error
	 * callbacks write messages to it; the no-argument constructor keeps ACTION_DONOTHING and a
	 * null page.
	 */
	public XMLDataModel71Handler(ClipboardPage currentPage, int actionType) {

		super();
		this.currentPage = currentPage;
		this.actionType = actionType;
	}

	public String getParentContext() {
		return this.parentContext;
	}

	@Override
	public void startDocument() throws SAXException {
		this.contextStack = new Stack<String[]>();

		// Because this bottom entry is null, the root element's parent context is null, so the
		// root is stored under the empty key and its children's keys begin without it, e.g.
		// child{u}.
		this.contextStack.push(null);

		this.processedData = new HashMap<String, PRPCProperty>(43, 0.8f);
		return;
	}

	public Map<String, PRPCProperty> getProcessedData() {
		return this.processedData;
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		// Mappings are kept so that a prefix inside an xsi:type value can be resolved;
		// endPrefixMapping drops the prefix when its scope closes.
		nameSpaces.put(prefix, uri);
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		nameSpaces.remove(prefix);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		StringBuilder temp = new StringBuilder();
		StringBuilder withoutNS = new StringBuilder();
		String[] peekedArr = contextStack.peek();
		String parentContext = null;
		boolean isActual = true;

		if (peekedArr != null)
			parentContext = peekedArr[0];
		String currentContext = "";
		if (parentContext != null) {
			temp.append(parentContext);
			if (!parentContext.equals("")) {
				temp.append(XMLDataModelHandler.DELIMITER);
			}

			temp.append(localName).append(DELIMITER2);
			temp.append(uri).append(DELIMITER2_END);
			currentContext = temp.toString();
		}

		PRPCProperty property = null;
		// Example: the second b under key a{} finds a{}\b{}, raises that first entry's count to 2
		// and uses a{}\b{}(2); a third b finds the same first entry and gets (3).
		if (processedData.containsKey(currentContext)) {
			// The property is already there. Increment the count
			property = processedData.get(currentContext);
			int count = property.getCount();
			count++;
			property.setCount(count);

			temp.append("(");
			temp.append(count);
			temp.append(")");
			property.setCount(count);
			currentContext = temp.toString();
		}

		// Pushed after any suffix, so this element's text and children attach to the suffixed key.
		contextStack.push(new String[] { currentContext, null });

		// There could be attributes at the current node. We should add them as properties.
		// XMLNS attributes are ignored
		int attrLength = attributes.getLength();
		// Element paths that every attribute key starts from
		StringBuilder baseTemp = temp;
		StringBuilder baseWithoutNS = withoutNS;

		if (attrLength > 0) {
			// Add the Page
			PRPCProperty page = new PRPCProperty(true, currentContext, uri);
			page.setActualEntry(isActual);
			this.processedData.put(currentContext, page);

			for (int i = 0; i < attrLength; i++) {
				// Each attribute key starts from a fresh copy of the element path, so keys from
				// earlier attributes do not pile up.
				temp = new StringBuilder(baseTemp);
				withoutNS = new StringBuilder(baseWithoutNS);
				String attrName = attributes.getLocalName(i);
				String attrURI = attributes.getURI(i);
				// XMLNS attributes are ignored
				if (attrName.equals("")) {
					continue;
				}
				/**
				 * The Schema attribute "xsi:type" is treated in a special manner. If the
				 * XMLElement has schema attribute as "xsi:type" then, that value is stored as a separate
				 * property in form so that the XMLDataModel method can populate the Page list index.
				 */
				if (attrName.equalsIgnoreCase("type") && attrURI.equalsIgnoreCase(XMLSCHEMAINSTANCE)) {
					// One entry is stored under two keys, path\@Local{ and path\@Local{uri}, where
					// Local is the part of the value after its first colon and uri is that
					// prefix's current mapping.
					PRPCProperty rule = new PRPCProperty(attributes.getValue(i), attributes.getURI(i));

					// Normal one
					temp.append(XMLDataModelHandler.DELIMITER);
					temp.append("@");
					String attrValue = attributes.getValue(i);
					// With no colon, indexOf gives -1 and the whole value is kept; "ns:Foo" gives
					// "Foo".
					String attrValueLocalName = attrValue.substring(attrValue.indexOf(":") + 1);
					temp.append(attrValueLocalName);
					temp.append(XMLDataModelHandler.DELIMITER2);
					processedData.put(temp.toString(), rule);

					// Add with URI
					String attrValueURI = "";
					// A value with no colon, or one that starts with a colon, is not looked up; an
					// unmapped prefix yields null, which becomes an empty URI.
					if (attrValue.indexOf(":") > 0) {
						String prefix = attrValue.substring(0, attrValue.indexOf(":"));
						attrValueURI = nameSpaces.get(prefix);
					}

					if (attrValueURI == null) {
						attrValueURI = "";
					}

					temp.append(attrValueURI);
					temp.append(XMLDataModelHandler.DELIMITER2_END);
					processedData.put(temp.toString(), rule);

					// Reset the variable
					temp = new StringBuilder(baseTemp);
					withoutNS = new StringBuilder(baseWithoutNS);
				}

				// Every attribute, the schema type one included, also gets a key path\@name{uri};
				// on the root element the path is empty and no delimiter is added.
				PRPCProperty rule = new PRPCProperty(attributes.getValue(i), attributes.getURI(i));

				// Normal one
				if (parentContext != null)
					temp.append(XMLDataModelHandler.DELIMITER);
				temp.append("@");
				temp.append(attrName);
				temp.append(XMLDataModelHandler.DELIMITER2);
				temp.append(attributes.getURI(i));
				temp.append(XMLDataModelHandler.DELIMITER2_END);
				processedData.put(temp.toString(), rule);
			}
		} else {
			// Add the Page
			PRPCProperty page = new PRPCProperty(true, currentContext, uri);
			page.setActualEntry(isActual);
			this.processedData.put(currentContext, page);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Pops the entry that startElement pushed; well-formed input keeps pushes and pops
		// balanced and leaves only the bottom null.
		contextStack.pop();
	}

	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		// SAX may split one text run across several calls, so chunks are appended; whitespace
		// between child elements also lands on the enclosing element's entry.
		PRPCProperty rule = processedData.get(this.contextStack.peek()[0]); // this peek to add the value
																			// for last node, don't use its
																			// localName...
		if (rule != null) {
			if (rule.getValue() != null) {
				String val = rule.getValue();
				val += String.copyValueOf(ch, start, length);
				rule.setValue(val);
			} else {
				String val = String.copyValueOf(ch, start, length);
				rule.setValue(val);
			}
		}
	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		// ACTION_PAGE_MESSAGE records the warning and lets parsing continue, ACTION_THROW records
		// it and stops the parse, and any other value falls back to DefaultHandler, which ignores
		// warnings and recoverable errors.
		if (actionType == ACTION_PAGE_MESSAGE) {
			this.currentPage.addMessage("Warning Found: " + e.getMessage());
			return;
		}
		if (actionType == ACTION_THROW) {
			this.currentPage.addMessage("Warning Found: " + e.getMessage()
					+ " Throwing an Exception ...");
			throw e;
		}
		super.warning(e);

	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		if (actionType == ACTION_PAGE_MESSAGE) {
			this.currentPage.addMessage("Error Found: " + e.getMessage());
			return;
		}
		if (actionType == ACTION_THROW) {
			this.currentPage.addMessage("Error Found: " + e.getMessage()
					+ " Throwing an Exception ...");
			throw e;
		}
		super.error(e);
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		// Unlike warnings and errors, every action other than ACTION_DONOTHING,
		// ACTION_PAGE_MESSAGE included, records the message and throws, which ends the parse.
		if (actionType == ACTION_DONOTHING) {
			super.fatalError(e);
			return;
		}
		this.currentPage.addMessage("Fatal Error Found: " + e.getMessage()
				+ " Throwing an Exception ...");
		throw e;
	}
}
