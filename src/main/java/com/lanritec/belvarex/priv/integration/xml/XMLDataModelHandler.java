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
public class XMLDataModelHandler extends DefaultHandler {
	private static final String VERSION = ModuleVersion.register("$Id: XMLDataModelHandler.java 92988 2014-06-11 11:28:56Z ChrisTaylor $");
	protected Map<String, PRPCProperty> processedData = null;
	// Delimiter used to separate levels of PropertyName in multi-level properties
	public static final String DELIMITER = "\\";
	protected static final String XMLSCHEMAINSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
	// The namespace URI of a node is enclosed between DELIMITER2 and DELIMITER2_END
	public static final String DELIMITER2 = "{";
	public static final String DELIMITER2_END = "}";
	protected Stack<String[]> contextStack;
	protected Map<String, String> nameSpaces = new HashMap<String, String>();
	protected String parentContext = null;
	public static final int ACTION_DONOTHING = 1;
	public static final int ACTION_PAGE_MESSAGE = 2;
	public static final int ACTION_THROW = 3;
	private int actionType = ACTION_DONOTHING;
	private ClipboardPage currentPage = null;

	public XMLDataModelHandler() {
		super();
	}

	public XMLDataModelHandler(ClipboardPage currentPage, int actionType) {

		super();
		this.currentPage = currentPage;
		this.actionType = actionType;
	}

	public String getParentContext() {
		return this.parentContext;
	}

	@Override
	public void startDocument() throws SAXException {
		contextStack = new Stack<String[]>();
		// A null bottom entry marks the root; every other entry holds the path with and without
		// namespace.
		contextStack.push(null);
		processedData = new HashMap<String, PRPCProperty>(43, 0.8f);
	}

	public Map<String, PRPCProperty> getProcessedData() {
		return processedData;
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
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
		// Each path is kept twice: with namespace URIs inside braces, and with empty braces, so
		// lookups can ignore the namespace.
		String parentContextWithoutNS = null;
		boolean isActual = true;

		if (peekedArr != null) {
			parentContext = peekedArr[0]; // Joined with Namespace
			parentContextWithoutNS = peekedArr[1]; // Not joined with Namespace
		}

		String currentContext = "";
		String currentContextWithoutNS = "";

		// Both parent paths are null only for the root, which is stored under "".
		if (parentContext != null && parentContextWithoutNS != null) {
			temp.append(parentContext);
			withoutNS.append(parentContextWithoutNS);
			if (!parentContext.equals("")) {
				temp.append(XMLDataModelHandler.DELIMITER);
				withoutNS.append(XMLDataModelHandler.DELIMITER);
			}

			temp.append(localName).append(DELIMITER2);
			temp.append(uri).append(DELIMITER2_END);

			withoutNS.append(localName).append(DELIMITER2);
			withoutNS.append(DELIMITER2_END);

			currentContextWithoutNS = withoutNS.toString();
			currentContext = temp.toString();
		}

		// Membership Name without adding Namespace
		PRPCProperty propWithoutNS = processedData.get(currentContextWithoutNS);

		// Condition to check if the Property without adding the Namespace is actual entry
		if (propWithoutNS == null
				|| (propWithoutNS != null && propWithoutNS.isActualEntry() && !propWithoutNS
						.getNameSpace().equals(uri))) {
			if (!currentContextWithoutNS.equals(currentContext)) {
				isActual = false;
			}
		}

		PRPCProperty property = null;
		// A repeated path gets a (count) suffix on both keys, so the second <b> maps to b{uri}(2)
		// and b{}(2).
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

			// Add the same to Without Namespace
			withoutNS.append("(");
			withoutNS.append(count);
			withoutNS.append(")");
			currentContextWithoutNS = withoutNS.toString();

			// The actual flag on the first entry is only updated when it has a non-empty namespace
			// equal to this element's.
			if (!property.getNameSpace().equals("")
					&& property.getNameSpace().equals(uri)) {
				property.setActualEntry(isActual);
			}
		}

		contextStack.push(new String[] { currentContext,
				currentContextWithoutNS });

		// Condition to check if the existing entry is not an actual entry and
		// this entry is an actual one
		// if yes then store the property by removing count from the key
		if (property != null && !property.isActualEntry() && isActual) {
			int index = currentContextWithoutNS.indexOf("(");
			if (index > 0) {
				currentContextWithoutNS = currentContextWithoutNS.substring(0,
						index);
			}
		}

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

			// The namespace-free key is only written when it is empty or not held by an actual
			// entry, so a namespace-free lookup keeps the first actual match.
			if (propWithoutNS == null || propWithoutNS != null
					&& !propWithoutNS.isActualEntry()) {
				this.processedData.put(currentContextWithoutNS, page);
			}

			for (int i = 0; i < attrLength; i++) {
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
					PRPCProperty rule = new PRPCProperty(attributes.getValue(i), attributes.getURI(i));

					// Normal one
					temp.append(XMLDataModelHandler.DELIMITER);
					temp.append("@");
					String attrValue = attributes.getValue(i);
					String attrValueLocalName = attrValue.substring(attrValue.indexOf(":") + 1);
					temp.append(attrValueLocalName);
					temp.append(XMLDataModelHandler.DELIMITER2);
					processedData.put(temp.toString(), rule);

					// Normal one Without NS
					withoutNS.append(XMLDataModelHandler.DELIMITER);
					withoutNS.append("@");
					withoutNS.append(attrValueLocalName);
					withoutNS.append(XMLDataModelHandler.DELIMITER2);
					processedData.put(withoutNS.toString(), rule);

					// Add with URI
					String attrValueURI = "";
					// With no prefix the default namespace, mapped under "", is used; an
					// undeclared one becomes "".
					if (attrValue.indexOf(":") > 0) {
						String prefix = attrValue.substring(0, attrValue
								.indexOf(":"));
						attrValueURI = nameSpaces.get(prefix);
					} else {
						attrValueURI = nameSpaces.get("");
					}

					if (attrValueURI == null) {
						attrValueURI = "";
					}

					temp.append(attrValueURI);
					temp.append(XMLDataModelHandler.DELIMITER2_END);
					processedData.put(temp.toString(), rule);

					// Add with URI without NS
					withoutNS.append(attrValueURI);
					withoutNS.append(XMLDataModelHandler.DELIMITER2_END);
					processedData.put(withoutNS.toString(), rule);

					// Reset the variable
					temp = new StringBuilder(baseTemp);
					withoutNS = new StringBuilder(baseWithoutNS);
				}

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

				// Normal one without namespace
				withoutNS.append(XMLDataModelHandler.DELIMITER);
				withoutNS.append("@");
				withoutNS.append(attrName);
				withoutNS.append(XMLDataModelHandler.DELIMITER2);
				withoutNS.append(XMLDataModelHandler.DELIMITER2_END);
				// Namespace-free attribute keys keep empty braces, as in \@name{}.
				processedData.put(withoutNS.toString(), rule);
			}
		} else {

			// Add the Page
			PRPCProperty page = new PRPCProperty(true, currentContext, uri);
			page.setActualEntry(isActual);
			this.processedData.put(currentContext, page);

			if (propWithoutNS == null || propWithoutNS != null
					&& !propWithoutNS.isActualEntry()) {
				this.processedData.put(currentContextWithoutNS, page);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		contextStack.pop();
	}

	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		// Text always goes to the innermost element's namespaced path; pieces are appended because
		// SAX may split text.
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
		// Apart from ACTION_DONOTHING, every fatal error is recorded on currentPage and rethrown,
		// so currentPage must not be null.
		if (actionType == ACTION_DONOTHING) {
			super.fatalError(e);
			return;
		}
		this.currentPage.addMessage("Fatal Error Found: " + e.getMessage()
				+ " Throwing an Exception ...");
		throw e;
	}
}
