package com.lanritec.belvarex.parserule;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.runtime.ParseStateImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.ParseState;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.services.ServiceHelper;
import com.lanritec.belvarex.services.UtilityFunctionWrapper;
import com.lanritec.belvarex.util.PRServiceUtils;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

/**
* SAXParserBase class
*
* The SAXParserBase class provides a standard set of XML parsing utilities 
* to callers of Pega XML parser stubs.
*/
public abstract class SAXParserBase
{
	/** Copyright statement */
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";

	/** RCS version string */
	public static final String VERSION = ModuleVersion.register("$Id: SAXParserBase.java,v 1.12 2007/04/23 20:44:01 jdoe Exp $");

	/** Logging utility */
	private static final LogHelper oLog = new LogHelper(SAXParserBase.class);

	// Handy definitions...
	private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	private static final String JAXP_SCHEMA_SOURCE   = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	private static final String W3C_XML_SCHEMA       = "http://www.w3.org/2001/XMLSchema";

	/** Schema document type */
	private static final int DOCTYPE_XSD = 1;

	/** DTD document type */
	private static final int DOCTYPE_DTD = 2;

	/** Thread holding state we need */
	protected PRThreadImpl mThread = null;

	/** Utility function wrapper */
	protected UtilityFunctionWrapper mUFW = null;

	/** Current node */
	private XMLNode mRootNode = null;

	/**
	* SAXParserBase constructor (protected method)
	*
	* @param aThread      Thread holding state we need
	*/
	protected SAXParserBase(PRThread aThread)
	{
		// The cast requires the thread passed in to be a PRThreadImpl; any other PRThread fails
		// with ClassCastException.
		mThread = (PRThreadImpl) aThread;
		mUFW = new UtilityFunctionWrapper(mThread);
	}


	// Abstract interface
	/**
	* parseElement method (public abstract method)
	*
	* This is the stub method created to call parsing behavior. Overriding
	* this method is how parser logic typically gets executed.
	*
	* @param aCurrentNode      Current node being parsed
	* @param aCurrentPage      Current page
	*/
	public abstract void parseElement(XMLNode aCurrentNode, ClipboardPage aCurrentPage) throws PRException;


	/**
	* invokeTargetMethod method (protected method)
	*
	* Allows XML parser stub logic to utilize logic developed in Pega Java libraries. 
	* The key is either "library.function" or a bare function name, which is
	* looked up in the "default" library.
	*
	* @param aRuleKey             The key of the target method
	* @param aCurrentNode         Current node being parsed
	*/
	protected String invokeTargetMethod(String aRuleKey, XMLNode aCurrentNode) throws PRException
	{
		String libraryName = "default";
		String functionName = aRuleKey;
		String response = null;

		// A dot at position 0 is not taken as a separator, so ".fn" is looked up as a function
		// named ".fn" in the "default" library; only the first dot splits, so "lib.a.b" calls
		// function "a.b" in "lib".
		int pos = aRuleKey.indexOf('.');
		if (pos > 0)
		{
			libraryName = aRuleKey.substring(0, pos);
			functionName = aRuleKey.substring(pos+1);
		}

		response = (String) mUFW.invokeUtilityFunction(libraryName, functionName, aCurrentNode);

		return response;
	}

	/**
	* invokeUtilityMethod method (protected method)
	*
	* Allows XML parser stub logic to utilize logic developed in Pega Java libraries. 
	* The current page and node are passed on to the utility function.
	*
	* @param aFunctionName        The name of the utility function
	* @param aCurrentNode         Current node being parsed
	* @param aCurrentPage         Current page
	* @param aTarget              Target passed on to the utility function
	*/
	protected void invokeUtilityMethod(String aFunctionName, XMLNode aCurrentNode, ClipboardPage aCurrentPage, String aTarget) throws PRException
	{
		mUFW.invokeUtilityFunctionInbound(aFunctionName, aCurrentPage, aTarget, aCurrentNode);
	}

	/**
	* invokeParseDelimited method (protected method)
	*
	* Allows XML parser stub logic to re-invoke another parser defined 
	* via a Rule-Parse-Delimited rule
	*
	* @param aTarget              Namespace.Type pointing to Rule-Parse-Delimited
	* @param aCurrentPage         Current page
	* @param aSourceData          String of delimited records
	*/
	protected void invokeParseDelimited(String aTarget, ClipboardPage aCurrentPage, String aSourceData) throws PRException
	{
		// Only the first dot splits the key, so the record type may itself contain dots; a key
		// with no dot is rejected.
		int pos = aTarget.indexOf('.');
		if (pos == -1)
			throw new PRRuntimeException("Expected <namespace>.<record type> to complete Rule-Parse-Delimited key");

		String namespace = aTarget.substring(0, pos);
		String recordType = aTarget.substring(pos+1);
		DelimitedParserBase.parse(mThread, namespace, recordType, new StringReader(aSourceData), new ParameterPage(), aCurrentPage);
	}

	/**
	* invokeParseStructured method (protected method)
	*
	* Allows XML parser stub logic to re-invoke another parser defined 
	* via a parse structured rule
	*
	* @param aTarget              Key of the parse structured rule
	* @param aCurrentPage         Current page
	* @param aSourceData          String of structured text records
	*/
	protected void invokeParseStructured(String aTarget, ClipboardPage aCurrentPage, String aSourceData) throws PRException
	{
		// The page's existing parse state is saved so that a nested structured parse does not
		// leave its own reader behind on the caller's page.
		ParseState origParseState = (ParseState) aCurrentPage.getObject("pyParseState");
		ParseState parseState = new ParseStateImpl(new StringReader(aSourceData));
		aCurrentPage.putObject("pyParseState", parseState);

		try
		{
			ServiceHelper.runParseStructuredActivity(mThread, aCurrentPage, new ParameterPage(), aTarget);
		}
		finally
		{
			// The original state is restored even when the activity throws; when the page had
			// none, the new state stays on the page.
			if (origParseState != null)
				aCurrentPage.putObject("pyParseState", origParseState);
		}
	}

	/**
	* invokeParseXML method (protected method)
	*
	* Allows XML parser stub logic to re-invoke another parser 
	*
	* @param aTarget              Namespace, optionally followed by a space and element name, pointing to Rule-Parse-XML
	* @param aCurrentNode         Current node
	* @param aCurrentPage         Current page
	*/
	protected void invokeParseXML(ClipboardPage aCurrentPage, String aTarget, XMLNode aCurrentNode) throws PRException
	{
		String className = aCurrentPage.getClassName();
		String namespace = aTarget;
		String elemName = aCurrentNode.getNodeName();

		// With no space in the target, the current node's own name selects the rule, and the rule
		// is looked up against the current page's class.
		int pos = aTarget.indexOf(' ');
		if (pos > 0)
		{
			namespace = aTarget.substring(0, pos);
			elemName = aTarget.substring(pos+1);
		}

		ClipboardPage rulePage = getRulePage(mThread, className, namespace, elemName);

		SAXParserBase parser = getParserInstance(mThread, rulePage);

		if (oLog.isDebugEnabled())
			oLog.debug("Calling parseElement on element: " + elemName);

		// The nested parser gets the same node and page, so its output lands on the caller's page.
		parser.parseElement(aCurrentNode, aCurrentPage);
	}

	/**
	* parse method (public static method)
	*
	* This is the entrance point for executing XML parser stubs. Calling
	* this method invokes the XML parsing process.
	*
	* @param aThread              Current thread
	* @param aXMLData             Incoming XML data to parse
	* @param aTarget              Namespace, optionally followed by a space and element name, pointing to Rule-Parse-XML
	* @param aCurrentPage         Current clipboard page
	*/
	public static void parse(PRThread aThread, String aXMLData, String aTarget, ClipboardPage aCurrentPage) throws PRException
	{
		// A space splits the target into namespace and element name, as in "ns Order"; a leading
		// space (pos 0) or no space means the whole string is the namespace and the element name
		// comes from the document.
		int pos = aTarget.indexOf(' ');
		if (pos > 0)
		{
			String namespace = aTarget.substring(0, pos);
			String elemName = aTarget.substring(pos+1);
			parse(aThread, aXMLData, namespace, elemName, aCurrentPage);
		}
		else
		{
			parse(aThread, new StringReader(aXMLData), aTarget, aCurrentPage);
		}

	}

	/**
	* parse method (public static method)
	*
	* This is the entrance point for executing XML parser stubs. Calling
	* this method invokes the XML parsing process.
	*
	* @param aThread              Current thread
	* @param aXMLData             Incoming XML data to parse
	* @param aNamespace           Namespace pointing to Rule-Parse-XML
	* @param aElemName            Top element in incoming XML stream 
	* @param aCurrentPage         Current page
	*/
	public static void parse(PRThread aThread, String aXMLData, String aNamespace, String aElemName, ClipboardPage aCurrentPage) throws PRException
	{
		String className = aCurrentPage.getClassName();
		ClipboardPage rulePage = getRulePage(aThread, className, aNamespace, aElemName);

		SAXParserBase parser = getParserInstance(aThread, rulePage);

		SAXParser saxParser = null;

		// Action type 1 is used when no validation runs; a validating parse instead uses the
		// rule's pyValidateError setting.
		int actionType = 1;

		// The rule is found before parsing because whether to validate, and against what, comes
		// from the rule page.
		if (SaxHandler.decideIfValidating(aThread, rulePage, aCurrentPage))
		{
			saxParser = createValidatingParser(aThread, rulePage, aCurrentPage);
			actionType = rulePage.getProperty("pyValidateError").toInteger();
		}
		else
		{
			saxParser = createNonValidatingParser();
		}

		InputSource inputSource = new InputSource(new StringReader(aXMLData));
		SaxHandler saxHandler = new SaxHandler(aCurrentPage, actionType);
		parseDocument(saxParser, inputSource, saxHandler);

		// The handler's tree is handed to the parser instance and parsing starts at its root.
		parser.mRootNode = saxHandler.getRootNode();

		parser.parseElement(parser.mRootNode, aCurrentPage);
	}


	/**
	* parse method (public static method)
	*
	* This is the entrance point for executing XML parser stubs. Calling
	* this method invokes the XML parsing process.
	*
	* @param aThread              Current thread
	* @param aReader              Reader pointing to incoming XML data
	* @param aNamespace           Namespace pointing to Rule-Parse-XML
	* @param aCurrentPage         Current page
	*/
	public static void parse(PRThread aThread, Reader aReader, String aNamespace, ClipboardPage aCurrentPage) throws PRException
	{
		// Without an element name the rule cannot be found until the document is parsed, so this
		// path always parses without validation and reads the top element name afterwards.
		String className = aCurrentPage.getClassName();

		// Use a non-validating parser to get top element so that we can get the rule
		SAXParser saxParser = createNonValidatingParser();
		InputSource inputSource = new InputSource(aReader);
		SaxHandler saxHandler = new SaxHandler(aCurrentPage, 1);
		parseDocument(saxParser, inputSource, saxHandler);

		String elemName = saxHandler.getRootString();

		ClipboardPage rulePage = getRulePage(aThread, className, aNamespace, elemName);

		SAXParserBase parser = getParserInstance(aThread, rulePage);

		// Have to get the rootNode so that we can have access to attributes and such
		parser.mRootNode = saxHandler.getRootNode();

		parser.parseElement(parser.mRootNode, aCurrentPage);
	}


	/**
	* parseDocument method (public static method)
	*
	* This method executes the SAX parser in the JDK. 
	*
	* @param aSAXParser         SAX Parser instance
	* @param aInputSource       Abstraction of incoming data to parse
	* @param aSaxHandler        Current handler
	*/
	public static void parseDocument(SAXParser aSAXParser, InputSource aInputSource, SaxHandler aSaxHandler) throws PRException
	{
		try
		{
			// Any parse or handler failure, including validation errors the handler chooses to
			// raise, is logged and rethrown as PRException.
			aSAXParser.parse(aInputSource, aSaxHandler);
		}
		catch (Exception e)
		{
			String msg = "Caught exception parsing XML stream";
			oLog.error(msg, e);
			throw new PRException(msg, e);
		}
	}


	/**
	* getChildElement method (protected method)
	*
	* This method returns the first immediate child with the given
	* name for a given parent node. 
	*
	* @param aParentNode        Parent node
	* @param aChildName         Child node to find
	*/
	protected XMLNode getChildElement(XMLNode aParentNode, String aChildName)
	{
		XMLNodeList childNodes = aParentNode.getChildNodes();
		String nodeName = null;
		boolean nodefound = false;
		XMLNode nodeToReturn = null;

		// A node with no children yields null here, and an empty list in the list helpers below.
		if (childNodes != null)
		{
			for (int i = 0; i < childNodes.getSize(); i++)
			{
				nodeName = (childNodes.getNode(i)).getNodeName();
				// Scanning continues after a match, but the flag keeps the first matching child as
				// the result.
				if (nodeName.equals(aChildName) && !nodefound)
				{
					nodefound= true;
					nodeToReturn = childNodes.getNode(i);
				}
			}
		}

		return nodeToReturn;
	}

	/**
	* getChildElements method (protected method)
	*
	* This method returns a list of the immediate children nodes for a 
	* given parent node.
	*
	* @param aParentNode        Parent node
	* @param aChildName         Child node name to find
	*/
	protected List getChildElements(XMLNode aParentNode, String aChildName)
	{
		XMLNodeList childNodes = aParentNode.getChildNodes();
		String nodeName = null;
		ArrayList childList = new ArrayList();

		if (childNodes != null)
		{
			for (int i = 0; i < childNodes.getSize(); i++)
			{
				nodeName = (childNodes.getNode(i)).getNodeName();
				if (nodeName.equals(aChildName))
					childList.add(childNodes.getNode(i));
			}
		}

		return childList;
	}

	/**
	* getFirstElement method (protected method)
	*
	* This method returns the first element from a list of children
	* of a given parent node.
	*
	* @param aParentNode        Parent node
	*/
	protected XMLNode getFirstElement(XMLNode aParentNode)
	{
		XMLNodeList childList  = aParentNode.getChildNodes();
		// A node with no children yields null.
		XMLNode nodeToReturn = (childList != null) ? childList.getFirstNode() : null;

		return nodeToReturn;
	}

	/**
	* getAllElements method (protected method)
	*
	* This method returns a list of all the children of the 
	* parent node passed in.
	*
	* @param aParentNode        Parent node
	*/
	protected List getAllElements(XMLNode aParentNode)
	{
		ArrayList childList = new ArrayList();

		XMLNodeList childNodes = aParentNode.getChildNodes();

		if (childNodes != null)
		{
			for (int i = 0; i < childNodes.getSize(); i++)
				childList.add(childNodes.getNode(i));
		}

		return childList;
	}

	/**
	* getAllAttributes method (protected static method)
	*
	* This method returns the attribute values found on the current 
	* node being processed. 
	*
	* @param aNode        Current node
	*/
	protected static List getAllAttributes(XMLNode aNode)
	{
		ArrayList childList = new ArrayList();

		Attributes attr = aNode.getAttributes();

		// Only values are collected, in attribute order; names are dropped.
		for (int i = 0; i < attr.getLength(); i++)
			childList.add(attr.getValue(i));

		return childList;
	}

	/**
	* getAttributeValue method (protected static method)
	*
	* Retrieves the value of a node attribute 
	*
	* @param aNode                 Current node
	* @param aAttributeName        Label of the XML attribute to be retrieved
	*/
	protected static String getAttributeValue(XMLNode aNode, String aAttributeName)
	{
		if (aNode != null)
			return aNode.getAttributeValue(aAttributeName);
		else
			return null;
	}

	/**
	* getNodeName method (protected static method)
	*
	* Returns the node name of the current node
	*
	* @param aNode                 Current node
	*/
	protected static String getNodeName(XMLNode aNode)
	{
		if (aNode != null)
			return aNode.getNodeName();
		else
			return null;
	}

	/**
	* getNodeValue method (protected static method)
	*
	* Returns the node value of the current node. 
	*
	* @param aNode                 Current node
	*/
	protected static String getNodeValue(XMLNode aNode)
	{
		if (aNode != null)
			return aNode.getNodeValue();
		else
			return null;
	}

	/**
	* setPropertyValue method (protected static method)
	*
	* Attempts to convert the string value passed in into 
	* the type of the ClipboardProperty passed in. 
	* A native XSD date format is converted to the type
	* native to BelvaRex. 
	*
	* @param aRef                 ClipboardProperty to receive value
	* @param aValue               Value to be set into the property
	*/
	protected static void setPropertyValue(ClipboardProperty aRef, String aValue) throws PRException
	{
		switch (aRef.getType())
		{
			// Only types 'M' and 'D' get XSD date handling; every other property type takes the
			// string unchanged.
			case 'M':
			case 'D':
			{
				// Handle XSD dateTime case
				if (aValue.length() >= 19 && aValue.charAt(4) == '-' && aValue.charAt(7) == '-' && aValue.charAt(10) == 'T' && aValue.charAt(13) == ':' && aValue.charAt(16) == ':')
				{
					Date dateVal = PRDateFormat.parseXSDDateTime(aValue);
					// A value shaped like a date but rejected by the parser is an error, not a
					// fall back to setValue(String).
					if (dateVal == null)
						throw new PRException("Received invalid XSD dateTime value: " + aValue);

					aRef.setValue(dateVal);
				}
				// Handle XSD date case
				else if (aValue.length() == 10 && aValue.charAt(4) == '-' && aValue.charAt(7) == '-')
				{
					Date dateVal = PRDateFormat.parseXSDDate(aValue);
					if (dateVal == null)
						throw new PRException("Received invalid XSD date value: " + aValue);

					aRef.setValue(dateVal);
				}
				// Handle XSD time case
				else if (aValue.length() >= 8 && aValue.charAt(2) == ':' && aValue.charAt(5) == ':')
				{
					Date dateVal = PRDateFormat.parseXSDTime(aValue);
					if (dateVal == null)
						throw new PRException("Received invalid XSD time value: " + aValue);

					aRef.setValue(dateVal);
				}
				else // Defer to built-in setValue(String)
				{
					aRef.setValue(aValue);
				}
				break;
			}
			default:
			{
				aRef.setValue(aValue);
				break;
			}
		}
	}

	/**
	* getRulePage method (private static method)
	*
	* Retrieve the Rule-Parse-XML instance configured for the current
	* XML stream being parsed.
	*
	* @param aThread              PRThread object 
	* @param aClassName           Name of the class to retrieve rule against
	* @param aNamespace           Namespace to retrieve rule against
	* @param aElemName            Top node name to retrieve rule against 
	*/
	private static ClipboardPage getRulePage(PRThread aThread, String aClassName, String aNamespace, String aElemName) throws PRException
	{
		Database db = aThread.getDatabase();
		ClipboardPage rulePage = aThread.createPage("Rule-Parse-XML", null);
		rulePage.putString("pyClassName", aClassName);
		rulePage.putString("pyNamespace", aNamespace);
		rulePage.putString("pyElementName", aElemName);

		if (oLog.isDebugEnabled())
			oLog.debug("Looking up Rule-Parse-Xml instance [" + aClassName + "][" + aNamespace + "][" + aElemName + "]");

		try
		{
			// A null result means no matching rule was found and is reported separately from a
			// database error.
			rulePage = db.open(rulePage, false);
		}
		catch (DatabaseException e)
		{
			String msg = "Caught exception opening Rule-Parse-XML record: " + aClassName + '.' + aNamespace + '.' + aElemName;
			oLog.error(msg, e);
			throw new PRException(msg, e);
		}

		if (rulePage == null)
		{
			String msg = "Failed to open Rule-Parse-XML record: " + aClassName + '.' + aNamespace + '.' + aElemName;
			oLog.error(msg);
			throw new PRException(msg);
		}

		return rulePage;
	}

	/**
	* getParserInstance method (private static method)
	*
	* Using the Rule-Parse-XML instance retrieved, this method returns
	* a parser implementation for processing the incoming XML data.
	*
	* @param aThread              PRThread object 
	* @param rulePage             Rule-Parse-XML record
	*/
	private static SAXParserBase getParserInstance(PRThread aThread, ClipboardPage rulePage) throws PRException
	{
		Class javaClass = null;
		String javaClassName = rulePage.getString("pyJavaClassName");
		String javaStream = rulePage.getString("pyJavaStream");

		// A soft lookup comes first so an already loaded parser class is reused; the rule's Java
		// source is compiled only when no class of that name can be found.
		javaClass = ServiceHelper.getDynamicClassSoft(javaClassName);
		if (javaClass == null)
		{
			StringBuffer logBuf = new StringBuffer();
			if (!PRServiceUtils.compileXMLParseRule(javaClassName, javaStream, logBuf))
			{
				String msg = "Couldn't compile XML parser class " + javaClassName + ": " + logBuf;
				oLog.error(msg);
				throw new PRException(msg);
			}

			// After a successful compile the class is looked up again; a null here means the
			// compile reported success but the class still cannot be loaded.
			javaClass = ServiceHelper.getDynamicClass(javaClassName, true);
			if (javaClass == null)
			{
				String msg = "Couldn't load XML parser class " + javaClassName;
				oLog.error(msg);
				throw new PRException(msg);
			}
		}

		try
		{
			// The PRThread class is resolved once and cached in a static field; the lookup needs a
			// public constructor taking exactly PRThread, so a parser class declaring only a
			// PRThreadImpl constructor fails here with the wrapped exception.
			Constructor ctor = javaClass.getConstructor(pRThreadClass == null ? (pRThreadClass = loadClass("com.lanritec.belvarex.pub.context.PRThread")) : pRThreadClass);
			return (SAXParserBase) (ctor.newInstance(new Object[] { aThread }));
		}
		catch (Exception e)
		{
			String msg = "Caught exception creating instance of XML parser class: " + javaClassName;
			oLog.error(msg, e);
			throw new PRException(msg, e);
		}
	}

	/**
	* createValidatingParser method (private static method)
	*
	* Create instance of an XML parser that is validating. The rule
	* page configures the type and location of the validation.
	*
	* @param aThread              PRThread object 
	* @param aRulePage            Rule-Parse-XML record
	* @param aCurrentPage         Current page
	*/
	private static SAXParser createValidatingParser(PRThread aThread, ClipboardPage aRulePage, ClipboardPage aCurrentPage) throws PRException
	{
		if (oLog.isDebugEnabled())
			oLog.debug("Creating instance of validating parser");

		SAXParserFactory spf;
		spf = SAXParserFactory.newInstance();
		// Namespace awareness is needed for XSD validation to match elements against schema
		// namespaces.
		spf.setNamespaceAware(true);
		spf.setValidating(true);
		SAXParser sp = null;

		try
		{
			// Do not resolve external entities from incoming data
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sp = spf.newSAXParser();
		}
		catch (Exception e)
		{
			String msg = "Couldn't create SAX parser instance";
			oLog.error(msg, e);
			throw new PRException(msg, e);
		}

		// Only the XSD mode sets schema properties; DTD mode relies on setValidating(true) and the
		// document's own DTD.
		int docType = aRulePage.getInteger("pyValidateMode");

		if (docType == DOCTYPE_XSD)
		{
			try 
			{
				sp.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);

				String schemaLocation = aRulePage.getString("pySchemaLocation");
				if (oLog.isDebugEnabled())
					oLog.debug("Schema Location: " + schemaLocation);

				// An empty schema location leaves the source unset, so the schema is taken from
				// locations named in the instance document.
				if (schemaLocation.length() > 0)
					sp.setProperty(JAXP_SCHEMA_SOURCE, schemaLocation);
			}
			catch (Exception e)
			{
				String msg = "Couldn't set XML schema validation properties";
				oLog.error(msg, e);
				throw new PRException(msg, e);
			}
		}

		return sp;
	}

	/**
	* createNonValidatingParser method (private static method)
	*
	* Create instance of an XML parser that is non-validating. 
	*
	*/
	private static SAXParser createNonValidatingParser() throws PRException
	{
		if (oLog.isDebugEnabled())
			oLog.debug("Creating instance of non-validating parser");

		SAXParserFactory spf;
		spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		spf.setValidating(false);

		try
		{
			// Do not resolve external entities or DTDs from incoming data
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature is specific to Xerces-based parsers; a factory that does not support it
			// makes parser creation fail here.
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return spf.newSAXParser();
		}
		catch (Exception e)
		{
			String msg = "Couldn't create SAX parser instance";
			oLog.error(msg, e);
			throw new PRException(msg, e);
		}
	}

	// Loads a class by name, reporting a missing class as NoClassDefFoundError
	static Class loadClass(final String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// A missing class is turned into an Error so callers need not declare the checked
			// exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Cached class reference for the parser constructor lookup
	static Class pRThreadClass;
}
