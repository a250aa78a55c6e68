/*
 * Turns XML text or an existing DOM element into clipboard page data by handing the root element
 * to a subclass chosen by a parse rule page. The static parse entry points open a tracer begin
 * event and look up the subclass instance. When the rule asks for validation, they build a
 * validating parser; otherwise they use a non-validating one from the hardened factory. They then
 * call parseElement. Subclasses walk the tree with the protected child and attribute helpers and
 * store values through setPropertyValue. They can pass nested content to delimited, structured or
 * XML parse rules, or to utility functions through the wrapper built from the thread in the
 * constructor. The static factory methods also serve callers that only need a DOM document or a
 * SAX factory.
 */
package com.lanritec.belvarex.integration.engine.internal.mapping.xml;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.integration.engine.internal.RuleExecutionUtils;
import com.lanritec.belvarex.integration.engine.internal.mapping.DelimitedParserBase;
import com.lanritec.belvarex.integration.engine.internal.mapping.ParseRuleUtils;
import com.lanritec.belvarex.integration.engine.internal.mapping.ParseStateImpl;
import com.lanritec.belvarex.integration.engine.internal.util.UtilityFunctionWrapper;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParseState;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Contains most of the logic needed to parse XML data.
 */
public abstract class XMLParserBase {
	private static final String VERSION = ModuleVersion
			.register("$Id: XMLParserBase.java 151394 2015-08-31 18:40:50Z JaneSample $");
	private static final LogHelper oLog = new LogHelper(XMLParserBase.class);

	/**
	 * The two JAXP property names are set on the factory only in XSD mode of
	 * createValidatingParser, to select W3C XML Schema and to point at the schema file.
	 */
	private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	private static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	/**
	 * These match the integer read from the rule's pyValidateMode property; any other value
	 * enables validation without setting a schema language or source.
	 */
	private static final int DOCTYPE_XSD = 1;
	private static final int DOCTYPE_DTD = 2;

	/**
	 * The constructor sets both fields from the same thread, and the utility wrapper is bound to
	 * that thread for every invoke call below.
	 */
	protected IPRThread mThread = null;
	protected UtilityFunctionWrapper mUFW = null;

	// List of abstract methods that child classes should implement

	public abstract void parseElement(Element aNode, ClipboardPage aPage) throws PRException;

	// Protected parent class methods that derived classes will utilize

	protected XMLParserBase(PRThread aThread) {
		// The cast throws ClassCastException if the given PRThread is not also an IPRThread.
		mThread = (IPRThread) aThread;
		mUFW = new UtilityFunctionWrapper(mThread);
	}

	/**
	 * The rule key is split at its first dot into library and function, and the wrapper's return
	 * value is cast to String. For example, "lib.fn" calls fn in lib, and "a.b.c" calls "b.c" in
	 * library "a". Because the test is pos > 0, a key with no dot or a leading dot goes whole to
	 * the "default" library.
	 */
	protected String invokeTargetMethod(String aRuleKey, Node aCurrentNode) throws PRException {
		String libraryName = "default";
		String functionName = aRuleKey;

		// Parse out the library/function name
		int pos = aRuleKey.indexOf('.');
		if (pos > 0) {
			libraryName = aRuleKey.substring(0, pos);
			functionName = aRuleKey.substring(pos + 1);
		}

		// Call wrapper to invoke utility function and pass current source node of parse tree
		return (String) mUFW.invokeUtilityFunction(libraryName, functionName, aCurrentNode);
	}

	/**
	 * Unlike invokeTargetMethod, the function name is passed through unsplit, and the wrapper also
	 * receives the page and target so the result can be written inbound rather than returned.
	 */
	protected void invokeUtilityMethod(String aFunctionName, Node aCurrentNode, ClipboardPage aCurrentPage,
			String aTarget) throws PRException {
		mUFW.invokeUtilityFunctionInbound(aFunctionName, aCurrentPage, aTarget, aCurrentNode);
	}

	/**
	 * The target must be "<namespace>.<record type>", split at the first dot. For example,
	 * "ns.rec.x" gives namespace "ns" and record type "rec.x". A target with no dot throws a
	 * runtime exception before any parsing, while a leading dot yields an empty namespace.
	 */
	protected void invokeParseDelimited(String aTarget, ClipboardPage aCurrentPage, String aSourceData)
			throws PRException {
		// Split the key into namespace and record type
		int pos = aTarget.indexOf('.');
		if (pos == -1)
			throw new PRRuntimeException("Expected <namespace>.<record type> to complete Rule-Parse-Delimited key");
		String namespace = aTarget.substring(0, pos);
		String recordType = aTarget.substring(pos + 1);

		// Parse the source data with the delimited parse rule
		DelimitedParserBase.parse(mThread, namespace, recordType, new StringReader(aSourceData),
				PREngineProvider.getSession().ctorParameterPage(), aCurrentPage);
	}

	protected void invokeParseStructured(String aTarget, ClipboardPage aCurrentPage, String aSourceData)
			throws PRException {
		// The structured parse activity reads its input from the page's pyParseState object. That
		// object is swapped for a reader over aSourceData for the call and put back in finally, so
		// a nested parse does not leave the outer parse reading the wrong stream.
		ParseState origParseState = (ParseState) aCurrentPage.getObject("pyParseState");
		ParseState parseState = new ParseStateImpl(new StringReader(aSourceData));
		aCurrentPage.putObject("pyParseState", parseState);
		try {
			RuleExecutionUtils.runParseStructuredActivity(mThread, aCurrentPage, PREngineProvider.getSession()
					.ctorParameterPage(), aTarget);
		} finally {
			if (origParseState != null)
				aCurrentPage.putObject("pyParseState", origParseState);
		}
	}

	/**
	 * The target is split at its first space into namespace and element name. Without a space, or
	 * with a leading space, the whole target is the namespace and the element name falls back to
	 * the current node's local name. The rule is looked up by the page's class together with these
	 * two values.
	 */
	protected void invokeParseXML(ClipboardPage aCurrentPage, String aTarget, Element aCurrentNode)
			throws PRException {
		String className = aCurrentPage.getClassName();
		String namespace = aTarget;
		String elemName = aCurrentNode.getLocalName();

		// Parse out the namespace and element name
		int pos = aTarget.indexOf(' ');
		if (pos > 0) {
			namespace = aTarget.substring(0, pos);
			elemName = aTarget.substring(pos + 1);
		}

		ClipboardPage rulePage = ParseRuleUtils.lookupXMLParseRule(mThread, className, namespace, elemName);

		// The nested rule may name a different subclass than this one, so a fresh instance is
		// created and given the same element and page.
		XMLParserBase parser = getParserInstance(mThread, rulePage);
		if (oLog.isDebugEnabled())
			oLog.debug("Calling parseElement on element: " + elemName);
		parser.parseElement(aCurrentNode, aCurrentPage);
	}

	/**
	 * Wraps the string in a StringReader and delegates to the Reader overload, so tracing and
	 * validation behave identically.
	 */
	public static void parse(PRThread aThread, String aXMLData, ClipboardPage aRulePage, ClipboardPage aCurrentPage)
			throws PRException {
		parse(aThread, new StringReader(aXMLData), aRulePage, aCurrentPage);
	}

	public static void parse(PRThread aThread, Reader aXMLData, ClipboardPage aRulePage, ClipboardPage aCurrentPage)
			throws PRException {
		// The tracer session is resolved before any work so that the end event can be logged
		// against the same session on success or failure.
		IPRRequestor prRequestor = null;
		TracerSession tracerSession = null;
		try {
			prRequestor = (IPRRequestor) aThread.getRequestor();
			tracerSession = PREngineProvider.getMon().getTracerSessionRack().getSessionWithWatch(prRequestor);
			PREngineProvider.getMon().getParseEvent().logParseXMLBegin(tracerSession, aRulePage, aCurrentPage);

			XMLParserBase parser = getParserInstance(aThread, aRulePage);
			DocumentBuilder domParser = null;
			// The rule and current page decide whether validation applies; only then are the
			// schema settings and error handler of createValidatingParser used.
			if (ParseRuleUtils.decideIfValidating(aThread, aRulePage, aCurrentPage))
				domParser = createValidatingParser(aThread, aRulePage, aCurrentPage);
			else
				domParser = getDocumentBuilderInstance();

			InputSource inputSource = new InputSource(aXMLData);
			Document doc = XMLParserBase.parseDocument(domParser, inputSource);
			Element root = doc.getDocumentElement();

			if (oLog.isDebugEnabled())
				oLog.debug("Calling parseElement on element: " + root.getLocalName());
			parser.parseElement(root, aCurrentPage);
			// A successful parse logs the end event with a null exception. The catch blocks log it
			// with the caught PRException or RuntimeException and rethrow that same object
			// unchanged.
			PREngineProvider.getMon().getParseEvent().logParseXMLEnd(tracerSession, aRulePage, aCurrentPage, null);
		} catch (PRException pre) {
			PREngineProvider.getMon().getParseEvent().logParseXMLEnd(tracerSession, aRulePage, aCurrentPage, pre);
			throw pre;
		} catch (RuntimeException rte) {
			PREngineProvider.getMon().getParseEvent().logParseXMLEnd(tracerSession, aRulePage, aCurrentPage, rte);
			throw rte;
		}
	}

	/**
	 * Same tracing and dispatch as the Reader overload, but the element is already parsed, so no
	 * document builder is created and no validation step runs.
	 */
	public static void parse(PRThread aThread, Element aRootNode, ClipboardPage aRulePage, ClipboardPage aCurrentPage)
			throws PRException {
		IPRRequestor prRequestor = null;
		TracerSession tracerSession = null;
		try {
			prRequestor = (IPRRequestor) aThread.getRequestor();
			tracerSession = PREngineProvider.getMon().getTracerSessionRack().getSessionWithWatch(prRequestor);
			PREngineProvider.getMon().getParseEvent().logParseXMLBegin(tracerSession, aRulePage, aCurrentPage);

			XMLParserBase parser = getParserInstance(aThread, aRulePage);

			if (oLog.isDebugEnabled())
				oLog.debug("Calling parseElement on element: " + aRootNode.getLocalName());
			parser.parseElement(aRootNode, aCurrentPage);
			PREngineProvider.getMon().getParseEvent().logParseXMLEnd(tracerSession, aRulePage, aCurrentPage, null);
		} catch (PRException pre) {
			PREngineProvider.getMon().getParseEvent().logParseXMLEnd(tracerSession, aRulePage, aCurrentPage, pre);
			throw pre;
		} catch (RuntimeException rte) {
			PREngineProvider.getMon().getParseEvent().logParseXMLEnd(tracerSession, aRulePage, aCurrentPage, rte);
			throw rte;
		}
	}

	/**
	 * The String, InputStream and Reader overloads always use the non-validating builder from
	 * getDocumentBuilderInstance.
	 */
	public static Document parseDocument(String aXMLData) throws PRException {
		StringReader reader = new StringReader(aXMLData);
		return parseDocument(reader);
	}

	/**
	 * Parses a document from an InputStream.
	 */
	public static Document parseDocument(InputStream aXMLData) throws PRException {
		DocumentBuilder domParser = getDocumentBuilderInstance();
		InputSource inputSource = new InputSource(aXMLData);
		return parseDocument(domParser, inputSource);
	}

	/**
	 * Parses a document from a Reader.
	 */
	public static Document parseDocument(Reader aXMLData) throws PRException {
		DocumentBuilder domParser = getDocumentBuilderInstance();
		InputSource inputSource = new InputSource(aXMLData);
		return parseDocument(domParser, inputSource);
	}

	/**
	 * Any exception from the builder, including SAX parse errors and I/O errors, is logged and
	 * rethrown as a PRException that keeps the original as its cause.
	 */
	public static Document parseDocument(DocumentBuilder aDocBuilder, InputSource aInputSource) throws PRException {
		try {
			return aDocBuilder.parse(aInputSource);
		} catch (Exception e) {
			String msg = "Caught exception parsing XML stream";
			oLog.error(msg, e);
			throw new PRException(msg, e);
		}
	}

	public static DocumentBuilder createValidatingParser(PRThread aThread, ClipboardPage aRulePage,
			ClipboardPage aCurrentPage) throws PRException {
		if (oLog.isDebugEnabled())
			oLog.debug("Creating instance of validating parser");

		// Starts from the hardened factory and turns validation back on, so the feature settings
		// made there still apply to the validating parser.
		DocumentBuilderFactory dbf = getSafeDocumentBuilderFactory();
		dbf.setValidating(true);

		// Determine type of validation approach requested
		int docType = aRulePage.getInteger("pyValidateMode");
		if (docType == DOCTYPE_XSD) {
			dbf.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);

			// Get XSD path and parse document. Support resolution of local property references
			String schemaLocation = ((ClipboardPageAPI) aRulePage).getStringIndirect("pySchemaLocation");
			if (schemaLocation != null && schemaLocation.startsWith(".") && aCurrentPage != null)
				schemaLocation = ((ClipboardPageAPI) aCurrentPage).getStringIndirect(schemaLocation);

			if (oLog.isDebugEnabled())
				oLog.debug("Schema Location: " + schemaLocation);

			// Convert special prefix to absolute path
			if (schemaLocation.startsWith("file://web:")) {
				String tempPath = PREngineProvider.getExec().getSettings().getTempPath();
				schemaLocation = StringUtils.replaceAll(schemaLocation, "file://web:", tempPath);
				if (oLog.isDebugEnabled())
					oLog.debug("Absolute Path Schema Location: " + schemaLocation);
			}

			if (schemaLocation.length() > 0)
				dbf.setAttribute(JAXP_SCHEMA_SOURCE, schemaLocation);
		} else if (docType == DOCTYPE_DTD)
			reportDTDValidationRisk(aRulePage.getString("pzInsKey"));

		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (Exception e) {
			String msg = "Couldn't create document builder instance";
			oLog.error(msg, e);
			throw new PRException(msg, e);
		}

		// The rule's pyValidateError value and the current page go to the error handler, which
		// receives validation errors reported while this builder parses.
		int actionType = aRulePage.getProperty("pyValidateError").toInteger();

		db.setErrorHandler(new SaxHandler(aCurrentPage, actionType));

		return db;
	}

	/**
	 * Returns a SAX parser factory with external entity resolution disabled.
	 * 
	 * @return SAX parser factory
	 */
	public static SAXParserFactory getSAXParserFactoryInstance() throws PRException {
		// Turns the SAXException that getSafeSaxParserFactory can throw into a PRException for
		// callers that only handle engine exceptions.
		try {
			SAXParserFactory spf = getSafeSaxParserFactory();

			return spf;
		} catch (Exception e) {
			String msg = "Couldn't create sax parser factory instance";
			oLog.error(e);
			throw new PRException(msg, e);
		}
	}

	/**
	 * Each call builds a new factory and builder rather than reusing one.
	 */
	public static DocumentBuilder getDocumentBuilderInstance() throws PRException {
		if (oLog.isDebugEnabled())
			oLog.debug("Creating instance of non-validating parser");

		oLog.debug("Creating instance of non-validating parser, document builder instance");
		try {
			DocumentBuilderFactory dbf = getSafeDocumentBuilderFactory();
			return dbf.newDocumentBuilder();
		} catch (Exception e) {
			String msg = "Couldn't create document builder instance";
			oLog.error(msg, e);
			throw new PRException(msg, e);
		}
	}

	/**
	 * Returns a namespace-aware DocumentBuilderFactory with DOCTYPE declarations and external entity resolution
	 * disabled.
	 * 
	 * @throws PRException
	 */
	public static DocumentBuilderFactory getSafeDocumentBuilderFactory() throws PRException {
		// Any feature the platform parser does not recognise makes the whole call fail with
		// PRException, unlike the SAX variant, which skips such features.
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			dbf.setXIncludeAware(false);
			dbf.setNamespaceAware(true);
			dbf.setValidating(false);
			return dbf;
		} catch (Exception e) {
			String msg = "Couldn't create document builder instance";
			oLog.error(msg, e);
			throw new PRException(msg, e);
		}
	}

	/**
	 * Returns a namespace-aware SAXParserFactory with DOCTYPE declarations and external entity resolution disabled.
	 * Features the parser does not support are logged and skipped.
	 * 
	 * @throws SAXException
	 */
	public static SAXParserFactory getSafeSaxParserFactory() throws SAXException {
		// Each feature sits in its own try so one unsupported feature does not stop the rest from
		// being set. Only ParserConfigurationException is caught here; the
		// SAXNotRecognizedException and SAXNotSupportedException that setFeature can also throw
		// reach the caller as SAXException.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try {
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException pce) {
			oLog.warn("Unable to set xml/features/nonvalidating/load-external-dtd", pce);
		}
		try {
			spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException pce) {
			oLog.warn("Unable to set xml/features/disallow-doctype-decl", pce);
		}
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (ParserConfigurationException pce) {
			oLog.warn("Unable to set sax/features/external-general-entities", pce);
		}
		try {
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException pce) {
			oLog.warn("Unable to set sax/features/external-parameter-entities", pce);
		}
		spf.setXIncludeAware(false);
		spf.setNamespaceAware(true);
		spf.setValidating(false);
		return spf;
	}

	/**
	 * Only logs; the caller decides whether parsing continues.
	 */
	public static void reportDTDValidationRisk(String aInsKey) {
		oLog.error("Parse rule '"
				+ aInsKey
				+ "' is currently configured to use DTD-based validation."
				+ " Support for resolving external DTD entity references has been withdrawn"
				+ " because of the inherent risk posed by XML eXternal Entity injection (XXE)."
				+ " Consider reconfiguring this rule to use XSD-based validation instead.");
	}

	/**
	 * Only direct children are searched, and the first match in document order is returned, or
	 * null if none matches. The node type is tested before the name because DOM returns a null
	 * local name for text and other non-element nodes.
	 */
	protected static Node getChildElement(Node aParentNode, String aChildName) {
		NodeList nodeList = aParentNode.getChildNodes();
		int nodeCount = nodeList.getLength();
		for (int idx = 0; idx < nodeCount; idx++) {
			Node childNode = nodeList.item(idx);
			short nodeType = childNode.getNodeType();
			String nodeName = childNode.getLocalName(); // Use getLocalName to retrieve nodename without namespace
														// prefix
			if (nodeType == Node.ELEMENT_NODE && nodeName.equals(aChildName))
				return childNode;
		}
		return null;
	}

	/**
	 * Returns every direct child element with the given local name in document order. The list is
	 * empty rather than null when there is no match.
	 */
	protected static List getChildElements(Node aParentNode, String aChildName) {
		ArrayList childList = new ArrayList();
		NodeList nodeList = aParentNode.getChildNodes();
		int nodeCount = nodeList.getLength();
		for (int idx = 0; idx < nodeCount; idx++) {
			Node childNode = nodeList.item(idx);
			short nodeType = childNode.getNodeType();
			String nodeName = childNode.getLocalName(); // Use getLocalName to retrieve nodename without namespace
														// prefix
			if (nodeType == Node.ELEMENT_NODE && nodeName.equals(aChildName))
				childList.add(childNode);
		}
		return childList;
	}

	/**
	 * Skips leading whitespace text, comments and other non-element children; returns null if the
	 * node has no child element.
	 */
	protected static Node getFirstElement(Node aParentNode) {
		NodeList nodeList = aParentNode.getChildNodes();
		int nodeCount = nodeList.getLength();
		for (int idx = 0; idx < nodeCount; idx++) {
			Node childNode = nodeList.item(idx);
			short nodeType = childNode.getNodeType();
			if (nodeType == Node.ELEMENT_NODE)
				return childNode;
		}
		return null;
	}

	protected static List getAllElements(Node aParentNode) {
		ArrayList childList = new ArrayList();
		NodeList nodeList = aParentNode.getChildNodes();
		int nodeCount = nodeList.getLength();
		for (int idx = 0; idx < nodeCount; idx++) {
			Node childNode = nodeList.item(idx);
			short nodeType = childNode.getNodeType();
			if (nodeType == Node.ELEMENT_NODE)
				childList.add(childNode);
		}
		return childList;
	}

	/**
	 * Attribute order follows the DOM's NamedNodeMap and is not guaranteed to match the order in
	 * the source.
	 */
	protected static List getAllAttributes(Node aParentNode) {
		ArrayList childList = new ArrayList();
		// Attributes are not child nodes in DOM, so they are read from the node's attribute map.
		// Nodes without an attribute map yield an empty list.
		NamedNodeMap nodeList = aParentNode.getAttributes();
		int nodeCount = (nodeList == null) ? 0 : nodeList.getLength();
		for (int idx = 0; idx < nodeCount; idx++) {
			Node childNode = nodeList.item(idx);
			short nodeType = childNode.getNodeType();
			if (nodeType == Node.ATTRIBUTE_NODE)
				childList.add(childNode);
		}
		return childList;
	}

	/**
	 * For an element, the node values of its direct children are concatenated. Child elements have
	 * a null node value, so their text is skipped, while text, CDATA and comment content is kept.
	 * For example, <a>x<b>y</b>z</a> gives "xz", and an empty element gives "". Node types other
	 * than element and attribute return null.
	 */
	protected static String getNodeValue(Node aNode) {
		short nodeType = aNode.getNodeType();
		if (nodeType == Node.ELEMENT_NODE) {
			StringBuilder valueBuf = new StringBuilder();
			NodeList nodeList = aNode.getChildNodes();
			int nodeCount = nodeList.getLength();
			for (int idx = 0; idx < nodeCount; idx++) {
				Node textNode = nodeList.item(idx);
				String nodeValue = textNode.getNodeValue();
				if (nodeValue != null)
					valueBuf.append(nodeValue);
			}
			return (valueBuf.toString());
		} else if (nodeType == Node.ATTRIBUTE_NODE) {
			return (aNode.getNodeValue());
		}
		return null;
	}

	/**
	 * Assigns XSD date, dateTime or time values to date-typed ClipboardProperties as Java Date values. If the format
	 * of the data does not match any of these cases, it will be assigned as an ordinary String.
	 */
	protected static void setPropertyValue(ClipboardProperty aRef, String aValue) throws PRException {
		// Only property types 'D' and 'M' are tried as dates; every other type stores the string
		// as given.
		switch (aRef.getType()) {
		case 'D':
		case 'M':
			boolean validated = false;

			// Check for XML dateTime value
			if (!validated && aValue.length() >= 19 && aValue.charAt(4) == '-' && aValue.charAt(7) == '-'
					&& aValue.charAt(10) == 'T' && aValue.charAt(13) == ':' && aValue.charAt(16) == ':') {
				Date dateVal = PRDateFormat.parseXSDDateTime(aValue);
				if (dateVal == null)
					throw new PRException("Received invalid XSD dateTime value: " + aValue);
				aRef.setValue(dateVal);
				validated = true;
			}

			// Check for XML date value
			if (!validated && aValue.length() == 10 && aValue.charAt(4) == '-' && aValue.charAt(7) == '-') {
				Date dateVal = PRDateFormat.parseXSDDate(aValue);
				if (dateVal == null)
					throw new PRException("Received invalid XSD date value: " + aValue);
				aRef.setValue(dateVal);
				validated = true;
			}

			// Check for XML time value
			if (!validated && aValue.length() >= 8 && aValue.charAt(2) == ':' && aValue.charAt(5) == ':') {
				Date dateVal = PRDateFormat.parseXSDTime(aValue);
				if (dateVal == null)
					throw new PRException("Received invalid XSD time value: " + aValue);
				aRef.setValue(dateVal);
				validated = true;
			}

			// If above conditions not met, then store string without conversion to Java Date
			if (!validated)
				aRef.setValue(aValue);
			break;

		default:
			aRef.setValue(aValue);
			break;
		}
	}

	/**
	 * The rule page determines which subclass is instantiated; the cast fails if the instance
	 * returned for that rule is not an XMLParserBase.
	 */
	private static XMLParserBase getParserInstance(PRThread aThread, ClipboardPage rulePage) throws PRException {
		return (XMLParserBase) ParseRuleUtils.getXMLorSAXParserInstance(aThread, rulePage);
	}
}
