/*
 * Turns an XML document into clipboard data by first building a complete node tree and then
 * handing that tree to a concrete parser. The static parse entry points pick the parser from the
 * rule page and build a validating or non-validating JAXP SAX parser as the rule decides.
 * SaxHandler then collects the tree and reports problems to the current page, the root is stored,
 * and the parser's parseElement is called on it. Concrete parsers use the protected helpers to
 * walk child nodes and to turn text into typed property values. They also use them to hand
 * sub-parts to utility functions, to delimited or structured parse rules, or to another XML parse
 * rule whose parser restarts on the current node.
 */
package com.lanritec.belvarex.integration.engine.internal.mapping.xml;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.integration.engine.internal.RuleExecutionUtils;
import com.lanritec.belvarex.integration.engine.internal.mapping.DelimitedParserBase;
import com.lanritec.belvarex.integration.engine.internal.mapping.ParseRuleUtils;
import com.lanritec.belvarex.integration.engine.internal.mapping.ParseStateImpl;
import com.lanritec.belvarex.integration.engine.internal.util.UtilityFunctionWrapper;
import com.lanritec.belvarex.parserule.XMLNode;
import com.lanritec.belvarex.parserule.XMLNodeList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParseState;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Concrete parsers supply only parseElement; the base keeps the thread, the utility-function
 * wrapper and the root of the finished tree.
 */
public abstract class SAXParserBase
{
    private static final String VERSION = ModuleVersion.register("$Id: SAXParserBase.java 151394 2015-08-31 18:40:50Z SampleAuthor $");

    private static final LogHelper oLog = new LogHelper( SAXParserBase.class );

     // XSD-related constants
    private static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    /**
     * Used only by createValidatingParser, and only when the rule's pyValidateMode is DOCTYPE_XSD.
     */
    private static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    private static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

    /**
     * Compared against the rule's pyValidateMode; createValidatingParser acts only on DOCTYPE_XSD.
     */
    private static final int DOCTYPE_XSD = 1;
    private static final int DOCTYPE_DTD = 2;

    protected IPRThread mThread = null;
    protected UtilityFunctionWrapper mUFW = null;
    /**
     * Set by the static parse only after the whole document has been read into nodes, never during
     * SAX callbacks.
     */
    private XMLNode mRootNode = null;

    protected SAXParserBase (PRThread aThread)
    {
        // The thread must be an IPRThread, or this cast throws ClassCastException before the
        // wrapper is built.
        mThread = (IPRThread)aThread;
        mUFW = new UtilityFunctionWrapper(mThread);
    }

    protected String invokeTargetMethod ( String aRuleKey, XMLNode aCurrentNode ) throws PRException
    {
        String libraryName = "default";
        String functionName = aRuleKey;
        // Only a dot after position 0 selects a library: "lib.fn" calls fn in lib, while "fn" or
        // ".fn" call the whole key in the "default" library.
        int pos = aRuleKey.indexOf('.');
        if (pos > 0)
        {
            libraryName = aRuleKey.substring(0,pos);
            functionName = aRuleKey.substring(pos + 1);
        }

        // The current node is passed on to the utility function
        return (String)mUFW.invokeUtilityFunction (
                libraryName, functionName, aCurrentNode);
    }

    protected void invokeUtilityMethod ( String aFunctionName, XMLNode aCurrentNode,
            ClipboardPage aCurrentPage, String aTarget ) throws PRException
    {
        mUFW.invokeUtilityFunctionInbound (
            aFunctionName, aCurrentPage, aTarget, aCurrentNode);
    }

    protected void invokeParseDelimited ( String aTarget,
            ClipboardPage aCurrentPage, String aSourceData ) throws PRException
    {
        // The target must hold a dot; "ns.rec" gives namespace "ns" and record type "rec", and a
        // leading dot gives an empty namespace.
        int pos = aTarget.indexOf('.');
        if (pos == -1)
        {
            throw new PRRuntimeException(
                "Expected <namespace>.<record type> to complete Rule-Parse-Delimited key");
        }

        String namespace = aTarget.substring(0, pos),
                recordType = aTarget.substring(pos+1);

        // The source string is read through a new reader, and the records land on aCurrentPage.
        DelimitedParserBase.parse (
            mThread, namespace, recordType, new StringReader(aSourceData),
            PREngineProvider.getSession().ctorParameterPage(), aCurrentPage);
    }

    protected void invokeParseStructured ( String aTarget,
            ClipboardPage aCurrentPage, String aSourceData ) throws PRException
    {
        // The page's existing parse state is kept aside so a nested structured parse does not
        // leave the outer parse pointing at the wrong reader.
        ParseState origParseState = (ParseState)aCurrentPage.getObject("pyParseState");
        ParseState parseState= null;

        // The structured activity reads from this state, which wraps only aSourceData.
        parseState = new ParseStateImpl(new StringReader(aSourceData));

        aCurrentPage.putObject("pyParseState", parseState);
        try
        {
            RuleExecutionUtils.runParseStructuredActivity (
                mThread, aCurrentPage,
                PREngineProvider.getSession().ctorParameterPage(), aTarget);
        }
        finally
        {
            // Restoring happens even when the activity throws; if the page had no state before,
            // the new one stays on the page after the call.
            if (origParseState != null)
            {
                aCurrentPage.putObject("pyParseState", origParseState);
            }
        }
    }

    protected void invokeParseXML (ClipboardPage aCurrentPage, String aTarget, XMLNode aCurrentNode) throws PRException
    {
        String className = aCurrentPage.getClassName();

        String namespace = aTarget;
        String elemName = aCurrentNode.getNodeName();
        // A space after position 0 splits the target, so "ns Elem" looks up element "Elem" in
        // "ns"; otherwise the whole target is the namespace and the current node's name is the
        // element.
        int pos = aTarget.indexOf(' ');

        if (pos > 0)
        {
            namespace = aTarget.substring(0, pos);
            elemName = aTarget.substring(pos + 1);
        }

        // The rule is looked up by the page's class, so the same namespace and element can map to
        // different rules on pages of different classes.
        ClipboardPage rulePage = ParseRuleUtils.lookupXMLParseRule(mThread, className, namespace, elemName);
        SAXParserBase parser = getParserInstance(mThread, rulePage);

        if (oLog.isDebugEnabled())
        {
            oLog.debug("Calling parseElement on element: " + elemName);
        }

        // The looked-up parser continues on the same node and page, so nested XML rules chain
        // without reparsing the text.
        parser.parseElement (aCurrentNode, aCurrentPage);
    }

    /**
     * Parse the given input xml and apply the 'rule' we get passed in and place the result into the 'currentPage'
     *
     * @param aXMLData The XML to parse
     * @param aRulePage The rule that knows how to perform the parsing
     * @param aCurrentPage The page we use to put all the value we get from the parsing into.
     * @throws PRException On any errors.
     */
    public static void parse (
        PRThread aThread,
        String aXMLData,
        ClipboardPage aRulePage,
        ClipboardPage aCurrentPage
    )
        throws PRException
    {
        parse(aThread, new StringReader(aXMLData), aRulePage, aCurrentPage);
    }

    /**
     * Parse the given input xml and apply the 'rule' we get passed in and place the result into the 'currentPage'
     *
     * @param aXMLData The XML to parse
     * @param aRulePage The rule that knows how to perform the parsing
     * @param aCurrentPage The page we use to put all the value we get from the parsing into.
     * @throws PRException On any errors.
     */
    public static void parse (
                     PRThread aThread,
                     Reader aXMLData,
                     ClipboardPage aRulePage,
                     ClipboardPage aCurrentPage
                   )

        throws PRException
    {
        // The concrete parser is chosen from the rule page before any input is read, so a bad rule
        // fails without consuming the reader.
        SAXParserBase parser = getParserInstance(aThread,aRulePage);
        SAXParser saxParser = null;
        // Without validation, SaxHandler defers to DefaultHandler, which ignores warnings and
        // errors and throws on fatal errors.
        int actionType = SaxHandler.ACTION_DONOTHING;

        if (ParseRuleUtils.decideIfValidating(aThread, aRulePage, aCurrentPage))
        {
            saxParser = createValidatingParser(aThread,aRulePage,aCurrentPage);
            // pyValidateError is passed as SaxHandler's action: 1 defers to DefaultHandler, 2 adds
            // messages to the page, and 3 adds a message and rethrows.
            actionType = aRulePage.getProperty("pyValidateError").toInteger();
        }
        else
        {
            saxParser = createNonValidatingParser();
        }

        // Both parse overloads end here, so string input and reader input follow the same path.
        InputSource inputSource = new InputSource(aXMLData);

        // The page receives validation messages; actionType decides how errors are handled
        SaxHandler saxHandler = new SaxHandler(aCurrentPage,actionType);

        // Now we parse the whole XML stream into a node tree held by the handler
        parseDocument (saxParser, inputSource, saxHandler);

        // Get the root node
        parser.mRootNode = saxHandler.getRootNode();

        // Then eventually call parseElement to start the parsing after we have the whole xml tree
        parser.parseElement (parser.mRootNode, aCurrentPage);
    }

    /**
     * Any failure, including a SAXParseException rethrown by SaxHandler, is logged and wrapped in
     * a PRException, so callers see a single exception type.
     */
    public static void parseDocument ( SAXParser aSAXParser,
    InputSource aInputSource, SaxHandler aSaxHandler)
    throws PRException
    {
        try
        {
            aSAXParser.parse (aInputSource, aSaxHandler);
        }
        catch(Exception e)
        {
            String msg = "Caught exception parsing XML stream";
            oLog.error(msg,e);
            throw new PRException(msg,e);
        }
    }

    /**
     * Called first with the document root from parse, and again from invokeParseXML with a nested
     * node and the page that should receive its data.
     */
    public abstract void parseElement ( XMLNode aCurrentNode,
            ClipboardPage aCurrentPage) throws PRException;

    /**
     * Looks only at direct children; the first child with a matching name wins, later matches are
     * ignored, and null comes back when there is no match or no child list.
     */
    protected XMLNode getChildElement (XMLNode aParentNode, String aChildName)
    {
        XMLNodeList childNodes = aParentNode.getChildNodes();
        XMLNode nodeToReturn = null;
        String nodeName = null;
        boolean nodefound = false;

        if (childNodes != null)
        {
            for (int i = 0; i < childNodes.getSize(); i++)
            {
                nodeName = childNodes.getNode(i).getNodeName();
                if (nodeName.equals(aChildName) == true && nodefound == false)
                {
                    nodefound = true;
                    nodeToReturn = (childNodes.getNode(i));
                }
            }
        }

        return nodeToReturn;
    }

    /**
     * Returns matching direct children in document order, or an empty list (never null) when none
     * match.
     */
    protected List getChildElements (XMLNode aParentNode, String aChildName)
    {
        XMLNodeList childNodes = aParentNode.getChildNodes();
        String nodeName = null;
        ArrayList childList = new ArrayList();
        if (childNodes != null)
        {
            for (int i = 0 ; i < childNodes.getSize(); i++)
            {
                nodeName = childNodes.getNode(i).getNodeName();
                if (nodeName.equals(aChildName) == true)
                {
                    childList.add(childNodes.getNode(i));
                }
            }
        }

        return childList;
    }

    protected XMLNode getFirstElement(XMLNode aParentNode)
    {
        XMLNodeList childList = aParentNode.getChildNodes();
        // A node with no children yields null.
        XMLNode nodeToReturn = (childList != null) ? childList.getFirstNode() : null;
        return (nodeToReturn);
    }

    /**
     * Returns every direct child in document order; a node without a child list gives an empty
     * list.
     */
    protected List getAllElements (XMLNode aParentNode)
    {
        ArrayList childList = new ArrayList();
        XMLNodeList childNodes = aParentNode.getChildNodes();
        if (childNodes != null)
        {
            for (int i = 0 ; i < childNodes.getSize(); i++)
            {
                childList.add(childNodes.getNode(i));
            }
        }

        return childList;
    }

    /**
     * Collects attribute values only, in the parser's attribute order, with the names dropped.
     */
    protected static List getAllAttributes (XMLNode aNode)
    {
        ArrayList childList = new ArrayList();
        Attributes attr = aNode.getAttributes();

        for (int i = 0; i < attr.getLength(); i++)
        {
            childList.add(attr.getValue(i));
        }
        return childList;
    }

    /**
     * This and the next two accessors return null for a null node instead of throwing, so results
     * of getChildElement can be passed straight in.
     */
    protected static String getAttributeValue(XMLNode aNode, String aAttributeName)
    {
        if (aNode != null)
        {
            return (aNode.getAttributeValue(aAttributeName));
        }
        return null;
    }

    protected static String getNodeName(XMLNode aNode)
    {
        if (aNode != null)
        {
            return (aNode.getNodeName());
        }
        return null;
    }

    protected static String getNodeValue(XMLNode aNode)
    {
        if (aNode != null)
        {
            return (aNode.getNodeValue());
        }
        return null;
    }

    /**
     * For 'D' and 'M' properties, the text is tested against three XSD shapes, in a fixed order,
     * purely by length and separator positions; any other property type takes the raw string.
     */
    protected static void setPropertyValue (ClipboardProperty aRef, String aValue) throws PRException
    {
        switch(aRef.getType())
        {
        case 'D':
        case 'M':
            // Date-time shape: at least 19 characters as in "YYYY-MM-DDThh:mm:ss", with '-' at
            // index 4 and 7, 'T' at 10 and ':' at 13 and 16, so a zone or fraction may follow.
            if ( aValue.length() >= 19 && aValue.charAt(4) == '-' &&
                aValue.charAt(7) == '-' && aValue.charAt(10) == 'T' &&
                aValue.charAt(13) == ':' && aValue.charAt(16) == ':')
            {
                Date dateVal = PRDateFormat.parseXSDDateTime(aValue);
                if (dateVal == null)
                    throw new PRException("Received invalid XSD dateTime value: " + aValue);
                aRef.setValue(dateVal);
            }
            else if ( aValue.length() == 10 && aValue.charAt(4) == '-' &&
                aValue.charAt(7) == '-')
            {
                // Date shape: exactly 10 characters as in "YYYY-MM-DD"; a longer date with a zone
                // falls through to the raw-string branch.
                Date dateVal = PRDateFormat.parseXSDDate(aValue);
                if (dateVal == null)
                    throw new PRException("Received invalid XSD date value: " + aValue);
                aRef.setValue(dateVal);
            }
            else if (aValue.length() >= 8 && aValue.charAt(2) == ':' &&
                aValue.charAt(5) == ':')
            {
                // Time shape: at least 8 characters as in "hh:mm:ss", with ':' at index 2 and 5; a
                // value that matches the shape but fails to parse throws instead of being stored
                // as text.
                Date dateVal = PRDateFormat.parseXSDTime(aValue);
                if (dateVal == null)
                    throw new PRException("Received invalid XSD time value: " + aValue);
                aRef.setValue(dateVal);
            }
            else
            {
                // Text matching none of the shapes is stored as the raw string.
                aRef.setValue(aValue);
            }
            break;
        default:
            aRef.setValue(aValue);
        }
    }

    // Local methods

    private static SAXParserBase getParserInstance (PRThread aThread, ClipboardPage rulePage) throws PRException
    {
        // The instance is cast to SAXParserBase, so the rule must name a parser of this kind or
        // the cast throws.
        return (SAXParserBase) ParseRuleUtils.getXMLorSAXParserInstance(aThread, rulePage);
    }

    static public SAXParser createValidatingParser(PRThread aThread,ClipboardPage aRulePage,ClipboardPage aCurrentPage) throws PRException
    {
        if (oLog.isDebugEnabled()) oLog.debug("Creating instance of validating parser");
        // Namespace awareness is required for XSD validation, which switches on the schemaLanguage
        // property.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        spf.setValidating(true);

        SAXParser sp = null;

        try
        {
            // Any DOCTYPE declaration is rejected, and external general and parameter entities are
            // turned off, before the parser is created.
            spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sp = spf.newSAXParser();
        }
        catch(SAXException e)
        {
            // The specific catches must stay ahead of the general one; factory setup errors become
            // InvalidStreamError, and anything else becomes a logged PRException.
            throw new InvalidStreamError("com.lanritec.belvarex.data.internal.clipboard.XMLStream","newStream(String, StorageStream)","sax parse error: " + e.getMessage(),e);
        }
        catch(ParserConfigurationException e)
        {
            throw new InvalidStreamError("com.lanritec.belvarex.data.internal.clipboard.XMLStream","newStream(String, StorageStream)","sax parse error: " + e.getMessage(),e);
        }
        catch(Exception e)
        {
            String msg = "Couldn't create SAX parser instance";
            oLog.error(msg,e);
            throw new PRException(msg,e);
        }

        // The schema properties are set on the parser after creation, only in XSD mode; other
        // modes return the parser with just the factory settings.
        int docType = aRulePage.getInteger("pyValidateMode");
        if (docType == DOCTYPE_XSD)
        {
            try
            {
                sp.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
                String schemaLocation = ((ClipboardPageAPI)aRulePage).getStringIndirect("pySchemaLocation");
                if (oLog.isDebugEnabled()) oLog.debug("Schema Location: "+schemaLocation);
                // An empty pySchemaLocation leaves schemaSource unset, so only schemaLanguage is
                // configured.
                if (schemaLocation.length() > 0)
                {
                    sp.setProperty(JAXP_SCHEMA_SOURCE, schemaLocation);
                }
            }
            catch(Exception e)
            {
                String msg = "Couldn't set XML schema validation properties";
                oLog.error(msg,e);
                throw new PRException(msg,e);
            }
        }

        return sp;
    }

    /**
     * Uses the same namespace and entity settings and the same exception mapping as the validating
     * parser, but turns validation off and sets no schema properties.
     */
    static public SAXParser createNonValidatingParser() throws PRException
    {
        if (oLog.isDebugEnabled()) oLog.debug("Creating instance of non-validating parser");
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        spf.setValidating(false);

        try
        {
            spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return spf.newSAXParser();
        }
        catch(SAXException e)
        {
            throw new InvalidStreamError("com.lanritec.belvarex.data.internal.clipboard.XMLStream","newStream(String, StorageStream)","sax parse error: " + e.getMessage(),e);
        }
        catch(ParserConfigurationException e)
        {
            throw new InvalidStreamError("com.lanritec.belvarex.data.internal.clipboard.XMLStream","newStream(String, StorageStream)","sax parse error: " + e.getMessage(),e);
        }
        catch(Exception e)
        {
            String msg = "Couldn't create SAX parser instance";
            oLog.error(msg,e);
            throw new PRException(msg,e);
        }
    }
}
