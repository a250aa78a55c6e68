/*
 * Runs XML parse rules: the target page's class name, a namespace and an element name select a
 * Rule-Parse-XML record from the database. That record's stored Java source is compiled and loaded
 * on demand into a subclass, whose parseElement walks a DOM element to fill the clipboard page.
 * The static parse entry points build the DOM (validating or not, as the rule record says), look
 * up the rule, create a parser through its PRThread constructor, and bracket the work with tracer
 * begin and end events. Subclass instances share the thread and a utility-function wrapper, and
 * use the protected helpers to find children, read node text, convert date values and hand nested
 * content to other parse rules.
 */
package com.lanritec.belvarex.parserule;

import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.runtime.ParseStateImpl;
import com.lanritec.belvarex.engine.tracer.TracerSession;
import com.lanritec.belvarex.engine.tracer.TracerSessionRack;
import com.lanritec.belvarex.engine.tracer.events.ParseEvent;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Base class for all Java classes generated from Rule-Parse-XML instances.
 */
public abstract class XMLParserBase
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";
  public static final String VERSION = ModuleVersion.register(
    "$Id: XMLParserBase.java,v 1.24 2006/08/30 10:22:57 builder Exp $");
  private static final LogHelper oLog = 
    new LogHelper(XMLParserBase.class);
  
  /**
   * JAXP property keys, used only by createValidatingParser, that switch validation to W3C XML
   * Schema and point it at an external schema document.
   */
  private static final String JAXP_SCHEMA_LANGUAGE = 
    "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

  private static final String JAXP_SCHEMA_SOURCE = 
    "http://java.sun.com/xml/jaxp/properties/schemaSource";

  private static final String W3C_XML_SCHEMA = 
    "http://www.w3.org/2001/XMLSchema";

  /**
   * Values of the rule record's pyValidateMode property; any other value yields a validating
   * parser with neither the XSD nor the DTD settings applied.
   */
  private static final int DOCTYPE_XSD = 1;
  private static final int DOCTYPE_DTD = 2;

  /**
   * Held as the implementation type; the constructor casts the supplied thread, so a different
   * PRThread implementation fails there with a ClassCastException.
   */
  protected PRThreadImpl mThread = null;
  protected UtilityFunctionWrapper mUFW = null;

  /**
   * Generated subclasses need a public constructor with exactly this one PRThread parameter,
   * because getParserInstance locates it by reflection through getConstructor.
   */
  protected XMLParserBase(PRThread aThread)
  {
    mThread = (PRThreadImpl)aThread;
    mUFW = new UtilityFunctionWrapper(mThread);
  }

  /**
   * Each generated class implements this; it receives the element the rule was chosen for and the
   * page to populate, and may recurse through the invoke helpers below.
   */
  public abstract void parseElement(Element aElement, ClipboardPage aPage)
    throws PRException;

  protected String invokeTargetMethod(String aRuleKey, Node aCurrentNode)
    throws PRException
  {
    String libraryName = "default";
    String functionName = aRuleKey;

    // Splits at the first dot only when the dot is not the first character: "lib.fn" calls fn in
    // library lib, "a.b.c" calls "b.c" in a, and ".fn" or "fn" call the whole key in the default
    // library.
    int pos = aRuleKey.indexOf('.');
    if (pos > 0)
    {
      libraryName = aRuleKey.substring(0, pos);
      functionName = aRuleKey.substring(pos + 1);
    }

    // The wrapper's result is cast to String, so a utility function reached this way must return a
    // String or null.
    return (String)mUFW.invokeUtilityFunction(libraryName, functionName, aCurrentNode);
  }

  /**
   * Unlike invokeTargetMethod, the name is passed on unsplit together with the page and target,
   * and nothing is returned to the caller.
   */
  protected void invokeUtilityMethod(String aFunctionName, Node aCurrentNode, ClipboardPage aCurrentPage, String aTarget) throws PRException
  {
	  mUFW.invokeUtilityFunctionInbound(aFunctionName, aCurrentPage, aTarget, aCurrentNode);
  }
  
  protected void invokeParseDelimited(String aTarget, ClipboardPage aCurrentPage,  String aSourceData) throws PRException
  {
    // The target must contain a dot; "ns.rec.x" gives namespace "ns" and record type "rec.x",
    // while ".rec" gives an empty namespace.
    int  pos = aTarget.indexOf('.');
    if (pos == -1)
    {
    	throw new  PRRuntimeException("Expected <namespace>.<record type> to complete Rule-Parse-Delimited key");
    }
    
    String namespace = aTarget.substring(0,pos);
    String recordType = aTarget.substring(pos+1);
    
    
    // A fresh empty parameter page is passed on each call, and the source text is read through a
    // new StringReader over aSourceData.
    DelimitedParserBase.parse(mThread, namespace, recordType, new StringReader(aSourceData), new ParameterPage(), aCurrentPage);
    
  }
  

  protected void invokeParseStructured(String aTarget, ClipboardPage aCurrentPage, 
                                       String aSourceData) throws PRException
  {
    // The activity reads its input from the page's pyParseState, so the caller's state is saved,
    // replaced by one over aSourceData, and put back in the finally block even if the activity
    // throws.
    ParseState origParseState = (ParseState)aCurrentPage.getObject("pyParseState");
    ParseState parseState = new ParseStateImpl(new StringReader(aSourceData));
    aCurrentPage.putObject("pyParseState", parseState);

    try {
      ServiceHelper.runParseStructuredActivity(mThread, aCurrentPage, 
                                               new ParameterPage(), aTarget);
    } finally {
      // Restoration happens only when the page had a state before; otherwise the new state object
      // stays on the page after the call.
      if (origParseState != null) {
        aCurrentPage.putObject("pyParseState", origParseState);
      }
    }
  }
  
  
  protected void invokeParseXML(ClipboardPage aCurrentPage, String aTarget, 
                                Element aCurrentNode) throws PRException
  {
    String className = aCurrentPage.getClassName();
    String namespace = aTarget;
    String elemName = aCurrentNode.getLocalName();

    // A space at position 1 or later splits the target into namespace and element name, so "ns
    // order" looks up element "order"; without a split the rule is chosen by the node's own local
    // name.
    int pos = aTarget.indexOf(' ');
    if (pos > 0)
    {
      namespace = aTarget.substring(0, pos);
      elemName = aTarget.substring(pos + 1);
    }

    // Each nested call repeats the database lookup and creates a new parser instance, writes into
    // the caller's page, and logs no tracer events of its own.
    ClipboardPage rulePage = getRulePage(mThread, className, namespace, elemName);

    XMLParserBase parser = getParserInstance(mThread, rulePage);

    if (oLog.isDebugEnabled())
      oLog.debug("Calling parseElement on element: "+elemName);

    parser.parseElement(aCurrentNode, aCurrentPage);
  }

  public static void parse(PRThread aThread, String aXMLData,String aTarget, 
                           ClipboardPage aCurrentPage)
    throws PRException
  {
    // With a space after the first character the namespace and element name both come from the
    // target; otherwise the whole target is the namespace and the element name comes from the
    // document's root element.
    int pos = aTarget.indexOf(' ');
    if ( pos > 0 ) {
      String namespace = aTarget.substring(0,pos);
      String elemName = aTarget.substring(pos+1);
      parse(aThread,aXMLData, namespace, elemName, aCurrentPage);
    }
    else {
      parse(aThread, new StringReader(aXMLData), aTarget, aCurrentPage);
    }
  }

  public static void parse(PRThread aThread, String aXMLData, 
                           String aNamespace, String aElemName, 
                           ClipboardPage aCurrentPage) throws PRException
  {
    ClipboardPage rulePage = null;
    PRRequestorImpl prRequestor = null;
    TracerSession tracerSession = null;

    try {
      prRequestor = (PRRequestorImpl)aThread.getRequestor();
      // The tracer session is fetched first so the catch blocks below can always report the end of
      // the parse.
      tracerSession = TracerSessionRack.getSessionWithWatch(prRequestor);
 
      String className = aCurrentPage.getClassName();
      rulePage = getRulePage(aThread, className, aNamespace, aElemName);

      // The begin event is logged only after the rule lookup succeeds, so a failed lookup produces
      // an end event with a null rule page and no matching begin.
      ParseEvent.logParseXMLBegin(tracerSession,rulePage, aCurrentPage);

      XMLParserBase parser = getParserInstance(aThread, rulePage);

      /*
       *  Create a DocumentBuilder (either validating,
       *   or non-validating, depending on the Rule-Parse-XML setting)
       */

      DocumentBuilder domParser = null;
      // Whether to validate depends on the rule record and the current page, and is decided by
      // SaxHandler before any document is read.
      if (SaxHandler.decideIfValidating(aThread, rulePage, aCurrentPage))
      { // create a validating parser
        domParser = createValidatingParser(aThread, rulePage, aCurrentPage );
      }
      else
      { // create a non-validating parser
        domParser = createNonValidatingParser();
      }

      InputSource inputSource = new InputSource(new StringReader(aXMLData));
      // Every failure while parsing, malformed XML included, reaches here as a PRException from
      // parseDocument.
      Document doc = parseDocument( domParser, inputSource );

      Element root = doc.getDocumentElement();

      if (oLog.isDebugEnabled())
        oLog.debug("Calling parseElement on element: "+aElemName);

      // The root element is passed to the parser whatever its name; aElemName affects only the
      // rule lookup and the debug message.
      parser.parseElement(root, aCurrentPage);

      ParseEvent.logParseXMLEnd(tracerSession,rulePage,aCurrentPage,null);
    }
    catch(PRException pre) {
      ParseEvent.logParseXMLEnd(tracerSession,rulePage,aCurrentPage,pre);
      throw pre;
    }
    catch(RuntimeException rte) {
      ParseEvent.logParseXMLEnd(tracerSession,rulePage,aCurrentPage,rte);
      throw rte;
    }
  }
  
  /**
   * Always parses without validation, because the rule, and with it the validation setting, is
   * only known once the root element's name has been read.
   */
  public static void parse(PRThread aThread, Reader aReader, String aNamespace, ClipboardPage aCurrentPage) throws PRException
  {
    // Parse the XML from the reader.
    Document doc = parseDocument(aReader);
    
    // Get the document element.
    Element root = doc.getDocumentElement();
    
    // Use the namespace and document element to perform the parse.
    parse(aThread,root, aNamespace, aCurrentPage);
  }
  
  /**
   * The rule is chosen by the element's local name together with the page's class name and
   * aNamespace, so an element from a non-namespace-aware DOM, whose local name is null, cannot
   * match a rule by name.
   */
  public static void parse(PRThread aThread, Element aElem, String aNamespace,
                           ClipboardPage aCurrentPage) throws PRException
  {
    ClipboardPage rulePage = null;
    PRRequestorImpl prRequestor = null;
    TracerSession tracerSession = null;

    try {
      prRequestor = (PRRequestorImpl)aThread.getRequestor();
      tracerSession = TracerSessionRack.getSessionWithWatch(prRequestor);

      String className = aCurrentPage.getClassName();
      String elemName = aElem.getLocalName();
      rulePage = getRulePage(aThread, className, aNamespace, elemName);

      ParseEvent.logParseXMLBegin(tracerSession,rulePage,aCurrentPage);
      
      XMLParserBase parser = getParserInstance(aThread, rulePage);
      
      if (oLog.isDebugEnabled())
        oLog.debug("Calling parseElement on element: "+elemName);

      parser.parseElement(aElem, aCurrentPage);

      ParseEvent.logParseXMLEnd(tracerSession,rulePage,aCurrentPage,null);
    }
    catch(PRException pre) {
      ParseEvent.logParseXMLEnd(tracerSession,rulePage,aCurrentPage,pre);
      throw pre;
    }
    catch(RuntimeException rte) {
      ParseEvent.logParseXMLEnd(tracerSession,rulePage,aCurrentPage,rte);
      throw rte;
    }
  }


  public static Document parseDocument(String aXMLData) throws PRException
  {
    StringReader reader = new StringReader(aXMLData);
    return parseDocument( reader );
  }
  
  /**
   * Any Reader is accepted; each call builds a new non-validating DocumentBuilder.
   */
  public static Document parseDocument(Reader aReader) throws PRException
  {
    // Create a non-validating DOM Parser.
    DocumentBuilder domParser = createNonValidatingParser();
    InputSource inputSource = new InputSource( aReader );
    return parseDocument( domParser, inputSource );
  }
  
  /**
   * Any exception from the builder, whether a SAXException, an IOException or an unchecked one, is
   * logged and wrapped in a PRException with the original as cause.
   */
  public static Document parseDocument(DocumentBuilder aDocBuilder, 
                                        InputSource aInputSource) throws PRException
  {
    // parse the document
    try {
      return aDocBuilder.parse( aInputSource );
    } catch (Exception e) {
      String msg = "Caught exception parsing XML stream";
      oLog.error(msg, e);
      throw new PRException(msg, e);
    }
  }

  /**
   * Scans direct children only, in document order, and returns the first element whose local name
   * equals aChildName, or null if none does.
   */
  protected static Node getChildElement(Node aParentNode, String aChildName) {
    NodeList nodeList = aParentNode.getChildNodes();
    int nodeCount = nodeList.getLength();
    for (int idx = 0; idx < nodeCount; ++idx) {
      Node childNode = nodeList.item(idx);
      short nodeType = childNode.getNodeType();
      String nodeName = childNode.getLocalName();
      // The node-type test runs first, so text and comment children, whose local name is null,
      // never reach the equals call.
      if ((nodeType == Node.ELEMENT_NODE) && nodeName.equals(aChildName)) {
        return childNode;
      }
    }
    return null;
  }
  
  /**
   * Returns every matching direct child element in document order; the list is empty, never null,
   * when nothing matches.
   */
  protected static List getChildElements(Node aParentNode, String aChildName) {
    ArrayList childList = new ArrayList();
    NodeList nodeList = aParentNode.getChildNodes();
    int nodeCount = nodeList.getLength();
    for (int idx = 0; idx < nodeCount; ++idx) {
      Node childNode = nodeList.item(idx);
      short nodeType = childNode.getNodeType();
      String nodeName = childNode.getLocalName();
      if ((nodeType == Node.ELEMENT_NODE) && nodeName.equals(aChildName)) {
        childList.add(childNode);
      }
    }
    return childList;
  }
  
  /**
   * Returns the first direct child that is an element, skipping whitespace text and comments, or
   * null if there is none.
   */
  protected static Node getFirstElement(Node aParentNode) {
    NodeList nodeList = aParentNode.getChildNodes();
    int nodeCount = nodeList.getLength();
    for (int idx = 0; idx < nodeCount; ++idx) {
      Node childNode = nodeList.item(idx);
      short nodeType = childNode.getNodeType();
      if (nodeType == Node.ELEMENT_NODE) {
        return childNode;
      }
    }
    return null;
  }
  
  /**
   * Collects all direct child elements in document order, whatever their names; descendants
   * further down are not included.
   */
  protected static List getAllElements(Node aParentNode) {
    ArrayList childList = new ArrayList();
    NodeList nodeList = aParentNode.getChildNodes();
    int nodeCount = nodeList.getLength();
    for (int idx = 0; idx < nodeCount; ++idx) {
      Node childNode = nodeList.item(idx);
      short nodeType = childNode.getNodeType();
      if (nodeType == Node.ELEMENT_NODE) {
        childList.add(childNode);
      }
    }
    return childList;
  }

  /**
   * Returns an empty list for nodes that have no attribute map, such as text nodes.
   */
  protected static List getAllAttributes(Node aParentNode) {
    ArrayList childList = new ArrayList();
    // attributes are not child nodes in the DOM; read them from the attribute map
    NamedNodeMap attrMap = aParentNode.getAttributes();
    if (attrMap == null) {
      return childList;
    }
    int nodeCount = attrMap.getLength();
    for (int idx = 0; idx < nodeCount; ++idx) {
      Node childNode = attrMap.item(idx);
      short nodeType = childNode.getNodeType();
      if (nodeType == Node.ATTRIBUTE_NODE) {
        childList.add(childNode);
      }
    }
    return childList;
  }

  /**
   * For an element, concatenates the node values of its direct children, so <a>x<b>y</b>z</a>
   * gives "xz", since a nested element's own node value is null.
   */
  protected static String getNodeValue(Node aNode) {
    short nodeType = aNode.getNodeType();
    if (nodeType == Node.ELEMENT_NODE) {
      // value is set of text children
      StringBuffer valueBuf = new StringBuffer();
      NodeList nodeList = aNode.getChildNodes();
      int nodeCount = nodeList.getLength();
      for (int idx = 0; idx < nodeCount; ++idx) {
        Node textNode = nodeList.item(idx);
        String nodeValue = textNode.getNodeValue();
        if (nodeValue != null ) {
          valueBuf.append(nodeValue);
        }
      }
      return valueBuf.toString();
    }
    else if (nodeType == Node.ATTRIBUTE_NODE) {
      // return attribute value
      return aNode.getNodeValue();
    }
    else {
      // Callers receive null for node types other than elements and attributes.
      return null; // unsupported node type
    }
  }
  
  /**
   * Only property types 'D' and 'M' get date conversion; every other type stores the string as
   * given.
   */
  protected static void setPropertyValue(ClipboardProperty aRef, String aValue) 
    throws PRException
  {
    switch (aRef.getType()) {
      // The patterns are tested from longest to shortest: "YYYY-MM-DDThh:mm:ss" (length at least
      // 19, '-' at 4 and 7, 'T' at 10, ':' at 13 and 16) is a dateTime, exactly ten characters
      // with '-' at 4 and 7 is a date, and ':' at 2 and 5 in at least eight characters is a time.
      case 'D':
      case 'M':
        // Format of timestamp string is literal 'yyyy-mm-ddThh:mm:ss'.

        // Check if we have xsd datetime representation
        if(
          aValue.length() >= 19 && 
          aValue.charAt(4) == '-' &&
          aValue.charAt(7) == '-' &&
          aValue.charAt(10) == 'T' &&
          aValue.charAt(13) == ':' &&
          aValue.charAt(16) == ':'
        ) {
          Date dateVal = PRDateFormat.parseXSDDateTime(aValue);
          // A value that matches a pattern's shape but that the formatter cannot parse raises an
          // error instead of being stored as text.
          if(dateVal == null) {
          	throw new PRException("Received invalid XSD dateTime value: "+aValue);
          }
          aRef.setValue(dateVal);
        } 
        else if(
          aValue.length() == 10 && 
          aValue.charAt(4) == '-' &&
          aValue.charAt(7) == '-' 
        ) {
          Date dateVal = PRDateFormat.parseXSDDate(aValue);
          if(dateVal == null) {
          	throw new PRException("Received invalid XSD date value: "+aValue);
          }
          aRef.setValue(dateVal);
        } 
        else if(
          aValue.length() >= 8 && 
          aValue.charAt(2) == ':' &&
          aValue.charAt(5) == ':'
        ) {
          Date dateVal = PRDateFormat.parseXSDTime(aValue);
          if(dateVal == null) {
          	throw new PRException("Received invalid XSD time value: "+aValue);
          }
          aRef.setValue(dateVal);
        } 
        else { 
    	  // A value matching none of the shapes, an empty string included, is stored unconverted
    	  // as a string.
    	  aRef.setValue( aValue );
        }
        break;
      default:
    	aRef.setValue( aValue );
    }
  } 
  
  /**
   * Builds a key page carrying the class name, namespace and element name and opens the matching
   * Rule-Parse-XML instance from the database, failing with a PRException if it is missing or the
   * open fails.
   */
  private static ClipboardPage getRulePage(PRThread aThread, String aClassName, 
                                           String aNamespace, String aElemName) 
    throws PRException
  {
    Database db = aThread.getDatabase();
    ClipboardPage rulePage = aThread.createPage("Rule-Parse-XML",null);
    rulePage.putString("pyClassName", aClassName);
    // Strip a leading dot from the namespace
    if (aNamespace.startsWith("."))
    {
      // Only one leading dot is removed, so ".orders" becomes "orders" and "..orders" becomes
      // ".orders".
      aNamespace = aNamespace.substring(1);
    }
    
    rulePage.putString("pyNamespace", aNamespace);
    rulePage.putString("pyElementName", aElemName);

    if (oLog.isDebugEnabled())
      oLog.debug("Looking up Rule-Parse-Xml instance ["+aClassName+"]["+
               aNamespace+"]["+aElemName+"]");

    try {
      rulePage = db.open(rulePage, false);
    } catch (DatabaseException e) {
      String msg = "Caught exception opening Rule-Parse-XML record: " +
        aClassName + '.' + aNamespace + '.' + aElemName;
      oLog.error(msg, e);
      throw new PRException(msg, e);
    }

    if (rulePage == null)
    {
      String msg = "Failed to open Rule-Parse-XML record: " + 
        aClassName + '.' + aNamespace + '.' + aElemName;
      oLog.error(msg);
      throw new PRException(msg);
    }
    return rulePage;
  }
  /**
   * Looks the generated class up by name first, and compiles and loads it from the rule's
   * pyJavaStream only when that lookup returns null; each call then returns a new instance.
   */
  private static XMLParserBase getParserInstance(PRThread aThread, ClipboardPage rulePage) 
                                                                       throws PRException
  {
    String javaClassName = rulePage.getString("pyJavaClassName");
    String javaStream = rulePage.getString("pyJavaStream");

    Class javaClass = ServiceHelper.getDynamicClassSoft(javaClassName);
    if (javaClass == null)
    {
      // Compile the generated source into a class
      StringBuffer logBuf = new StringBuffer();
      // Compiler messages collected in logBuf are put into the exception text so a failed compile
      // can be diagnosed from the error alone.
      if (!PRServiceUtils.compileXMLParseRule(javaClassName, javaStream, logBuf))
      {
        String msg = "Couldn't compile XML parser class " + javaClassName + ": " + 
          logBuf;
        oLog.error(msg);
        throw new PRException(msg);
      }

      javaClass = ServiceHelper.getDynamicClass(javaClassName, true);
      if (javaClass == null)
      {
        String msg = "Couldn't load XML parser class " + javaClassName;
        oLog.error(msg);
        throw new PRException(msg);
      }
    }

    // Run the parser class constructor
    try {
      // Any reflection failure, including a missing public PRThread constructor or a class that is
      // not an XMLParserBase subclass, is wrapped in a PRException.
      Constructor ctor = javaClass.getConstructor(new Class[] { PRThread.class });
      return (XMLParserBase)ctor.newInstance(new Object[] { aThread });
    } catch (Exception e) {
      String msg = "Caught exception creating instance of XML parser class: " +
        javaClassName;
      oLog.error(msg, e);
      throw new PRException(msg, e);
    }
  }

  private static DocumentBuilder createValidatingParser(PRThread aThread, 
                                                        ClipboardPage aRulePage, 
                                                        ClipboardPage aCurrentPage)
                                                           throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug( "Creating instance of validating parser" );
    
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness gives elements the local names that the lookup helpers and the rule key
    // depend on.
    dbf.setNamespaceAware(true);
    dbf.setValidating(true);

    int docType = aRulePage.getInteger("pyValidateMode");
    
    if (docType == DOCTYPE_XSD)
    { // if we are working with an XSD, enable 
      // validation with external XML Schema

      // Sets the name of the XML schema language 
      dbf.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA );

      String schemaLocation = aRulePage.getString("pySchemaLocation");
	  if (oLog.isDebugEnabled())
	    oLog.debug("Schema Location: " + schemaLocation);

	  // When pySchemaLocation is empty no schema source is set, and the parser is left to locate
	  // the schema itself.
	  if (schemaLocation.length() > 0)
	  {
        // Sets the location of external schema documents 
        dbf.setAttribute(JAXP_SCHEMA_SOURCE, schemaLocation);
      }
    }
    else if (docType == DOCTYPE_DTD)
    { // if we are working with a DTD, enable expansion of
      // entity references
      dbf.setExpandEntityReferences(true);
    }

    DocumentBuilder db = null;
    
    try {
      // Do not resolve external general or parameter entities
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setXIncludeAware(false);
      db = dbf.newDocumentBuilder();
    } catch (Exception e) {
      String msg = "Couldn't create document builder instance";
      oLog.error(msg, e);
      throw new PRException(msg, e);
    }

    // Set an error handler to the document builder that delegates the
    // processing to a handler class
    int actionType = aRulePage.getProperty("pyValidateError").toInteger();
    db.setErrorHandler(new SaxHandler(aCurrentPage, actionType));
    return db;
  }

  /**
   * Used by every path that does not validate; a new factory and builder are created on each call.
   */
  private static DocumentBuilder createNonValidatingParser() throws PRException
  {
    if (oLog.isDebugEnabled())
      oLog.debug( "Creating instance of non-validating parser" );

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    dbf.setValidating(false);

    try {
      // Do not resolve external entities or load external DTDs
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // This feature name is one that Apache Xerces defines; a factory that rejects it makes
      // setFeature throw, and the error surfaces as a PRException.
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return dbf.newDocumentBuilder();
    } catch (Exception e) {
      String msg = "Couldn't create document builder instance";
      oLog.error(msg, e);
      throw new PRException(msg, e);
    }
  }
}
