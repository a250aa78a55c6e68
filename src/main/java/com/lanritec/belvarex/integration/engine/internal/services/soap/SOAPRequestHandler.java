/*
 * Turns an inbound SOAP 1.1 or 1.2 request, delivered as SAX events, into a service method name,
 * request header values and an ordered list of typed request parameters on the supplied
 * ServiceAPI. startElement, characters and endElement drive a scope state machine (envelope,
 * header, body, method, parameter, nested page, array, array item), and the current scope decides
 * how each event is handled; character data collects in a shared buffer that each startElement
 * resets. Scalar text is converted by static parse methods looked up by XSD type name and invoked
 * reflectively, arrays are grown and filled through java.lang.reflect.Array setters, and nested
 * elements build maps and lists on a value stack. Parameters that refer to an href are stored by
 * id and resolved when the Body closes, after which all values go to the ServiceAPI in declaration
 * order. Nothing resets the per-document fields, so each instance carries the state of one
 * document.
 */
package com.lanritec.belvarex.integration.engine.internal.services.soap;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.internal.FunctionExecutionUtils;
import com.lanritec.belvarex.integration.engine.internal.ServiceDeploymentUtils;
import com.lanritec.belvarex.integration.engine.internal.ServiceMappingUtils;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceAPI;
import com.lanritec.belvarex.integration.engine.internal.util.SOAPUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The SAX message handler for a SOAP request document.
 */
public class SOAPRequestHandler extends DefaultHandler {

    private static final String VERSION = ModuleVersion.register(
            "$Id: SOAPRequestHandler.java 151394 2015-08-31 18:40:50Z jsmith $");

    private static final LogHelper oLog = new LogHelper(SOAPRequestHandler.class);

    /**
     * Parsing scopes for the state machine in startElement and endElement; startElement moves one
     * level deeper for each element and endElement moves back, except that HEADER_ENTRY and
     * ARRAY_ITEM count further nesting in mObjectDepth instead of changing scope.
     */
    private static final byte SCOPE_BASE = 0;
    private static final byte SCOPE_ENVELOPE = 1;
    private static final byte SCOPE_HEADER = 2;
    private static final byte SCOPE_HEADER_ENTRY = 3;
    private static final byte SCOPE_BODY = 4;
    private static final byte SCOPE_METHOD = 5;
    private static final byte SCOPE_PARAM = 6;
    private static final byte SCOPE_PAGE = 7;
    private static final byte SCOPE_ARRAY = 8;
    private static final byte SCOPE_ARRAY_ITEM = 9;

    /**
     * Maps an XSD type local name to the static method that turns element text into a Java value,
     * invoked reflectively by parseXSDValue; 'string' has no entry because parseXSDValue returns
     * text of that type unchanged.
     */
    private static final Map gWrapperMethodMap = new HashMap();
    /**
     * Maps an XSD type name to the java.lang.reflect.Array setter used by appendArrayItem;
     * primitive types use the typed setters, so the boxed parse result is unboxed by
     * Method.invoke, and object types use the generic set.
     */
    private static final Map gArrayMethodMap = new HashMap();
    /**
     * Maps an XSD type name to the component class used when startElement creates an array
     * parameter; a type missing here, such as base64Binary, which has a parse method but no array
     * entry, is rejected as an unrecognized array type.
     */
    private static final Map gArrayTypeMap = new HashMap();

    static {
        // Populate class-level SOAP type mapping tables

        // XSD scalar type parse methods
        try {
            // All lookups in both method maps share one try block, so if any getMethod call fails,
            // the warning in the catch is logged and every entry after it in both maps is left
            // out.
            gWrapperMethodMap.put("byte",         Byte.class.getMethod("valueOf", new Class[] { String.class }));
            gWrapperMethodMap.put("short",        Short.class.getMethod("valueOf", new Class[] { String.class }));
            gWrapperMethodMap.put("int",          Integer.class.getMethod("valueOf", new Class[] { String.class }));
            gWrapperMethodMap.put("long",         Long.class.getMethod("valueOf", new Class[] { String.class }));
            gWrapperMethodMap.put("float",        Float.class.getMethod("valueOf", new Class[] { String.class }));
            gWrapperMethodMap.put("double",       Double.class.getMethod("valueOf", new Class[] { String.class }));
            gWrapperMethodMap.put("boolean",      Boolean.class.getMethod("valueOf", new Class[] { String.class }));
            gWrapperMethodMap.put("integer",      SOAPUtils.class.getMethod("parseIntegerValue", new Class[] { String.class }));
            gWrapperMethodMap.put("decimal",      SOAPUtils.class.getMethod("parseDecimalValue", new Class[] { String.class }));
            gWrapperMethodMap.put("date",         PRDateFormat.class.getMethod("parseXSDDate", new Class[] { String.class }));
            gWrapperMethodMap.put("dateTime",     PRDateFormat.class.getMethod("parseXSDDateTime", new Class[] { String.class }));
            gWrapperMethodMap.put("time",         PRDateFormat.class.getMethod("parseXSDTime", new Class[] { String.class }));
            gWrapperMethodMap.put("base64Binary", Base64Util.class.getMethod("decodeToByteArray", new Class[] { String.class }));
            // 'Object' is also the type that 'anyType' is mapped to for EJB services, so such
            // values go through deserializeObject.
            gWrapperMethodMap.put("Object",       ServiceMappingUtils.class.getMethod("deserializeObject", new Class[] { String.class }));

            // XSD scalar type array update methods
            gArrayMethodMap.put("string",   Array.class.getMethod("set", new Class[] { Object.class, Integer.TYPE, Object.class }));
            gArrayMethodMap.put("byte",     Array.class.getMethod("setByte", new Class[] { Object.class, Integer.TYPE, Byte.TYPE }));
            gArrayMethodMap.put("short",    Array.class.getMethod("setShort", new Class[] { Object.class, Integer.TYPE, Short.TYPE }));
            gArrayMethodMap.put("int",      Array.class.getMethod("setInt", new Class[] { Object.class, Integer.TYPE, Integer.TYPE }));
            gArrayMethodMap.put("long",     Array.class.getMethod("setLong", new Class[] { Object.class, Integer.TYPE, Long.TYPE }));
            gArrayMethodMap.put("float",    Array.class.getMethod("setFloat", new Class[] { Object.class, Integer.TYPE, Float.TYPE }));
            gArrayMethodMap.put("double",   Array.class.getMethod("setDouble", new Class[] { Object.class, Integer.TYPE, Double.TYPE }));
            gArrayMethodMap.put("boolean",  Array.class.getMethod("setBoolean", new Class[] { Object.class, Integer.TYPE, Boolean.TYPE }));
            gArrayMethodMap.put("integer",  Array.class.getMethod("set", new Class[] { Object.class, Integer.TYPE, Object.class }));
            gArrayMethodMap.put("decimal",  Array.class.getMethod("set", new Class[] { Object.class, Integer.TYPE, Object.class }));
            gArrayMethodMap.put("date",     Array.class.getMethod("set", new Class[] { Object.class, Integer.TYPE, Object.class }));
            gArrayMethodMap.put("dateTime", Array.class.getMethod("set", new Class[] { Object.class, Integer.TYPE, Object.class }));
            gArrayMethodMap.put("time",     Array.class.getMethod("set", new Class[] { Object.class, Integer.TYPE, Object.class }));
            gArrayMethodMap.put("Object",   Array.class.getMethod("set", new Class[] { Object.class, Integer.TYPE, Object.class }));
        }
        catch(NoSuchMethodException e) {
            oLog.warn("Couldn't resolve parse method", e);
        }

        // XSD scalar data types which map to Java primitives
        gArrayTypeMap.put("string",   String.class);
        gArrayTypeMap.put("byte",     Byte.TYPE);
        gArrayTypeMap.put("short",    Short.TYPE);
        gArrayTypeMap.put("int",      Integer.TYPE);
        gArrayTypeMap.put("long",     Long.TYPE);
        gArrayTypeMap.put("float",    Float.TYPE);
        gArrayTypeMap.put("double",   Double.TYPE);
        gArrayTypeMap.put("boolean",  Boolean.TYPE);

        // XSD scalar data types which map to Java classes
        gArrayTypeMap.put("integer",  BigInteger.class);
        gArrayTypeMap.put("decimal",  BigDecimal.class);
        gArrayTypeMap.put("date",     Date.class);
        gArrayTypeMap.put("dateTime", Date.class);
        gArrayTypeMap.put("time",     Date.class);
        gArrayTypeMap.put("Object",   Object.class);
    }

    /**
     * Read once when the class loads, from the services/soap/oldxmlpageformat setting with a
     * default of false; it chooses between the two ways startElement and endElement build nested
     * page maps and stays fixed for the life of the class.
     */
    private static final boolean gOldXMLPageFormat = PREngineProvider.getExec().getSettings().getAsBoolean("services/soap/oldxmlpageformat",false);

    /**
     * Receives the method name, headers and parameters, and also supplies the expected method name
     * and the service type that decides the anyType adjustment.
     */
    private ServiceAPI mServiceAPI = null;
    /**
     * Qualified names of the open elements; endElement compares each closing name with the popped
     * entry, and endDocument requires the stack to be empty.
     */
    private Stack mElemNameStack = new Stack();
    /**
     * Prefix to namespace URI, filled by startPrefixMapping and never trimmed, so a later mapping
     * of the same prefix replaces an earlier one; the empty prefix holds the default namespace.
     */
    private Map mNamespaceMap = new HashMap();

    /**
     * Parameter names in the order their elements appeared under the method element; this order
     * decides the order of the addRequestParameter calls.
     */
    private List mParamNameList = new ArrayList();
    /**
     * Resolved value for each parameter name; a nil parameter is stored with a null value, so
     * containsKey still reports it as present when the Body closes.
     */
    private Map mParamValueMap = new HashMap();

    /**
     * Values of Body children that follow the method element, keyed by their id attribute, used to
     * resolve href references.
     */
    private Map mMultirefValueMap = new HashMap();
    /**
     * Parameter name to its raw href value, with the leading '#' included.
     */
    private Map mHrefIdMap = new HashMap();

    /**
     * Count of nested elements below a header entry or an array item; endElement treats a closing
     * tag as the end of the entry or item itself only when this is zero.
     */
    private int mObjectDepth = 0;
    /**
     * Set when Header closes so a second Header is rejected; mBodyIsParsed likewise rejects a
     * second Body and any Header after the Body.
     */
    private boolean mHeaderIsParsed = false;
    private boolean mBodyIsParsed = false;
    /**
     * Set when the method element closes; after that, SCOPE_BODY children are parsed as
     * multi-referenced values instead of as a method.
     */
    private boolean mMethodIsParsed = false;

    /**
     * True when the prefix of the declared xsi:type resolves to a namespace accepted by
     * SOAPUtils.isNamespaceSpecial; such a value may not contain child elements and its attributes
     * are not collected.
     */
    private boolean mHasSimpleType = false;
    /**
     * Set by an xsi:nil or xsi:null attribute equal to 'true'; the matching endElement then stores
     * null and rejects any non-blank text.
     */
    private boolean mHasNullValue = false;
    /**
     * Set when the parameter carries an href that starts with '#'; endElement then stores nothing,
     * and the value is found by id when the Body closes.
     */
    private boolean mHasHrefAttr = false;
    /**
     * Id attribute of a multi-referenced value; when it is non-null, endElement files the value
     * under this id instead of under the element name.
     */
    private String mIdAttrValue = null;

    private byte mCurrentScope = SCOPE_BASE;
    /**
     * Replaced at every startElement and after each value is consumed, so it only holds text
     * received since the last element boundary.
     */
    private StringBuilder mCurrentValueBuf = new StringBuilder();

    // As we enter each level of XML page data, the following fields are saved and replaced
    private Stack mCurrentValueStack = null;
    /**
     * Local XSD type name of the current parameter or of the array items; it defaults to 'string',
     * so untyped text is passed on unparsed.
     */
    private String mCurrentParamType = null;
    /**
     * Map that receives attributes and child values for the element being parsed; it becomes the
     * parameter value if it ends up non-empty.
     */
    private Map mCurrentValueMap = null;
    /**
     * Key under which the old page format stores the current element; one field serves all nesting
     * levels, so only the most recently opened key is held.
     */
    private String mCurrentKeyValue = null;
    /**
     * Array under construction; its length is the allocated capacity, which can exceed the number
     * of items filled so far.
     */
    private Object mCurrentArrayValue = null;
    /**
     * Declared item count taken from arrayType or arraySize; items beyond it are rejected.
     */
    private int mCurrentArrayLength = 0;
    /**
     * Number of items stored so far, which is also the slot for the next item.
     */
    private int mCurrentArrayIndex = 0;

    // Flag to indicate whether the current element has child nodes, or just character data
    private boolean mHasChildren = false;

    // The SOAP namespace URI used by the inbound SOAP message
    private String mSOAPNamespaceURI = null;

    /**
     * Constructor for the SOAPRequestHandler class.
     */
    public SOAPRequestHandler(ServiceAPI aServiceAPI) {
        mServiceAPI = aServiceAPI;
    }

    /**
     * Accessor method to retrieve the SOAP namespace URI used by the inbound SOAP request
     * message.
     *
     * @return The SOAP namespace URI
     */
    public String getSOAPNamespaceURI() {
        // Null until an Envelope element has been accepted; after that it is either the SOAP 1.1
        // or the SOAP 1.2 envelope URI.
        return mSOAPNamespaceURI;
    }

    /**
     * This handler method is called when the SAX parser encounters a new namespace prefix
     * mapping in the XML document.
     *
     * @param aPrefix The namespace prefix
     * @param aNamespaceURI The namespace URI
     * @exception SAXException Indicates an XML parse error with the SOAP input document
     */
    public void startPrefixMapping(String aPrefix, String aNamespaceURI) throws SAXException {
        if (oLog.isDebugEnabled()) {
            if (aPrefix.length() > 0)
                oLog.debug("Mapping namespace prefix '" + aPrefix + "' to '" + aNamespaceURI + "'");
            else
                oLog.debug("Setting default namespace URI to '" + aNamespaceURI + "'");
        }
        // Kept so that a prefix inside an xsi:type value can be resolved to its namespace in
        // startElement.
        mNamespaceMap.put(aPrefix, aNamespaceURI);
    }

    /**
     * This handler method is called by the SAX parser when it encounters a new element in
     * the XML document.
     *
     * @param aNamespaceURI The element namespace URI
     * @param aLocalName The element name
     * @param aQName The qualified name of the element
     * @param aAttrList The element attribute list
     * @exception SAXException Indicates an XML parse error with the SOAP input document
     */
    public void startElement(String aNamespaceURI, String aLocalName, String aQName, Attributes aAttrList)
        throws SAXException {

        if (oLog.isDebugEnabled())
            oLog.debug("Entering startElement, scope=" + getCurrentScopeName() + ", element=" + aLocalName);

        // Initialize data buffer to accept the character content of the current element
        mCurrentValueBuf = new StringBuilder();

        // Clear the flag indicating whether the current element has child elements or just
        // character data
        mHasChildren = false;

        // Get attribute count
        int attrCount = aAttrList.getLength();

        // Save the qualified name of the current element
        mElemNameStack.push(aQName);

        // The scope before this element decides how it is interpreted, and each case may move
        // mCurrentScope one level deeper; endElement reverses that move.
        switch(mCurrentScope) {
            case SCOPE_BASE:
                if (!"Envelope".equals(aLocalName)) {
                    throw new SAXException("invalid root element name: " + aLocalName);
                }

                // Only a root Envelope in one of the two SOAP envelope namespaces is accepted, and
                // its URI is remembered so that Header and Body must use the same SOAP version.
                if (!"http://schemas.xmlsoap.org/soap/envelope/".equals(aNamespaceURI) &&
                    !"http://www.w3.org/2003/05/soap-envelope".equals(aNamespaceURI)) {

                    throw new SAXException("invalid SOAP Envelope namespace URI: " + aNamespaceURI);
                }

                // Save the current SOAP namespace
                mSOAPNamespaceURI = aNamespaceURI;

                // Change the current parsing scope
                mCurrentScope = SCOPE_ENVELOPE;
                break;
            case SCOPE_ENVELOPE:
                // Header is accepted once and only before Body, Body is accepted once, and any
                // other Envelope child is an error.
                if ("Header".equals(aLocalName)) {
                    if (mHeaderIsParsed)
                        throw new SAXException("SOAP Envelope contains more than one Header element");
                    if (mBodyIsParsed)
                        throw new SAXException("SOAP Envelope Header element is in the wrong position");

                    mCurrentScope = SCOPE_HEADER;
                }
                else if ("Body".equals(aLocalName)) {
                    if (mBodyIsParsed)
                        throw new SAXException("SOAP Envelope contains more than one Body element");

                    mCurrentScope = SCOPE_BODY;
                }
                else {
                    throw new SAXException("invalid SOAP Envelope child element name: " + aLocalName);
                }

                if (!"http://schemas.xmlsoap.org/soap/envelope/".equals(aNamespaceURI) &&
                    !"http://www.w3.org/2003/05/soap-envelope".equals(aNamespaceURI)) {

                    throw new SAXException("invalid SOAP Envelope namespace URI: " + aNamespaceURI);
                }
                else if (!mSOAPNamespaceURI.equals(aNamespaceURI)) {
                    throw new SAXException("SOAP Envelope content uses both SOAP 1.1 and SOAP 1.2 namespace URI's");
                }

                break;
            case SCOPE_HEADER:
                // Each direct Header child is one header entry; deeper elements only raise
                // mObjectDepth so that their closing tags can be told apart from the entry's own.
                mCurrentScope = SCOPE_HEADER_ENTRY;
                break;
            case SCOPE_HEADER_ENTRY:
                mObjectDepth++;
                break;
            case SCOPE_BODY:
                // The first Body child is the method element; once it has closed, later Body
                // children skip this block and fall through to the parameter case as
                // multi-referenced values carrying an id.
                if (!mMethodIsParsed) {
                    if (oLog.isDebugEnabled())
                        oLog.debug("Parsing SOAP method element '" + aLocalName + "'");

                    mCurrentScope = SCOPE_METHOD;

                    // Set or update service method name
                    String serviceMethod = mServiceAPI.getServiceMethod();
                    // If no method name was supplied, the element name is adopted; otherwise the
                    // names must match exactly, so an element 'getQuote' against an expected
                    // 'GetQuote' fails.
                    if (serviceMethod == null || serviceMethod.equals("")) {
                        serviceMethod = aLocalName;
                        mServiceAPI.setServiceMethod(aLocalName);
                    }

                    if (!aLocalName.equals(serviceMethod)) {
                        throw new SAXException("the SOAP envelope method element '" + aLocalName
                                                   + "' does not match the service method name '" + serviceMethod
                                                   + "' specified by the SOAP Action header");
                    }

                    // Do not look for method parameters yet
                    break;
                }
            case SCOPE_METHOD:
                // We're parsing a method parameter or a multi-ref value

                mCurrentScope = SCOPE_PARAM;

                // Resetting all current parameter parsing information
                mCurrentParamType = "string";
                mHasHrefAttr = false;
                mHasNullValue = false;
                mHasSimpleType = false;
                mIdAttrValue = null;

                // Find interesting attribute values
                // NOTE: Some interesting attribute values might not be set
                String hrefAttr = aAttrList.getValue("href");
                String idAttr = aAttrList.getValue("id");
                // xsi:nil from the 2001 schema namespace is checked first and xsi:null from the
                // 1999 namespace is the fallback; either only counts when its value is exactly
                // 'true'.
                String nilAttr = aAttrList.getValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
                if (nilAttr == null)
                    nilAttr = aAttrList.getValue("http://www.w3.org/1999/XMLSchema-instance", "null");

                String typeAttr = aAttrList.getValue("http://www.w3.org/2001/XMLSchema-instance", "type");
                if (typeAttr == null)
                    typeAttr = aAttrList.getValue("http://www.w3.org/1999/XMLSchema-instance", "type");

                // arrayType is the SOAP 1.1 array form; itemType together with arraySize is the
                // SOAP 1.2 form.
                String arrayTypeAttr = aAttrList.getValue("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");
                String itemTypeAttr = aAttrList.getValue("http://www.w3.org/2003/05/soap-encoding", "itemType");
                String arraySizeAttr = aAttrList.getValue("http://www.w3.org/2003/05/soap-encoding", "arraySize");

                if (!mMethodIsParsed) {
                    // This is just a regular (ie. not multi-referenced) parameter declaration
                    if (oLog.isDebugEnabled())
                        oLog.debug("Parsing SOAP method parameter '" + aLocalName + "'");

                    // Names are recorded in arrival order, which is the order in which the
                    // parameters later reach the ServiceAPI.
                    mParamNameList.add(aLocalName);
                }
                else {
                    // This is a multi-referenced value
                    mIdAttrValue = idAttr;
                }

                if (typeAttr == null)
                    typeAttr = aAttrList.getValue("http://www.w3.org/1999/XMLSchema-instance", "type");

                // The checks are exclusive and run in this order: href, nil, SOAP 1.1 array, SOAP
                // 1.2 array, then scalar or complex value; an element carrying both href and nil
                // is treated as a reference.
                if (hrefAttr != null && hrefAttr.startsWith("#")) {
                    // The current parameter is a multi-referenced value
                    if (oLog.isDebugEnabled())
                        oLog.debug("SOAP parameter '" + aLocalName + "' contains href attribute '" + hrefAttr + "'");

                    mHasHrefAttr = true;
                    mHrefIdMap.put(aLocalName, hrefAttr);
                }
                else if (nilAttr != null && nilAttr.equals("true")) {
                    oLog.warn("SOAP parameter '" + aLocalName + "' has a null value");

                    mHasNullValue = true;
                }
                else if (arrayTypeAttr != null) {
                    // We have an array of a specific type on our hands
                    // This is determined by the SOAP encoding's arrayType attribute
                    mCurrentScope = SCOPE_ARRAY;

                    // For 'xsd:int[3]' idx1 is 3, idx2 is 7 and idx3 is 9, giving the type 'int'
                    // and the length text '3'; a missing colon or bracket is an error.
                    int idx1 = arrayTypeAttr.indexOf(':');
                    int idx2 = arrayTypeAttr.indexOf('[', idx1);
                    int idx3 = arrayTypeAttr.indexOf(']', idx2);

                    if (idx1 < 0 || idx2 < 0 || idx3 < 0)
                        throw new SAXException("invalid SOAP array type specification: " + arrayTypeAttr);

                    mCurrentParamType = arrayTypeAttr.substring(idx1 + 1, idx2);
                    String arrayLength = arrayTypeAttr.substring(idx2 + 1, idx3);

                    try {
                        // A negative or non-numeric length, such as '2,3' from a two-dimensional
                        // declaration, is reported as an invalid array length.
                        mCurrentArrayLength = Integer.parseInt(arrayLength);
                        if (mCurrentArrayLength < 0)
                            throw new NumberFormatException(arrayLength);
                    }
                    catch(NumberFormatException e) {
                        throw new SAXException("invalid array length value for SOAP parameter '" + aLocalName + "': " + arrayLength);
                    }

                    if (oLog.isDebugEnabled())
                        oLog.debug("Parameter is an array of type '" + mCurrentParamType + "', size=" + mCurrentArrayLength);

                    // Make adjustment if mCurrentParamType is "anyType"
                    // Map to "Object" data type ...
                    String tempType = mCurrentParamType;
                    // 'anyType' is mapped to 'Object' only for EJB services; for any other service
                    // 'anyType' has no array type and is rejected below.
                    if (mServiceAPI.getServiceType().equals("EJB") && tempType.equals("anyType")) {
                        tempType = "Object";
                    }

                    // The array starts with length zero and grows as items close, so a large
                    // declared length is not allocated up front.
                    Class arrayType = (Class) gArrayTypeMap.get(tempType);
                    if (arrayType == null)
                        throw new SAXException("unrecognized array type: " + tempType);

                    // Create the new array object
                    mCurrentArrayValue = Array.newInstance(arrayType, 0);
                }
                else if (itemTypeAttr != null) {
                    // We have an array of a specific type on our hands
                    // This is determined by the arraySize and itemType attributes
                    mCurrentScope = SCOPE_ARRAY;

                    // For 'xsd:string' the item type becomes 'string'; unlike the arrayType form,
                    // no anyType adjustment is applied here, and arraySize must be present.
                    int idx = itemTypeAttr.indexOf(':');
                    if (idx < 0)
                        throw new SAXException("invalid SOAP array itemType attribute value: " + itemTypeAttr);

                    if (arraySizeAttr == null)
                        throw new SAXException("SOAP arraySize attribute not provided for parameter: " + aLocalName);

                    mCurrentParamType = itemTypeAttr.substring(idx + 1);

                    try {
                        mCurrentArrayLength = Integer.parseInt(arraySizeAttr);
                        if (mCurrentArrayLength < 0)
                            throw new NumberFormatException(arraySizeAttr);
                    }
                    catch(NumberFormatException e) {
                        throw new SAXException("invalid arraySize attribute value for SOAP parameter '" + aLocalName + "': " + arraySizeAttr);
                    }

                    if (oLog.isDebugEnabled())
                        oLog.debug("Parameter is an array of type '" + mCurrentParamType + "', size=" + mCurrentArrayLength);

                    Class arrayType = (Class) gArrayTypeMap.get(mCurrentParamType);
                    if (arrayType == null)
                        throw new SAXException("unrecognized array type: " + mCurrentParamType);

                    // Create the new array object
                    mCurrentArrayValue = Array.newInstance(arrayType, 0);
                }
                else {
                    // The current parameter is a potential scalar value of a specific type
                    if (typeAttr != null) {
                        // Find name-space of the declared type
                        String prefix = "";
                        // A prefixed type such as 'xsd:int' splits into the prefix 'xsd' and the
                        // type 'int'; an unprefixed type keeps the whole value and looks up the
                        // empty prefix, which holds the default namespace.
                        int pos = typeAttr.indexOf(':');

                        if (pos > 0) {
                            prefix = typeAttr.substring(0, pos);
                            mCurrentParamType = typeAttr.substring(pos + 1);
                        }
                        else
                            mCurrentParamType = typeAttr;

                        if (oLog.isDebugEnabled())
                            oLog.debug("Parameter has declared type '" + mCurrentParamType + "'");

                        // The prefix is resolved against the mappings seen so far in the document;
                        // an unmapped prefix gives a null URI for the isNamespaceSpecial check.
                        String namespaceURI = (String) mNamespaceMap.get(prefix);
                        mHasSimpleType = SOAPUtils.isNamespaceSpecial(namespaceURI);
                    }

                    // We have a potential complex-type value
                    // Initialize the value stack and map, adding attributes if necessary
                    mCurrentValueStack = new Stack();
                    // A fresh stack and map are made for every scalar or complex parameter, so no
                    // page data carries over from the previous one.
                    mCurrentValueMap = new HashMap();

                    // For a type that is not simple, attributes outside the namespaces that
                    // isNamespaceSpecial accepts become map entries, so <p currency="EUR">5</p>
                    // ends as the map {currency=EUR, Value=5} instead of a scalar.
                    if (!mHasSimpleType) {
                        for(int i=0; i<attrCount; i++) {
                            String attrName = aAttrList.getLocalName(i);
                            String attrVal = aAttrList.getValue(i);

                            if (!SOAPUtils.isNamespaceSpecial(aAttrList.getURI(i))) {
                                if (oLog.isDebugEnabled())
                                    oLog.debug("Adding attribute value to value map, name='" + attrName + "', value='" + attrVal + "'");

                                mCurrentValueMap.put(attrName, attrVal);
                            }
                        }
                    }
                }
                break;
            case SCOPE_PAGE:
            case SCOPE_PARAM:
                // A child element is not allowed inside a nil element or inside a value with a
                // simple declared type.
                if (mHasNullValue) {
                    throw new SAXException("null element '" + aLocalName + "' contains unexpected element content");
                }

                if (mHasSimpleType) {
                    throw new SAXException("scalar value of type '" + mCurrentParamType + "' contains un-encoded element content");
                }

                // Entering a child of a parameter or page opens a nested page level; the parent's
                // map is pushed so endElement can return to it.
                mCurrentScope = SCOPE_PAGE;

                if (oLog.isDebugEnabled()) {
                    oLog.debug("Value stack: " + mCurrentValueStack);
                    oLog.debug("Value map:   " + mCurrentValueMap);
                    oLog.debug("Pushing current value map onto value stack");
                }

                // Find out whether the current element is null
                nilAttr = aAttrList.getValue("http://www.w3.org/2001/XMLSchema-instance", "nil");
                // A nil child is never pushed on the value stack; endElement relies on
                // mHasNullValue to skip the matching pop.
                if (nilAttr == null)
                    nilAttr = aAttrList.getValue("http://www.w3.org/1999/XMLSchema-instance", "null");

                if (nilAttr != null && nilAttr.equals("true")) {
                    oLog.warn("Element '" + aLocalName + "' has a null value");

                    mHasNullValue = true;
                }
                else if (gOldXMLPageFormat) {
                    // use the nested XML page format

                    mCurrentKeyValue = aLocalName;

                    // check for rowdata and possibly change the mCurrentKeyValue
                    if (mCurrentKeyValue.equals("rowdata")) {
                        mCurrentKeyValue = aAttrList.getValue("key");
                        if (mCurrentKeyValue==null) {
                            // No key attribute, so use an index
                            // instead of the key.
                            mCurrentKeyValue = String.valueOf(mCurrentValueMap.size());
                        }
                    }

                    if (oLog.isDebugEnabled())
                        oLog.debug("Adding map value to value map, key=" + mCurrentKeyValue);

                    // Push the old value map, creating a new empty one
                    Map newHashMap = new HashMap();
                    mCurrentValueMap.put(mCurrentKeyValue, newHashMap);
                    mCurrentValueStack.push(mCurrentValueMap);
                    mCurrentValueMap = newHashMap;
                }
                else {
                    // use the new XML-page format
                    mCurrentValueStack.push(mCurrentValueMap);
                    // The new format starts an empty map for the child that holds its non-special
                    // attributes; the child is added to its parent only when it closes, in
                    // endElement.
                    mCurrentValueMap = new HashMap();

                    for(int i=0; i<attrCount; i++) {
                        String attrName = aAttrList.getLocalName(i);
                        String attrVal = aAttrList.getValue(i);

                        if (!SOAPUtils.isNamespaceSpecial(aAttrList.getURI(i))) {
                            if (oLog.isDebugEnabled())
                                oLog.debug("Adding attribute value to value map, name='" + attrName + "', value='" + attrVal + "'");

                            mCurrentValueMap.put(attrName, attrVal);
                        }
                    }
                }
                break;
            case SCOPE_ARRAY:
                // Each direct child of an array element is one item; deeper elements inside an
                // item only raise mObjectDepth.
                mCurrentScope = SCOPE_ARRAY_ITEM;
                break;
            case SCOPE_ARRAY_ITEM:
                mObjectDepth++;
                break;
        }

        if (oLog.isDebugEnabled())
            oLog.debug("Leaving startElement, scope=" + getCurrentScopeName() + ", element=" + aLocalName);
    }

    /**
     * This handler method is called by the SAX parser when it encounters an end-element
     * marker in the XML document.
     *
     * @param aNamespaceURI The namespace URI of the element
     * @param aLocalName The name of the element
     * @param aQName The qualified name of the element
     * @exception SAXException Indicates an XML parse error with the SOAP input document
     */
    public void endElement(String aNamespaceURI, String aLocalName, String aQName) throws SAXException {
        if (oLog.isDebugEnabled())
            oLog.debug("Entering endElement, scope=" + getCurrentScopeName() + ", element=" + aLocalName);

        // The closing qualified name must equal the most recently opened one.
        String currentName = (String) mElemNameStack.pop();
        if (currentName == null || !currentName.equals(aQName))
            throw new SAXException("SOAP request document is not well-formed");

        switch(mCurrentScope) {
            case SCOPE_ENVELOPE:
                mCurrentScope = SCOPE_BASE;
                break;
            case SCOPE_HEADER:
                mHeaderIsParsed = true;
                mCurrentScope = SCOPE_ENVELOPE;
                break;
            case SCOPE_HEADER_ENTRY:
                // Only the closing tag of the entry itself records the header; nested closing tags
                // just lower mObjectDepth.
                if (mObjectDepth == 0) {
                    mCurrentScope = SCOPE_HEADER;

                    // Set child element indicator
                    if (mHasChildren)
                        mCurrentValueBuf = new StringBuilder();
                    // If a nested element closed inside the entry, the buffer was emptied, so
                    // nested or mixed content gives an empty header value.
                    mHasChildren = true;

                    // Set or add to current header entry's value
                    String stringVal = mCurrentValueBuf.toString();

                    // Text is trimmed unless the deployment asks to preserve white space; the same
                    // rule applies to parameter, page and array item values.
                    if (!ServiceDeploymentUtils.getSOAPServicePreserveWhiteSpaces()) {
                        stringVal = stringVal.trim();
                    }

                    mCurrentValueBuf = new StringBuilder();

                    // The header value is keyed by the entry's local name, without its namespace
                    // or prefix.
                    mServiceAPI.setRequestHeader(aLocalName, stringVal);
                }
                else {
                    mObjectDepth--;
                }
                break;
            case SCOPE_METHOD:
                // Closing the method element returns to SCOPE_BODY with mMethodIsParsed set, so
                // later Body children are read as multi-referenced values.
                mMethodIsParsed = true;
                mCurrentScope = SCOPE_BODY;
                break;
            case SCOPE_BODY:
                // Resolve parameter values
                Iterator paramNameIter = mParamNameList.iterator();
                while (paramNameIter.hasNext()) {
                    String paramName = (String)paramNameIter.next();
                    // A parameter that already has a direct value, including a null from nil, is
                    // kept and not resolved by reference.
                    if (mParamValueMap.containsKey(paramName)) {
                    	continue;
                    }
                    String hrefAttr = (String)mHrefIdMap.get(paramName);
                    if (hrefAttr==null) {
                        throw new SAXException("could not resolve href value for SOAP request parameter '" + paramName + "'");
                    }
                    Object paramValue = mMultirefValueMap.get(hrefAttr.substring(1));
                    if (paramValue==null) {
                        throw new SAXException("could not resolve value for SOAP request parameter '" + paramName + "' with href attribute '" + hrefAttr + "'");
                    }
                    mParamValueMap.put(paramName, paramValue);
                }

                // Add parameter values to the request parameter list in the correct order
                paramNameIter = mParamNameList.iterator();
                while (paramNameIter.hasNext()) {
                    String paramName = (String)paramNameIter.next();
                    Object paramValue = mParamValueMap.get(paramName);
                    if (oLog.isDebugEnabled())
                        oLog.debug("Adding SOAP request parameter value '" + paramValue + "'");
                    mServiceAPI.addRequestParameter(paramValue);
                }

                // The Body is complete, so startElement now rejects any further Header or Body
                // element.
                mBodyIsParsed = true;
                mCurrentScope = SCOPE_ENVELOPE;
                break;
            case SCOPE_PARAM:
                // A parameter that had child elements loses its trailing text here, because its
                // content is already in mCurrentValueMap.
                if (mHasChildren)
                    mCurrentValueBuf = new StringBuilder();
                mHasChildren = true;

                // An href parameter stores nothing now; it is resolved when the Body closes.
                if (!mHasHrefAttr) {
                    // This is not a multi-ref parameter or value
                    Object paramValue = null;
                    String stringVal = mCurrentValueBuf.toString();
                    if (!ServiceDeploymentUtils.getSOAPServicePreserveWhiteSpaces()) {
                        stringVal = stringVal.trim();
                    }
                    mCurrentValueBuf = new StringBuilder();

                    if (mHasNullValue) {
                        if (stringVal.length() > 0)
                            throw new SAXException("null element '" + aLocalName + "' contains unexpected character content");

                        mHasNullValue = false;
                    }
                    else if (mCurrentValueMap.size() > 0) {
                        /**
                         * For inbound map data, just add the
                         * string data as a "Value" entry in the map, if it exists
                         * Otherwise use the map as the actual parameter value
                         */
                        if (stringVal.length() > 0) {
                            mCurrentValueMap.put("Value", stringVal);
                        }
                        paramValue = mCurrentValueMap;
                    }
                    else {
                        // Make adjustment if mCurrentParamType is "anyType"
                        // Map to "Object" data type ...
                        String tempType = mCurrentParamType;
                        if (mServiceAPI.getServiceType().equals("EJB") && tempType.equals("anyType")) {
                            tempType = "Object";
                        }

                        // For inbound scalar data, parse the data according to the declared type
                        paramValue = parseXSDValue(stringVal, tempType);
                    }

                    // Only values that follow the method element carry an id here; those go to
                    // mMultirefValueMap, and ordinary parameters are stored under their own name.
                    if (mIdAttrValue == null) {
                        mParamValueMap.put(aLocalName, paramValue);
                    }
                    else {
                        mMultirefValueMap.put(mIdAttrValue, paramValue);
                    }
                }

                // Returns to the scope the parameter was opened from.
                if (mMethodIsParsed)
                    mCurrentScope = SCOPE_BODY;
                else
                    mCurrentScope = SCOPE_METHOD;
                break;
            case SCOPE_PAGE:
                if (mHasChildren)
                    mCurrentValueBuf = new StringBuilder();
                mHasChildren = true;

                String stringVal = mCurrentValueBuf.toString();
                if (!ServiceDeploymentUtils.getSOAPServicePreserveWhiteSpaces()) {
                    stringVal = stringVal.trim();
                }

                mCurrentValueBuf = new StringBuilder();

                Object newObjectVal = null;
                Map lastValueMap = null;

                // A nil page element was never pushed, so nothing is popped; the new format then
                // stores null under the element name, while the old format stores nothing for it.
                if (mHasNullValue) {
                    if (stringVal.length() > 0)
                        throw new SAXException("null element '" + aLocalName + "' contains unexpected character content");

                    mHasNullValue = false;
                }
                else {
                    if (oLog.isDebugEnabled())
                        oLog.debug("Popping value stack");
                    lastValueMap = mCurrentValueMap;
                    mCurrentValueMap = (Map) mCurrentValueStack.pop();
                }

                // In the old format the child map was already inserted by startElement, so only
                // non-empty text is stored, and a leaf's text replaces its empty map under the
                // same key.
                if (gOldXMLPageFormat) {
                    // add the element to the map by it's key
                    if (stringVal.length() > 0) {
                        if (oLog.isDebugEnabled())
                            oLog.debug("Adding string value to value map, key='" + mCurrentKeyValue + "', value='" + stringVal + "'");

                        mCurrentValueMap.put(mCurrentKeyValue, stringVal);
                    }
                }
                else {
                    //
                    // If the last map has something in it, then treat these values as a page.
                    // Otherwise, they are just a standard element and should be handled accordingly.
                    // Add string data as a "Value" entry if this is a map.
                    //

                    if (lastValueMap != null) {
                        // A child with attributes or children becomes its map, plus its text under
                        // 'Value'; a child with neither becomes its text, so <qty>3</qty> adds
                        // 'qty' as the string "3", never parsed by type.
                        if (lastValueMap.size() > 0) {
                            // put the value in the "Value" entry if there is room
                            if (stringVal.length() > 0) {
                                lastValueMap.put("Value", stringVal);
                            }
                            newObjectVal = lastValueMap;
                        } else {
                            newObjectVal = stringVal;
                        }
                    }

                    if (oLog.isDebugEnabled()) {
                        if (newObjectVal == null){
                            oLog.debug("Adding null value to value map, key='" + aLocalName + "'");
                        }
                        else {
                            oLog.debug("Adding " + newObjectVal.getClass().getName() + " value to value map, key='" + aLocalName + "', value='" + newObjectVal + "'");
                        }
                    }


                    // Check to see if the value already exists
                    if (mCurrentValueMap.containsKey(aLocalName)) {
                        Object objectVal = mCurrentValueMap.get(aLocalName);

                        if (objectVal instanceof List) {
                            // Append to existing array
                            ((List) objectVal).add(newObjectVal);
                        }
                        else {
                            // Insert new array with original and current values
                            List newLinkedList = new LinkedList();
                            newLinkedList.add(objectVal);
                            newLinkedList.add(newObjectVal);
                            mCurrentValueMap.put(aLocalName, newLinkedList);
                        }
                    }
                    else {
                        // Add the new scalar value to the map
                        mCurrentValueMap.put(aLocalName, newObjectVal);
                    }
                }

                // The stack is empty only after popping back to the parameter's own map, meaning
                // the closing element was a direct child of the parameter, so parsing returns to
                // SCOPE_PARAM.
                if (mCurrentValueStack.empty()) {
                    // Return scope to PARAM
                    mCurrentScope = SCOPE_PARAM;
                }
                break;
            case SCOPE_ARRAY:
                // The array is trimmed to the items actually read, so fewer items than declared
                // give a shorter array, and no items give an array of length zero.
                mCurrentArrayValue = resizeArray(mCurrentArrayValue, mCurrentArrayIndex);
                if (mIdAttrValue == null) {
                    mParamValueMap.put(aLocalName, mCurrentArrayValue);
                }
                else {
                    mMultirefValueMap.put(mIdAttrValue, mCurrentArrayValue);
                }

                // Array state is cleared so that the next array parameter starts fresh.
                mCurrentArrayValue = null;
                mCurrentArrayLength = 0;
                mCurrentArrayIndex = 0;

                mCurrentScope = SCOPE_METHOD;
                break;
            case SCOPE_ARRAY_ITEM:
                if (mHasChildren)
                    mCurrentValueBuf = new StringBuilder();
                mHasChildren = true;

                // Only the item's own closing tag stores a value; nested closings inside the item
                // just lower mObjectDepth, and their text is lost because mHasChildren empties the
                // buffer.
                if (mObjectDepth == 0) {
                    // The declared length is a hard limit checked before any parsing: with
                    // arrayType 'xsd:int[2]' a third item is rejected.
                    if (mCurrentArrayIndex == mCurrentArrayLength) {
                        throw new SAXException("number of array items is greater than declared array length");
                    }

                    String arrayVal = mCurrentValueBuf.toString();
                    if (!ServiceDeploymentUtils.getSOAPServicePreserveWhiteSpaces()) {
                        arrayVal = arrayVal.trim();
                    }
                    mCurrentValueBuf = new StringBuilder();

                    if(oLog.isDebugEnabled()){
                        oLog.debug("Adding array value '" + arrayVal + "'");
                    }

                    // Make adjustment if mCurrentParamType is "anyType"
                    // Map to "Object" data type ...
                    String tempType = mCurrentParamType;
                    if (mServiceAPI.getServiceType().equals("EJB") && tempType.equals("anyType")) {
                        tempType = "Object";
                    }

                    // Add the new array item value to the array object
                    Object arrayItem = parseXSDValue(arrayVal, tempType);
                    // Capacity doubles when full, starts at 1 from an empty array and never passes
                    // the declared length: for a declared length of 5 it goes 0, 1, 2, 4, 5. The
                    // long arithmetic keeps the doubling from overflowing int.
                    int capacity = Array.getLength(mCurrentArrayValue);
                    if (mCurrentArrayIndex == capacity)
                        mCurrentArrayValue = resizeArray(mCurrentArrayValue, (int) Math.min(mCurrentArrayLength, Math.max(1L, capacity * 2L)));
                    // The item goes into the next slot through the setter for its type; for 'int',
                    // Array.setInt receives the Integer produced by Integer.valueOf.
                    appendArrayItem(mCurrentArrayValue, tempType, mCurrentArrayIndex, arrayItem);

                    // Increment the array index
                    mCurrentArrayIndex += 1;

                    mCurrentScope = SCOPE_ARRAY;
                }
                else {
                    mObjectDepth--;
                }
                break;
        }

        if (oLog.isDebugEnabled())
            oLog.debug("Leaving endElement, scope=" + getCurrentScopeName() + ", element=" + aLocalName);
    }

    /**
     * This handler method is called by the SAX parser when it encounters character data
     * inside an element in the XML document.
     *
     * @param aData The character data array
     * @param aStartIdx Starting index of the array
     * @param aLength The number of characters in the array
     * @exception SAXException Indicates an XML parse error with the SOAP input document
     */
    public void characters(char[] aData, int aStartIdx, int aLength) throws SAXException {
        // Text is collected only inside header entries, parameters, pages and arrays, so
        // whitespace between the Envelope, Header, Body and method elements is ignored; the parser
        // may split one text node across several calls, so the chunks are appended.
        switch(mCurrentScope) {
            case SCOPE_HEADER_ENTRY:
            case SCOPE_PARAM:
            case SCOPE_PAGE:
            case SCOPE_ARRAY:
            case SCOPE_ARRAY_ITEM:
                mCurrentValueBuf.append(aData, aStartIdx, aLength);
                break;
        }
    }

    /**
     * This handler method is called by the SAX parser when it has parsed the entire XML
     * document.
     *
     * @exception SAXException Indicates an XML parse error with the SOAP input document
     */
    public void endDocument() throws SAXException {
        // An element still open at the end of the document means closing tags were missing.
        if (!mElemNameStack.isEmpty())
            throw new SAXException("SOAP request document is not well-formed");
    }

    /**
     * Used only in debug log messages.
     */
    private String getCurrentScopeName() {
       switch(mCurrentScope) {
           case SCOPE_BASE: return "BASE";
           case SCOPE_ENVELOPE: return "ENVELOPE";
           case SCOPE_HEADER: return "HEADER";
           case SCOPE_HEADER_ENTRY: return "HEADER_ENTRY";
           case SCOPE_BODY: return "BODY";
           case SCOPE_METHOD: return "METHOD";
           case SCOPE_PARAM: return "PARAM";
           case SCOPE_PAGE: return "PAGE";
           case SCOPE_ARRAY: return "ARRAY";
           case SCOPE_ARRAY_ITEM: return "ARRAY_ITEM";
           default: return "";
       }
    }

    /**
     * Returns the same array when the length is unchanged; otherwise it copies into a new array of
     * the same component type, truncating or zero-filling, so primitive arrays stay primitive.
     */
    private static Object resizeArray(Object aArrayVal, int aNewLength) {
        int oldLength = Array.getLength(aArrayVal);
        if (oldLength == aNewLength)
            return aArrayVal;
        Object newArray = Array.newInstance(aArrayVal.getClass().getComponentType(), aNewLength);
        System.arraycopy(aArrayVal, 0, newArray, 0, Math.min(oldLength, aNewLength));
        return newArray;
    }

    /**
     * Every failure, including an unknown type or a value the setter cannot take, surfaces as one
     * SAXException whose cause is the original exception; the SAXException for an unknown type is
     * itself wrapped this way.
     */
    private static void appendArrayItem(Object aArrayVal, String aArrayType, int aArrayIndex, Object aArrayItem) throws SAXException {
        try {
            Method arrayMethod = (Method) gArrayMethodMap.get(aArrayType);
            if (arrayMethod == null)
                throw new SAXException("unrecognized array type: " + aArrayType);

            Object[] methodArgs = new Object[3];
            methodArgs[0] = aArrayVal;
            methodArgs[1] = IntegerPool.get(aArrayIndex);
            methodArgs[2] = aArrayItem;

            // The setters are static, so the target is null; Method.invoke unboxes the item for
            // the primitive setters and rejects a mismatched argument type with
            // IllegalArgumentException.
            arrayMethod.invoke((Object) null, methodArgs);
        }
        catch(Exception e) {
            throw new SAXException("couldn't set array item value", e);
        }
    }

    /**
     * Converts element text to the Java value for an XSD type name: a null value gives an empty
     * string whatever the type, 'string' returns the text unchanged, and other types go through
     * gWrapperMethodMap, so 'int' with "42" yields the Integer 42 and 'date' yields a Date from
     * PRDateFormat.parseXSDDate.
     */
    public static Object parseXSDValue(String aVal, String aType) throws SAXException {
        if (aVal == null)
            return "";

        // Leave values of type string untouched
        if (aType.equals("string"))
            return aVal;

        Exception ee = null;
        String targetType = null;
        try {
            Method parseMethod = (Method) gWrapperMethodMap.get(aType);
            if (parseMethod == null)
                throw new SAXException("unrecognized type: " + aType);

            // The return type name is kept only for the debug and error messages.
            targetType = parseMethod.getReturnType().getName();

            if (oLog.isDebugEnabled())
                oLog.debug("Deserializing inbound data value of type '" + aType + "' to java object value of type " + FunctionExecutionUtils.decodeArrayType(targetType));

            // The parse methods are static, so they are invoked with a null target.
            return parseMethod.invoke((Object) null, new Object[] { aVal });
        }
        catch(Exception e) {
            ee = e;
        }
        // A failure thrown by the parse method arrives wrapped in InvocationTargetException, and
        // the underlying exception, such as a NumberFormatException for the 'int' text "abc",
        // becomes the cause instead; for an unknown type targetType is still null in the message.
        if (ee instanceof InvocationTargetException) {
            Throwable cause = ((InvocationTargetException)ee).getTargetException();
            if (cause != null && cause instanceof Exception) {
                ee = (Exception)cause;
            }
        }
        throw new SAXException("couldn't deserialize inbound data value '" + aVal + "' to java object value of type " + targetType, ee);
    }
}
