/*
 * Parses XML into clipboard pages through rule-specific subclasses. A static parse method opens
 * the Rule-Parse-XML record for the page's class, namespace and element name. It loads or compiles
 * the Java subclass that record names, then runs a JAXP SAX parser whose SaxHandler collects nodes
 * into a map keyed by element path. It then calls the subclass's parseElement on the root node.
 * Subclasses use the protected helpers to walk that path map, read names, values and attributes,
 * set typed properties, and pass element content to utility functions, delimited or structured
 * parsers, or nested XML rules. Every child lookup reads the path map, so a parse method must
 * install it before parseElement runs.
 */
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

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

public abstract class SAXParserBase {

    public static final String COPYRIGHT = "Copyright (c) 2005  Example Systems Inc.";
    public static final String VERSION =
    ModuleVersion.register("$Id: SAXParserBase.java,v 1.10 2006/04/26 21:11:00 jdoe Exp $");

    /**
     * The logger is keyed by this class, which is resolved through loadClass and kept in
     * cachedSAXParserBaseClass on first use.
     */
    private static final LogHelper oLog =
    new LogHelper( SAXParserBase.cachedSAXParserBaseClass == null ? (SAXParserBase.cachedSAXParserBaseClass = loadClass("com.lanritec.belvarex.parserule.SAXParserBase") ) : SAXParserBase.cachedSAXParserBaseClass );
    private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    private static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
    /**
     * Compared against the rule page's integer pyValidateMode in createValidatingParser to choose
     * schema or DTD validation settings.
     */
    private static final int DOCTYPE_XSD = 1;
    private static final int DOCTYPE_DTD = 2;

    /**
     * The constructor casts the given PRThread to this implementation type, so any other PRThread
     * implementation fails with a ClassCastException.
     */
    protected PRThreadImpl mThread = null;
    protected UtilityFunctionWrapper mUFW = null;
    /**
     * Maps an element path string to the XMLNodeList of nodes found at that path; the static parse
     * methods replace this with the SaxHandler's tagKeys after the document is parsed, and until
     * then every lookup on it finds nothing.
     */
    private Map mPathKeys = new HashMap();

    /**
     * SAXParserBase is the base class for all parser rule implementation
     * classes. It provides the outer parsing framework and helper functions
     * for the inner element parsing methods.
     *
     */

    protected SAXParserBase(PRThread pThread) {
        // The same thread is handed to the utility function wrapper so the functions it invokes
        // run in this parse's context.
        mThread = (PRThreadImpl) pThread;
        mUFW = new UtilityFunctionWrapper(mThread);
    }
    
    /**
     * The required parseElement method is called for each XML element
     * encountered in parsing
     *
     * @param aCurrentNode The current XML node
     * @param aCurrentPage The clipboard page where the parsed data is stored
     */

    public abstract void parseElement(XMLNode aCurrentNode,
                                      ClipboardPage aCurrentPage)
                               throws PRException;
    /**
     * Calls a Rule-Utility-Function instance, given as
     * [library.]function, and returns its result.
     *
     * @param aTarget The Rule-Utility-Function instance to call
     * @param aCurrentNode Contains the value of the XML being parsed
     */

    protected String invokeTargetMethod(String aTarget,
                                        XMLNode aCurrentNode)
                                 throws PRException {
        String name;
        String lib = "default";
        // Only the first dot splits the target: "lib.fn" calls fn in library "lib", "a.b.c" calls
        // "b.c" in library "a", and a target without a dot stays in library "default".
        int pos = aTarget.indexOf('.');

        // A leading dot gives pos 0, so ".fn" is not split and the whole string, dot included, is
        // used as the function name in the default library.
        if (pos > 0) {
            lib = aTarget.substring(0, pos);
            name = aTarget.substring(pos + 1);
        } else {
            name = aTarget;
        }

        // The utility function's result is cast to String, so a function that returns any other
        // type raises a ClassCastException here.
        return (String) mUFW.invokeUtilityFunction(lib, name, aCurrentNode);
    }

    /**
     * Calls a Rule-Utility-Function instance to map data from the parsed XML
     * into the clipboard
     *
     * @param aName The Rule-Utility-Function instance used for parsing
     * @param aCurrentNode Contains the value of the XML being parsed
     * @param aCurrentPage Clipboard page for storing output
     * @param aPath Clipboard property path for storing output
     */

    protected void invokeUtilityMethod(String aName,
                                       XMLNode aCurrentNode,
                                       ClipboardPage aCurrentPage,
                                       String aPath)
                                throws PRException {
        // The inbound variant writes its output to the page at aPath itself, which is why nothing
        // is returned.
        mUFW.invokeUtilityFunctionInbound(aName, aCurrentPage, aPath, aCurrentNode);
    }

    /**
     * Invokes the specified delimited parser rule instance on the
     * element data and puts the result on the clipboard.
     *
     * @param aTarget The Rule-Parse-Delimited instance used for parsing
     * @param aCurrentPage The clipboard where the result is placed
     * @param aSourceData The string data to be parsed
     */

    protected void invokeParseDelimited(String aTarget,
                                        ClipboardPage aCurrentPage,
                                        String aSourceData)
                                 throws PRException {
        // The target must hold a dot; the text before the first dot is the namespace and
        // everything after it is the record type, so "ns.Rec.X" gives record type "Rec.X".
        int pos = aTarget.indexOf('.');
        if (pos == -1) {
            throw new PRRuntimeException("Expected <namespace>.<record type> to complete Rule-Parse-Delimited key");
        }
        // A target such as ".Rec" passes the check and yields an empty namespace.
        String pzNamespace = aTarget.substring(0, pos);
        String pzRecordType = aTarget.substring(pos + 1);

        /*
         * Call the delimited parser helper directly and pass in the
         * element data as a string.
         */

        DelimitedParserBase.parse(mThread, pzNamespace, pzRecordType, new StringReader(aSourceData),
                                  new ParameterPage(), aCurrentPage);
    }

    /**
     * Invokes the specified parse-structured activity and puts the result on the clipboard.
     *
     * @param aTarget The Parse-Structured activity to be called
     * @param aCurrentPage The clipboard where the result is placed
     * @param aSourceData The string data to be parsed
     */
    protected void invokeParseStructured(String aTarget,
                                         ClipboardPage aCurrentPage,
                                         String aSourceData)
                                  throws PRException {

        /*
         * Temporarily replace the page's parse state with one reading the
         * element data and call the parse-structured activity directly.
         */

        ParseState origParseState = (ParseState) aCurrentPage.getObject("pyParseState");
        // The structured activity reads its input from the page's pyParseState, so a fresh state
        // over the element text is swapped in before the call.
        ParseStateImpl parseState = new ParseStateImpl(new StringReader(aSourceData));
        aCurrentPage.putObject("pyParseState", parseState);
        try {
          ServiceHelper.runParseStructuredActivity(mThread, aCurrentPage, new ParameterPage(), aTarget);
        } finally {
          // The earlier state is put back even when the activity throws; when the page had no
          // state before, the new one is left on the page.
          if (origParseState != null) {
            aCurrentPage.putObject("pyParseState", origParseState);
          }
        }
    }

    /**
     * Parses one sub element with another Rule-Parse-XML rule for the same page class, using the
     * current node as that rule's starting element.
     */
    protected void invokeParseXML(ClipboardPage aCurrentPage,
                                  String aTarget,
                                  XMLNode aCurrentNode)
                           throws PRException {

        /*
         * Parse a sub element: obtain the rule record for it and call
         * the appropriate parseElement method directly.
         */

        String pzClass = aCurrentPage.getClassName();
        String pzNamespace = aTarget;
        String pzElemName = aCurrentNode.getNodeName();
        // A target of "ns elem" looks up element "elem" in namespace "ns"; a target without a
        // space (or starting with one) is taken whole as the namespace, and the node's own name
        // becomes the element name.
        int pos = aTarget.indexOf(' ');
        if ( pos > 0 ) {
            pzNamespace = aTarget.substring(0, pos);
            pzElemName = aTarget.substring(pos + 1);
        }

        /*
         * Open the Rule-Parse-XML record and get its parser instance.
         */

        ClipboardPage rulePage = getRulePage(mThread, pzClass, pzNamespace, pzElemName);
        // getParserInstance builds a new parser object for each call, so the nested parser starts
        // with an empty path map of its own.
        SAXParserBase parser = getParserInstance(mThread, rulePage);

        /*
         * Now invoke the parseElement function to handle the parsing, based
         * on the definitions of the rule instance.
         */
        if (oLog.isDebugEnabled()) {
            oLog.debug("Calling parseElement on element: " + pzElemName);
        }

        // parseElement runs on the same page, so the nested rule writes its results beside those
        // of the calling rule.
        parser.parseElement(aCurrentNode,
                            aCurrentPage);
    }

    /**
     * Starting method for SAX parser, after inner-handler gets set up
     *
     * @param aThread PRThread object supplied by caller to get database
     * @param aXMLData The string containing the XML to be parsed
     * @param aTarget The namespace, optionally followed by a space and the element name
     * @param aCurrentPage The page to hold results
     *
     * 1) Open the corresponding Rule-Parse-XML record
     * 2) Get/instantiate the corresponding parser object
     * 3) Instantiate an appropriate SAX parser
     * 4) Parse the XML into the path map
     * 5) Obtain the name of the root node
     * 6) Call parser.parseElement with the root node and current page
     */

    public static void parse(PRThread pThread,
                             String aXMLData,
                             String aTarget,
                             ClipboardPage aCurrentPage)
                      throws PRException {

        // A space after the first character splits the target: "ns root" takes the named-element
        // path, which can validate, while "ns" alone takes the reader path, which learns the
        // element name from the document.
        int pos = aTarget.indexOf(' ');
        if ( pos > 0 ) {
            String pzNamespace = aTarget.substring(0, pos);
            String pzElemName = aTarget.substring(pos + 1);
            parse(pThread, aXMLData, pzNamespace, pzElemName, aCurrentPage);
        } else {
            parse(pThread, new StringReader(aXMLData), aTarget, aCurrentPage);
        }
    }

    public static void parse(PRThread pThread,
                             String aXMLData,
                             String aNamespace,
                             String aElemName,
                             ClipboardPage aCurrentPage)
                      throws PRException {

        // The rule key uses the page's class name, so the same namespace and element can map to
        // different rules on pages of different classes.
        String pzClass = aCurrentPage.getClassName();

        // The rule and its parser are resolved before any XML is read, because the rule page
        // decides whether and how to validate.
        ClipboardPage rulePage = getRulePage(pThread, pzClass, aNamespace, aElemName);
        SAXParserBase parser = getParserInstance(pThread, rulePage);

        /*
         * Establish the validation settings and instantiate the
         * appropriate parser, validating or not as indicated by the
         * decideIfValidating method
         */

        SAXParser saxParser = null;
        // The action type defaults to 1 and is taken from the rule's pyValidateError only when
        // validating; SaxHandler receives it in its constructor.
        int actionType = 1;
        if (SaxHandler.decideIfValidating(pThread, rulePage, aCurrentPage)) {
            saxParser = createValidatingParser(pThread, rulePage, aCurrentPage);
            actionType = rulePage.getProperty("pyValidateError").toInteger();
        } else {
            saxParser = createNonValidatingParser();
        }

        /*
         * Wrap the XML data in an input source and set up the SAX handler.
         */

        InputSource inputSource = new InputSource(new StringReader(aXMLData));
        // The handler fills its tagKeys path map and records the root element's name while the
        // document is parsed.
        SaxHandler saxHandler = new SaxHandler(aCurrentPage, actionType);

        // A parse failure is logged and rethrown as PRException by parseDocument, so parseElement
        // is never reached for malformed input.
        parseDocument(saxParser, inputSource, saxHandler);

        /*
         * Determine the root element name and feed the parsed path map,
         * the current page and the root XML node to the parser.
         */
        String elemName = saxHandler.getRootString();

        // The handler's path map is installed before parseElement, whose child lookups all read
        // mPathKeys.
        parser.mPathKeys = saxHandler.tagKeys;
        // The root element's name is used as its path key in the map.
        XMLNode node = parser.getXMLNode(elemName);
        parser.parseElement(node, aCurrentPage);
    }

    public static void parse(PRThread pThread,
                               StringReader aReader,
                               String aNamespace,
                         ClipboardPage aCurrentPage)
                  throws PRException {

        /*
         * The element name is only known after parsing, so this path
         * always uses the non-validating parser.
         */

        String pzClass = aCurrentPage.getClassName();

        SAXParser saxParser = createNonValidatingParser();

        /*
         * Wrap the reader in an input source and set up the SAX handler.
         */

        InputSource inputSource = new InputSource(aReader);
        // Action type 1 is passed, the same default the named-element path uses when it does not
        // validate.
        SaxHandler saxHandler = new SaxHandler(aCurrentPage, 1);

        parseDocument(saxParser, inputSource, saxHandler);
        /*
         * Determine the root element name, open the matching rule and
         * feed the parsed path map, the current page and the root XML
         * node to its parser.
         */
        String elemName = saxHandler.getRootString();

        // An unmatched root element name makes getRulePage throw, after the whole document has
        // already been parsed.
        ClipboardPage rulePage = getRulePage(pThread, pzClass, aNamespace, elemName);
        SAXParserBase parser = getParserInstance(pThread, rulePage);
        parser.mPathKeys = saxHandler.tagKeys;
        XMLNode node = parser.getXMLNode(elemName);
        parser.parseElement(node, aCurrentPage);

    }

    /**
     * Parse the specified XML document.
     *
     * @param aSAXParser The parser to use.
     * @param aInputSource The XML document.
     * @param aSaxHandler The SAX handler for the process.
     */
    public static void parseDocument(SAXParser aSAXParser, InputSource aInputSource, SaxHandler aSaxHandler)
            throws PRException {
        // Every exception from the JAXP parser, including the SAX parse and I/O exceptions and
        // anything the handler throws, is wrapped in one PRException carrying the original as its
        // cause.
        try {
            aSAXParser.parse(aInputSource, aSaxHandler);
        } catch (Exception exc) {
            String msg = "Caught exception parsing XML stream";
            oLog.error(msg, exc);
            throw new PRException(msg, exc);
        }
    }

    /**
     * Retrieve the next direct child of a node with the specified name
     *
     *@param aParentNode The parent node of the children to be searched
     *@param aChildName The name of the child to be returned
     */
    protected XMLNode getChildElement(XMLNode aParentNode, String aChildName) {

        String childPath;
        XMLNodeList nodeList;

        // A null parent, a null name or an empty name returns null before the path map is
        // consulted.
        if(aParentNode == null ||
           aChildName == null ||
           aChildName.length() <= 0)
        {
            return null;
        }

        /*
         * Now that we have the parent path and the desired node name, compare
         * it to the tag key hash map
         */

        childPath = aParentNode.getPath()+"/"+aChildName;
        nodeList = (XMLNodeList)mPathKeys.get(childPath);
        if ( nodeList != null) {
          // Which of several same-named children is returned depends on XMLNodeList.getNextNode.
          return nodeList.getNextNode();
        } else {
          return null;
        }
    }

    /**
     * Retrieve all direct children of a node with the specified name
     *
     *@param aParentNode The parent node of the children to be searched
     *@param aChildName The name of the child to be returned
     */

    protected List getChildElements(XMLNode aParentNode, String aChildName) {
        // Returns an empty list when no node has the path; unlike getChildElement, a null parent
        // or name is not checked first.
        List childList = new ArrayList();

        String key = aParentNode.getPath()+"/"+aChildName;
        XMLNodeList nodeList = (XMLNodeList)mPathKeys.get(key);
        // Nodes are added by index, so the list follows the order they hold in the XMLNodeList.
        for(int i = 0; nodeList != null && i < nodeList.getSize(); i++) {
            childList.add(nodeList.getNode(i));
        }
        return childList;
    }

    /**
     * Find the first child of the given node.
     *
     */

    protected XMLNode getFirstElement(XMLNode aParentNode) {

        // The first key whose path is a direct child in the map's iteration order is used, and
        // only a node from that one path's list is returned.
        String childPath = getFirstChildKey(aParentNode.getPath());
        XMLNodeList nodeList = (XMLNodeList)mPathKeys.get(childPath);

        // A parent with no children yields a null key, and a lookup for null finds no list, so
        // null is returned.
        if (nodeList != null) {
          return nodeList.getFirstNode();
        } else {
          return null;
        }
    }

    /**
     * getAllElements returns a list of all child nodes
     *
     */

    protected List getAllElements(XMLNode aParentNode) {

        List childList = new ArrayList();
        // Gathers every key one level below the parent, then appends all nodes from each key's
        // list in turn.
        Object[] keys = getAllChildKeys(aParentNode.getPath());

        for(int i = 0; i < keys.length; i++) {
            XMLNodeList nodeList = (XMLNodeList)mPathKeys.get(keys[i]);
            // Nodes are grouped by path and ordered by the map's key iteration, not interleaved as
            // they appear in the document.
            for(int j = 0; (nodeList != null && j < nodeList.getSize()); j++) {
                childList.add(nodeList.getNode(j));
            }
        }

        return childList;
    }

    /**
     * Obtain all of the attribute value of the particular element
     *
     */
     protected static List getAllAttributes(XMLNode aNode) {

        // Collects attribute values only, in SAX attribute index order, without their names.
        List childList = new ArrayList();
        Attributes attr = aNode.getAttributes();

        for(int i = 0; i < attr.getLength(); i++) {
            childList.add(attr.getValue(i));
        }
        return childList;
    }

    /**
     * Obtain the value of the particular attribute of the given
     * element
     *
     */

    protected static String getAttributeValue(XMLNode aNode,
                                              String aAttributeName) {
        // A null node gives null; the attribute lookup itself is done by XMLNode.
        return (aNode != null ? aNode.getAttributeValue(aAttributeName): null);
    }


    /**
     * Obtain the value of the particular element's name
     * element
     *
     */

    protected static String getNodeName(XMLNode aNode) {
        return (aNode != null ? aNode.getNodeName(): null);
    }

    /**
     * Obtain the value of the particular element's value
     *
     */

    protected static String getNodeValue(XMLNode aNode) {
        return (aNode != null ? aNode.getNodeValue(): null);
    }

    /**
     * Map the node path to its represenation in the nodeList
     *
     */

    protected XMLNode getXMLNode(String aPath) {
        XMLNodeList nodeList = (XMLNodeList)mPathKeys.get(aPath);
        // A path with no entry in the map gives null.
        return (nodeList != null ? nodeList.getNextNode(): null);
    }


    /**
     * getFirstChildKey compares all of the elements in the hash map
     * to the parent to obtain the first child node
     *
     */

    protected String getFirstChildKey(String aParentPath) {

        // Scans every key in the map for each call, so the cost grows with the number of distinct
        // paths in the document.
        Iterator list = mPathKeys.keySet().iterator();

        while (list.hasNext()) {
          String key = (String)list.next();
          if (isDirectChild(aParentPath, key)) {
            return key;
          }
        }
        return null;
    }

    /**
     * getAllChildKeys compares all of the elements in the hash map
     * to the parent to obtain a list of all child node
     *
     */

    protected Object[] getAllChildKeys(String aParentPath) {

        // Same scan as getFirstChildKey, but every matching key is kept.
        List childKeys = new ArrayList();
        Set keys = mPathKeys.keySet();
        for (Iterator list = keys.iterator(); list.hasNext(); ) {
          String key = (String)list.next();
          if (isDirectChild(aParentPath, key)) {
            childKeys.add(key);
          }
        }
        return childKeys.toArray();
    }

    /**
     * Determine if the current path represents a direct child
     * key
     *
     */

     protected static boolean isDirectChild(String aParentPath,
                                            String aChildPath) {

         // Null on either side counts as not a child.
         if(aParentPath == null || aChildPath == null) {
             return false;
         }

        // The child must be longer than the parent, start with it, have "/" right after it, and
        // hold no further "/": with parent "root/item", "root/item/code" matches, while
        // "root/item/code/x" (two levels down) and "root/itemx" (no slash at the join) do not.
        if ((aParentPath.length() < aChildPath.length()) &&
             aChildPath.startsWith(aParentPath) &&
             aChildPath.charAt(aParentPath.length()) == '/' &&
            (aChildPath.substring(aParentPath.length()+1).indexOf("/") == -1)) {
            return true;
          }
        return false;
      }

    /**
     * Set the value of a property, depending on the data type received
     *
     */

    protected static void setPropertyValue(ClipboardProperty aRef, String aValue) throws PRException {

        // Only property types 'D' and 'M' get date handling; every other type stores the string
        // unchanged.
        switch (aRef.getType()) {

            case 'D': // Set Date-time as appropriate
            case 'M':

                // A value of at least 19 characters with '-' at index 4 and 7, 'T' at 10 and ':'
                // at 13 and 16 is read as an XSD dateTime; the checks run in this order, so a
                // dateTime never falls through to the date test.
                if(aValue.length() >= 19 &&
                    aValue.charAt(4) == '-' &&
                    aValue.charAt(7) == '-' &&
                    aValue.charAt(10) == 'T' &&
                    aValue.charAt(13) == ':' &&
                    aValue.charAt(16) == ':') {

                    Date dateVal = PRDateFormat.parseXSDDateTime(aValue);
                    if(dateVal == null) {
                        // A value shaped like a dateTime that PRDateFormat cannot parse raises an
                        // error rather than being stored as text.
                        throw new PRException("Received invalid XSD dateTime value: "+aValue);
                    } else {
                        aRef.setValue(dateVal);
                    }
                    break;
                } else if(aValue.length() == 10 &&
                          aValue.charAt(4) == '-' &&
                          aValue.charAt(7) == '-') {

                    Date dateVal = PRDateFormat.parseXSDDate(aValue);
                    if(dateVal == null) {
                        throw new PRException("Received invalid XSD date value: "+aValue);
                    } else {
                        aRef.setValue(dateVal);
                    }
                    break;
                } else if(aValue.length() >= 8 &&
                          aValue.charAt(2) == ':' &&
                          aValue.charAt(5) == ':') {

                    Date dateVal = PRDateFormat.parseXSDTime(aValue);
                    if(dateVal == null) {
                        throw new PRException("Received invalid XSD time value: "+aValue);
                    } else {
                        aRef.setValue(dateVal);
                    }
                    break;
                } else {
                    // A value matching none of the shapes is stored as the raw string even on a
                    // date or time property.
                    aRef.setValue(aValue);
                }
                break;

            default:  // Default handling
                aRef.setValue(aValue);
                break;
        }
    }

    /**
     * getRulePage opens the Rule-Parse-XML record for the given class,
     * namespace and element name and returns the ClipboardPage
     * representing the record's content
     *
     */

     private static ClipboardPage getRulePage(PRThread aThread,
                                              String aClassName,
                                              String aNamespace,
                                              String aElemName)
                                       throws PRException {


          // Builds a key page holding class, namespace and element name, and lets the database
          // open the stored rule that matches it.
          Database db = aThread.getDatabase();
          ClipboardPage rulePage = aThread.createPage("Rule-Parse-XML", null);
          rulePage.putString("pyClassName", aClassName);
          rulePage.putString("pyNamespace", aNamespace);
          rulePage.putString("pyElementName", aElemName);

          if (oLog.isDebugEnabled()) {
              oLog.debug("Looking up Rule-Parse-Xml instance [" +
                         aClassName + "][" +
                         aNamespace + "][" +
                         aElemName + "]");
          }

          try {
              // The open call returns the page to use in place of the key page, and that return
              // value is what the null check below tests.
              rulePage = db.open(rulePage, false);
          } catch (DatabaseException e) {
              String msg = "Caught exception opening Rule-Parse-XML record: " +
                           aClassName + '.' +
                           aNamespace + '.' +
                           aElemName;
              oLog.error(msg, e);
              throw new PRException(msg, e);
          }

          // A lookup that finds no record returns null rather than throwing, and is turned into a
          // PRException with the full key in the message.
          if (rulePage == null) {
              String msg = "Failed to open Rule-Parse-XML record: " +
                            aClassName + '.' +
                            aNamespace + '.' +
                            aElemName;
              oLog.error(msg);
              throw new PRException(msg);
          }

          return rulePage;
     }

    private static SAXParserBase getParserInstance(PRThread aThread, ClipboardPage rulePage) throws PRException {

        // pyJavaClassName names the subclass to load; pyJavaStream is used only when that class
        // cannot be found and has to be compiled.
        String javaClassName = rulePage.getString("pyJavaClassName");
        String javaStream = rulePage.getString("pyJavaStream");

        // The soft lookup returns null for an unknown class, which triggers compiling from the
        // rule's stored source and then a second, non-soft load.
        Class javaClass = ServiceHelper.getDynamicClassSoft(javaClassName);
        if (javaClass == null) {
            StringBuffer logBuf = new StringBuffer();
            // Compilation messages are collected in logBuf and appended to the error when
            // compiling fails.
            if (!PRServiceUtils.compileXMLParseRule(javaClassName, javaStream, logBuf)) {
                String msg = "Couldn't compile XML parser class " + javaClassName + ": " + logBuf;
                oLog.error(msg);
                throw new PRException(msg);
            }
            javaClass = ServiceHelper.getDynamicClass(javaClassName, true);
            if (javaClass == null) {
                String msg = "Couldn't load XML parser class " + javaClassName;
                oLog.error(msg);
                throw new PRException(msg);
            }
        }

        try {
            // The subclass must declare a public constructor taking a single PRThread; any failure
            // to find or call it is reported as a PRException.
            Constructor ctor = javaClass.getConstructor(cachedPRThreadClass == null ? (cachedPRThreadClass = loadClass("com.lanritec.belvarex.pub.context.PRThread") ) : cachedPRThreadClass );
            // A new parser object is built on every call, so no path map state carries over
            // between parses.
            return (SAXParserBase) ctor.newInstance( aThread);
        } catch (Exception e) {
            String msg = "Caught exception creating instance of XML parser class: " + javaClassName;
            oLog.error(msg, e);
            throw new PRException(msg, e);
        }
    }

    private static SAXParser createValidatingParser(PRThread aThread,
                                                    ClipboardPage aRulePage,
                                                    ClipboardPage aCurrentPage)
                                             throws PRException {

        if (oLog.isDebugEnabled()) {
            oLog.debug("Creating instance of validating parser");
        }

        // Namespace awareness and DTD validation are turned on here; XSD validation additionally
        // needs the schema properties set below.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        spf.setValidating(true);
        SAXParser sp = null;

        // pyValidateMode decides which external resources stay enabled and whether schema
        // properties are applied.
        int docType = aRulePage.getInteger("pyValidateMode");

        try {
            // Do not resolve external entities; the external DTD is only read for DTD validation
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // In DTD mode external parameter entities and external DTD loading stay enabled so the
            // document's DTD can be read; every other mode turns them off.
            if (docType != DOCTYPE_DTD) {
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            sp = spf.newSAXParser();
        } catch (Exception e) {
            String msg = "Couldn't create SAX parser instance";
            oLog.error(msg, e);
            throw new PRException(msg, e);
        }

        // The schema language must be set on the parser before the schema source; without a schema
        // source the parser relies on locations given in the document.
        if (docType == DOCTYPE_XSD) {
            try {
                sp.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
                String schemaLocation = aRulePage.getString("pySchemaLocation");
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Schema Location: " + schemaLocation);
                }
                // An empty pySchemaLocation leaves the schema source unset.
                if (schemaLocation.length() > 0) {
                    sp.setProperty(JAXP_SCHEMA_SOURCE, schemaLocation);
                }
            } catch (Exception e) {
                String msg = "Couldn't set XML schema validation properties";
                oLog.error(msg, e);
                throw new PRException(msg, e);
            }
        }

        return sp;
    }

    private static SAXParser createNonValidatingParser()
                  throws PRException {

        if (oLog.isDebugEnabled()) {
            oLog.debug("Creating instance of non-validating parser");
        }

        // Namespace aware like the validating parser, so element names and paths are reported the
        // same way with or without validation.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        spf.setValidating(false);
        SAXParser sp = null;

        try {
            // Do not resolve external entities or load external DTDs
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // With validation off, this feature keeps the parser from fetching a DOCTYPE's
            // external DTD at all.
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            sp = spf.newSAXParser();
        } catch (Exception e) {
            String msg = "Couldn't create SAX parser instance";
            oLog.error(msg, e);
            throw new PRException(msg, e);
        }

        return sp;
    }

    /**
     * Filled on first use through loadClass and reused afterwards for the logger and the parser
     * constructor lookup.
     */
    static Class cachedSAXParserBaseClass;
    static Class cachedPRThreadClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // A missing class is rethrown as an Error, so callers need not handle a checked
            // exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
