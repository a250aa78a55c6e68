/*
 * Parses a SOAP request envelope from SAX events and passes the result to a ServiceAPI: each
 * Header child becomes a request header, and each child of the Body's first element becomes a
 * request parameter. A scope byte records where the parser is: envelope, header, body, method,
 * parameter, nested page, array or array item. startElement advances that scope, endElement
 * unwinds it, and characters fills a shared text buffer in the scopes that carry values. Parameter
 * values become strings, parsed scalars, typed arrays or nested maps, using static tables built
 * once that map schema type names to parse methods, array setters and array component classes.
 * Body children that follow the method element are stored by their id, so href references are
 * resolved only when Body closes; the parameters are then handed to the service in document order.
 * Collections such as the parameter name list are never cleared, so each document needs a new
 * instance.
 */
package com.lanritec.belvarex.services.soap;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.services.ServiceAPI;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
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
 * SAX-based document handler that parses the header entries and the method element of a SOAP request body.
 * <p>
 * Header entries are passed to the service as request headers. The parameters of the method element are
 * deserialized into scalar values, arrays (SOAP-encoded <code>arrayType</code>) or nested maps of element
 * values, resolving multi-reference <code>href</code> values, and are then added to the service as request
 * parameters.
 * 
 * <TABLE BORDER="1" WIDTH="100%" SUMMARY="">
 * <TR>
 * <TH COLSPAN="2">RE-USE NOTES</TH>
 * </TR>
 * <TD>single-THREADED</TD>
 * <TD>This class is NOT thread-safe. The application must perform explicit synchronization
 * around concurrent usage of a given instance of this class or develop a pooling mechanism to
 * support multiple processing threads.</TD>
 * <TR>
 * <TD>RE-INIT</TD>
 * <TD>This class is NOT (re-)initialized for subsequent processing. The application must create
 * a new instance for each processing session.</TD>
 * </TABLE>
 */

public class SOAPRequestHandler extends DefaultHandler {
    public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: SOAPRequestHandler.java,v 1.5 2006/05/09 19:09:15 jdoe Exp $");

    /**
     * Shared logger. Nearly every step is guarded by isDebugEnabled, so the message buffers are
     * only built when debug output is on.
     */
    private static final LogHelper oLog;

    /**
     * Scope states of the parser. BASE leads to ENVELOPE, which leads to HEADER (then
     * HEADER_ENTRY) or BODY. BODY leads to METHOD and then PARAM, and PARAM leads either to PAGE
     * for nested child elements or to ARRAY and then ARRAY_ITEM for SOAP-encoded arrays.
     * endElement walks the same chain backwards.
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
     * Maps a schema type name such as "int" or "dateTime" to a static method that takes the
     * element text as a String and returns the Java value. parseXSDValue invokes it reflectively
     * with a null target.
     */
    private static final Map gWrapperMethodMap;
    /**
     * Maps an array item type name to the java.lang.reflect.Array setter used by appendArrayItem.
     * Primitive types use the typed setters, and all other types use the generic set(Object, int,
     * Object).
     */
    private static final Map gArrayMethodMap;
    /**
     * Maps an array item type name to the component class passed to Array.newInstance when an
     * arrayType attribute is seen. A type missing here is rejected before any item is read.
     */
    private static final Map gArrayTypeMap;

    /**
     * Read once during class initialization, so a change to the setting only affects the class
     * after it is loaded again. When true, nested elements are keyed by element name, or by a key
     * attribute for "rowdata", and keep only their trimmed text. When false, they keep their
     * attributes and children, and repeated names are collected into lists.
     */
    private static final boolean gOldXMLPageFormat;

    /**
     * Supplies the expected method name and the service type, and receives every header and
     * parameter parsed here.
     */
    private ServiceAPI mServiceAPI = null;

    /**
     * Qualified names of the open elements. endElement pops one per call and compares it with the
     * closing name, and endDocument requires the stack to be empty.
     */
    private Stack mElemNameStack = new Stack();
    /**
     * Prefix to namespace URI mappings from startPrefixMapping. Entries stay for the whole
     * document, and a later mapping of the same prefix replaces the earlier one. They are used
     * only to decide whether an xsi:type prefix names a built-in schema type.
     */
    private Map mNamespaceMap = new HashMap();

    /**
     * Local names of the method's child elements, in document order. This order, and not the order
     * of values in the map, decides the order of addRequestParameter calls. A repeated name
     * appears more than once here.
     */
    private List mParamNameList = new ArrayList();
    /**
     * Parameter name to value. It also receives Body-level elements after the method element that
     * carry no id, keyed by their local name.
     */
    private Map mParamValueMap = new HashMap();
    /**
     * Values of Body-level elements after the method element, keyed by their id attribute without
     * a leading '#'. These are the targets of href references.
     */
    private Map mMultirefValueMap = new HashMap();
    /**
     * Parameter local name to its raw href value, including the leading '#'. Read when Body closes
     * to find the parameter's value in mMultirefValueMap.
     */
    private Map mHrefIdMap = new HashMap();

    /**
     * Count of elements nested inside a header entry or an array item. While it is above zero,
     * their end events only decrement it, so only the outermost element's end completes the entry
     * or item. Both scopes share this counter.
     */
    private int mObjectDepth = 0;
    /**
     * False while parsing the method element. Once it ends, later Body children are treated as
     * referenced values instead of parameters.
     */
    private boolean mMethodIsParsed = false;
    /**
     * Set when xsi:type resolves to the SOAP encoding or an XML Schema namespace. The value must
     * then be plain text: child elements are rejected and attributes are not copied into the value
     * map.
     */
    private boolean mHasSimpleType = false;
    /**
     * Marks a parameter whose value comes from an href reference. Its end event stores nothing,
     * and the value is filled in when Body closes.
     */
    private boolean mHasHrefAttr = false;
    /**
     * id of the current Body-level element after the method, or null for a method parameter. It
     * decides whether a finished value goes to the parameter map or the multiref map.
     */
    private String mIdAttrValue = null;

    private byte mCurrentScope = SCOPE_BASE;
    /**
     * Text collected by characters for the current header entry, parameter, page or array item.
     * SAX may deliver one text node in several calls, which is why the text is appended and only
     * trimmed at the element's end.
     */
    private StringBuffer mCurrentValueBuf = null;
    /**
     * Parent maps saved while descending into nested child elements of a parameter. Its depth
     * equals the current nesting below the parameter element, and when it empties the scope
     * returns to PARAM.
     */
    private Stack mCurrentValueStack = null;
    /**
     * Type name used to convert the parameter text: the local part of xsi:type, the item type of
     * soapenc:arrayType, or "string" by default.
     */
    private String mCurrentParamType = null;
    private Map mCurrentValueMap = null;
    /**
     * Key for the current nested map in the legacy format. It is overwritten by each nested start,
     * so the value stored at an end event uses the key from the most recent start.
     */
    private String mCurrentKeyValue = null;

    /**
     * Array created when arrayType is parsed. Items fill it from index 0 upward, and slots never
     * filled keep the component type's default value (0, false or null).
     */
    private Object mCurrentArrayValue = null;
    private int mCurrentArrayLength = 0;
    private int mCurrentArrayIndex = 0;

    /**
     * Class objects filled in on first use by the ternary expressions in the static initializer.
     * Each lookup is done once and the result is reused by later expressions.
     */
    static Class soapRequestHandlerClass;
    static Class stringClass;
    static Class byteClass;
    static Class shortClass;
    static Class integerClass;
    static Class longClass;
    static Class floatClass;
    static Class doubleClass;
    static Class booleanClass;
    static Class soapUtilsClass;
    static Class prDateFormatClass;
    static Class serviceHelperClass;
    static Class objectClass;
    static Class arrayClass;
    static Class bigIntegerClass;
    static Class bigDecimalClass;
    static Class dateClass;

    static {
        // The logger is created first, because the catch below logs through it if a method lookup
        // fails.
        oLog = new LogHelper(soapRequestHandlerClass == null ? (soapRequestHandlerClass = loadClass("com.lanritec.belvarex.services.soap.SOAPRequestHandler"))
                : soapRequestHandlerClass);
        gWrapperMethodMap = new HashMap();
        gArrayMethodMap = new HashMap();
        gArrayTypeMap = new HashMap();

        // One try covers every lookup. If one getMethod fails, the puts after it never run, and
        // those types are then reported as unrecognized when a value of that type arrives. A
        // loadClass failure instead throws NoClassDefFoundError out of the static initializer, and
        // the class fails to initialize.
        try {
            gWrapperMethodMap.put("byte", (byteClass == null ? (byteClass = loadClass("java.lang.Byte")) : byteClass).getMethod("valueOf", new Class[] { stringClass
                    == null ? (stringClass = loadClass("java.lang.String")) : stringClass }));
            gWrapperMethodMap.put("short", (shortClass == null ? (shortClass = loadClass("java.lang.Short")) : shortClass).getMethod("valueOf", new Class[] { stringClass
                    == null ? (stringClass = loadClass("java.lang.String")) : stringClass }));
            gWrapperMethodMap.put("int", (integerClass == null ? (integerClass = loadClass("java.lang.Integer")) : integerClass).getMethod("valueOf", new Class[] { stringClass
                    == null ? (stringClass = loadClass("java.lang.String")) : stringClass }));
            gWrapperMethodMap.put("long", (longClass == null ? (longClass = loadClass("java.lang.Long")) : longClass).getMethod("valueOf", new Class[] { stringClass
                    == null ? (stringClass = loadClass("java.lang.String")) : stringClass }));
            gWrapperMethodMap.put("float", (floatClass == null ? (floatClass = loadClass("java.lang.Float")) : floatClass).getMethod("valueOf", new Class[] { stringClass
                    == null ? (stringClass = loadClass("java.lang.String")) : stringClass }));
            gWrapperMethodMap.put("double", (doubleClass == null ? (doubleClass = loadClass("java.lang.Double")) : doubleClass).getMethod("valueOf", new Class[] {
                    stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass }));
            gWrapperMethodMap.put("boolean", (booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass).getMethod("valueOf", new Class[] {
                    stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass }));
            // "integer" and "decimal" use parse helpers instead of a valueOf method, and their
            // array component types below are BigInteger and BigDecimal.
            gWrapperMethodMap.put("integer", (soapUtilsClass == null ? (soapUtilsClass = loadClass("com.lanritec.belvarex.services.soap.SOAPUtils")) : soapUtilsClass).getMethod(
                    "parseIntegerValue", new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass }));
            gWrapperMethodMap.put("decimal", (soapUtilsClass == null ? (soapUtilsClass = loadClass("com.lanritec.belvarex.services.soap.SOAPUtils")) : soapUtilsClass).getMethod(
                    "parseDecimalValue", new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass }));
            gWrapperMethodMap.put("date", (prDateFormatClass == null ? (prDateFormatClass = loadClass("com.lanritec.belvarex.pub.util.PRDateFormat")) : prDateFormatClass).getMethod(
                    "parseXSDDate", new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass }));
            gWrapperMethodMap.put("dateTime", (prDateFormatClass == null ? (prDateFormatClass = loadClass("com.lanritec.belvarex.pub.util.PRDateFormat")) : prDateFormatClass).getMethod(
                    "parseXSDDateTime", new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass }));
            gWrapperMethodMap.put("time", (prDateFormatClass == null ? (prDateFormatClass = loadClass("com.lanritec.belvarex.pub.util.PRDateFormat")) : prDateFormatClass).getMethod(
                    "parseXSDTime", new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass }));
            // base64Binary has a parse method but no entry in the array maps. A scalar of this
            // type decodes to a byte array, while an array declared with this item type is
            // rejected as an unrecognized array type.
            gWrapperMethodMap.put("base64Binary", loadClass("com.lanritec.belvarex.pub.util.Base64Util")
                    .getMethod("decodeToByteArray",
                            new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass }));
            // Object values are deserialized Java objects
            gWrapperMethodMap.put("Object", (serviceHelperClass == null ? (serviceHelperClass = loadClass("com.lanritec.belvarex.services.ServiceHelper")) : serviceHelperClass).getMethod(
                    "deserializeObject", new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass }));

            // Strings use the generic Array.set. For primitives, the typed setters receive the
            // boxed value returned by the parse method, such as an Integer from Integer.valueOf,
            // and Method.invoke unboxes it into the primitive parameter.
            gArrayMethodMap.put("string", (arrayClass == null ? (arrayClass = loadClass("java.lang.reflect.Array")) : arrayClass)
                    .getMethod("set", new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, Integer.TYPE,
                            objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass }));
            gArrayMethodMap.put("byte", (arrayClass == null ? (arrayClass = loadClass("java.lang.reflect.Array")) : arrayClass)
                    .getMethod("setByte",
                            new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, Integer.TYPE, Byte.TYPE }));
            gArrayMethodMap.put("short", (arrayClass == null ? (arrayClass = loadClass("java.lang.reflect.Array")) : arrayClass).getMethod("setShort",
                    new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, Integer.TYPE, Short.TYPE }));
            gArrayMethodMap.put("int", (arrayClass == null ? (arrayClass = loadClass("java.lang.reflect.Array")) : arrayClass).getMethod("setInt",
                    new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, Integer.TYPE, Integer.TYPE }));
            gArrayMethodMap.put("long", (arrayClass == null ? (arrayClass = loadClass("java.lang.reflect.Array")) : arrayClass).getMethod("setLong",
                    new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, Integer.TYPE, Long.TYPE }));
            gArrayMethodMap.put("float", (arrayClass == null ? (arrayClass = loadClass("java.lang.reflect.Array")) : arrayClass).getMethod("setFloat",
                    new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, Integer.TYPE, Float.TYPE }));
            gArrayMethodMap.put("double", (arrayClass == null ? (arrayClass = loadClass("java.lang.reflect.Array")) : arrayClass).getMethod("setDouble",
                    new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, Integer.TYPE, Double.TYPE }));
            gArrayMethodMap.put("boolean", (arrayClass == null ? (arrayClass = loadClass("java.lang.reflect.Array")) : arrayClass).getMethod("setBoolean",
                    new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, Integer.TYPE, Boolean.TYPE }));
            // Big numbers, dates and Objects are stored as objects, so the generic set is enough.
            // The component types registered below make Array.set accept them.
            gArrayMethodMap.put("integer", (arrayClass == null ? (arrayClass = loadClass("java.lang.reflect.Array")) : arrayClass).getMethod("set",
                    new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, Integer.TYPE,
                            objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass }));
            gArrayMethodMap.put("decimal", (arrayClass == null ? (arrayClass = loadClass("java.lang.reflect.Array")) : arrayClass).getMethod("set",
                    new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, Integer.TYPE,
                            objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass }));
            gArrayMethodMap.put("date", (arrayClass == null ? (arrayClass = loadClass("java.lang.reflect.Array")) : arrayClass).getMethod("set",
                    new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, Integer.TYPE,
                            objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass }));
            gArrayMethodMap.put("dateTime", (arrayClass == null ? (arrayClass = loadClass("java.lang.reflect.Array")) : arrayClass).getMethod("set",
                    new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, Integer.TYPE,
                            objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass }));
            gArrayMethodMap.put("time", (arrayClass == null ? (arrayClass = loadClass("java.lang.reflect.Array")) : arrayClass).getMethod("set",
                    new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, Integer.TYPE,
                            objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass }));
            gArrayMethodMap.put("Object", (arrayClass == null ? (arrayClass = loadClass("java.lang.reflect.Array")) : arrayClass).getMethod("set",
                    new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass, Integer.TYPE,
                            objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass }));
        } catch (NoSuchMethodException nsme) {
            // Parsing continues with partial tables. Each type whose entry is missing fails later
            // with an "unrecognized" SAXException.
            oLog.warn("Couldn't resolve parse method", nsme);
        }

        // Component types for Array.newInstance. The three date and time types all share
        // java.util.Date as their component type.
        gArrayTypeMap.put("string", stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass);
        gArrayTypeMap.put("byte", Byte.TYPE);
        gArrayTypeMap.put("short", Short.TYPE);
        gArrayTypeMap.put("int", Integer.TYPE);
        gArrayTypeMap.put("long", Long.TYPE);
        gArrayTypeMap.put("float", Float.TYPE);
        gArrayTypeMap.put("double", Double.TYPE);
        gArrayTypeMap.put("boolean", Boolean.TYPE);
        gArrayTypeMap.put("integer", bigIntegerClass == null ? (bigIntegerClass = loadClass("java.math.BigInteger")) : bigIntegerClass);
        gArrayTypeMap.put("decimal", bigDecimalClass == null ? (bigDecimalClass = loadClass("java.math.BigDecimal")) : bigDecimalClass);
        gArrayTypeMap.put("date", dateClass == null ? (dateClass = loadClass("java.util.Date")) : dateClass);
        gArrayTypeMap.put("dateTime", dateClass == null ? (dateClass = loadClass("java.util.Date")) : dateClass);
        gArrayTypeMap.put("time", dateClass == null ? (dateClass = loadClass("java.util.Date")) : dateClass);

        // array of Objects
        gArrayTypeMap.put("Object", objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);

        // selects the legacy layout for nested element values
        gOldXMLPageFormat = Settings.getAsBoolean("services/soap/oldxmlpageformat", false);
    }

    /**
     * Constructor.
     * 
     * @param aServiceAPI service interface context for SOAP document parsing
     */
    public SOAPRequestHandler(ServiceAPI aServiceAPI) {
        // The ServiceAPI is used throughout parsing: it is asked for the method name and service
        // type, and it receives headers and parameters as they become final.
        mServiceAPI = aServiceAPI;
    }

    // ////////////////////////////////////////////////////////////////////////
    // ContentHandler methods
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Stores the namespace prefix to URI mapping.
     * 
     * @param aPrefix namespace prefix
     * @param aNamespaceURI namespace URI
     * @exception SAXException thrown to stop parsing
     */
    public void startPrefixMapping(String aPrefix, String aNamespaceURI) throws SAXException {
        // SAX reports the default namespace with an empty prefix. An unprefixed xsi:type value
        // therefore looks up "" and resolves to the default namespace when one is declared.
        if (oLog.isDebugEnabled())
            oLog.debug(new StringBuffer("Mapping prefix '").append(aPrefix).append("' to namespace URI '").append(aNamespaceURI).append("'").toString());

        mNamespaceMap.put(aPrefix, aNamespaceURI);
    }

    /**
     * Processes parsing events for an element that starts a SOAP document element.
     * 
     * @param aNamespaceURI SOAP element namespace URI
     * @param aLocalName SOAP element local name
     * @param aQName SOAP element qualified name
     * @param aAttrList element's attribute list
     * @exception SAXException thrown to stop parsing
     */
    public void startElement(String aNamespaceURI, String aLocalName, String aQName, Attributes aAttrList) throws SAXException {
        if (oLog.isDebugEnabled())
            oLog.debug(new StringBuffer("Entering startElement, scope=").append(getCurrentScopeName()).append(", element=").append(aLocalName).toString());

        // The count is read once, up front, and both attribute loops below use it.
        int attrCount = aAttrList.getLength();

        // The name is pushed for every element in every scope, so each start has exactly one pop
        // in endElement.
        mElemNameStack.push(aQName);

        switch (mCurrentScope) {
        case SCOPE_BASE:
            // Only the SOAP 1.1 envelope namespace is accepted. An envelope in any other
            // namespace, SOAP 1.2 included, is rejected at its first element.
            if (!aNamespaceURI.equals("http://schemas.xmlsoap.org/soap/envelope/"))
                throw new SAXException(new StringBuffer("invalid namespace URI for SOAP envelope element '").append(aLocalName).append("': ").append(aNamespaceURI).toString());

            if (!aLocalName.equals("Envelope"))
                throw new SAXException(new StringBuffer("invalid element name for SOAP envelope element: ").append(aLocalName).toString());

            mCurrentScope = SCOPE_ENVELOPE;
            break;

        case SCOPE_ENVELOPE:
            if (!aNamespaceURI.equals("http://schemas.xmlsoap.org/soap/envelope/"))
                throw new SAXException(new StringBuffer("invalid namespace URI for SOAP body element '").append(aLocalName).append("': ").append(aNamespaceURI).toString());

            // Only Header and Body are allowed directly under Envelope. Their order and number are
            // not checked here.
            if (aLocalName.equals("Header"))
                mCurrentScope = SCOPE_HEADER;
            else if (aLocalName.equals("Body"))
                mCurrentScope = SCOPE_BODY;
            else
                throw new SAXException(new StringBuffer("invalid element name for SOAP body element: ").append(aLocalName).toString());
            break;

        // Each direct child of Header becomes one header entry, named by its local name and valued
        // by its trimmed text. The buffer is replaced so that text does not carry over between
        // entries.
        case SCOPE_HEADER:
            mCurrentScope = SCOPE_HEADER_ENTRY;
            mCurrentValueBuf = new StringBuffer();
            break;

        // Text inside nested elements still reaches the same buffer, because characters appends in
        // this scope at any depth. For example, <h><a>x</a><b>y</b></h> yields the header value
        // "xy".
        case SCOPE_HEADER_ENTRY:
            // nested object value, no further processing
            ++mObjectDepth;
            break;

        case SCOPE_BODY:
            // Only the first child of Body is the method element, and its local name must equal
            // the service method name. Every later Body child falls through to the parameter
            // branch as a value that can be referenced by href.
            if (!mMethodIsParsed) {
                if (oLog.isDebugEnabled())
                    oLog.debug(new StringBuffer("Parsing SOAP method element '").append(aLocalName).append("'").toString());

                mCurrentScope = SCOPE_METHOD;
                String serviceMethod = mServiceAPI.getServiceMethod();
                if (!aLocalName.equals(serviceMethod))
                    throw new SAXException(new StringBuffer("the SOAP envelope method element '").append(aLocalName).append("' does not match the service method name '")
                            .append(serviceMethod).append("' specified by the SOAP Action header").toString());
                break;
            }

            // else fall through

        case SCOPE_METHOD:
            // Per-parameter state is reset here, because the same fields serve every parameter and
            // every referenced value in turn.
            mCurrentScope = SCOPE_PARAM;
            mCurrentParamType = "string"; // default param type
            mHasSimpleType = false;
            mHasHrefAttr = false;
            mIdAttrValue = null;
            mCurrentValueBuf = new StringBuffer();

            // href and id are read without a namespace, while xsi:type and soapenc:arrayType must
            // carry their namespace URIs.
            String hrefAttr = aAttrList.getValue("href");
            String idAttr = aAttrList.getValue("id");

            String typeAttr = aAttrList.getValue("http://www.w3.org/2001/XMLSchema-instance", "type");
            String arrayTypeAttr = aAttrList.getValue("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");

            // Only children of the method element are recorded as parameters. Body-level elements
            // after it keep their id so that endElement stores them in the multiref map.
            if (!mMethodIsParsed) {
                if (oLog.isDebugEnabled())
                    oLog.debug(new StringBuffer("Parsing SOAP method parameter '").append(aLocalName).append("'").toString());

                mParamNameList.add(aLocalName);
            }
            else
                mIdAttrValue = idAttr;

            // if not specified, check if declared as 1999 schema type
            if (typeAttr == null)
                typeAttr = aAttrList.getValue("http://www.w3.org/1999/XMLSchema-instance", "type");

            // An href counts only when it starts with '#', and it takes precedence over arrayType.
            // Any other href is ignored, and the element is parsed as an inline value.
            if (hrefAttr != null && hrefAttr.startsWith("#")) {
                if (oLog.isDebugEnabled())
                    oLog.debug(new StringBuffer("SOAP parameter '").append(aLocalName).append("' contains href attribute '").append(hrefAttr).append("'").toString());

                mHasHrefAttr = true;
                mHrefIdMap.put(aLocalName, hrefAttr);
            } else if (arrayTypeAttr != null) {
                mCurrentScope = SCOPE_ARRAY;

                // For example, "xsd:int[3]" gives idx1=3, idx2=7 and idx3=9, so the item type is
                // "int" and the length is 3. "xsd:int[]" gives an empty length, and "xsd:int[2,3]"
                // gives "2,3"; both fail Integer.parseInt and end as SAXExceptions.
                int idx1 = arrayTypeAttr.indexOf(':');
                int idx2 = arrayTypeAttr.indexOf('[', idx1);
                int idx3 = arrayTypeAttr.indexOf(']', idx2);
                if (idx1 < 0 || idx2 < 0 || idx3 < 0)
                    throw new SAXException(new StringBuffer("invalid SOAP array type specification: ").append(arrayTypeAttr).toString());

                mCurrentParamType = arrayTypeAttr.substring(idx1 + 1, idx2);

                String arrayLength = arrayTypeAttr.substring(idx2 + 1, idx3);
                try {
                    mCurrentArrayLength = Integer.parseInt(arrayLength);
                } catch (NumberFormatException nfe) {
                    throw new SAXException(new StringBuffer("invalid array length value for SOAP parameter '").append(aLocalName).append("': ").append(arrayLength).toString());
                }

                if (oLog.isDebugEnabled())
                    oLog.debug(new StringBuffer("Parameter is an array of type '").append(mCurrentParamType).append("', size=").append(mCurrentArrayLength).toString());

                String tempType = mCurrentParamType;

                // if EJB, map anyType to Object type
                if (mServiceAPI.getServiceType().equals("EJB") && tempType.equals("anyType")) {
                    tempType = "Object";
                }

                Class arrayType = (Class) gArrayTypeMap.get(tempType);

                if (arrayType == null)
                    throw new SAXException(new StringBuffer("unrecognized array type: ").append(tempType).toString());

                // The array is created at its declared length before any item is read. Too many
                // items fail in endElement, while too few leave default slots.
                mCurrentArrayValue = Array.newInstance(arrayType, mCurrentArrayLength);
            } else {
                if (typeAttr != null) {
                    // parse the parameter type name
                    String prefix = "";

                    // For example, "xsd:int" splits into prefix "xsd" and type "int". Because the
                    // test is pos > 0, a value that starts with ':' keeps the whole string as its
                    // type and the empty prefix.
                    int pos = typeAttr.indexOf(':');
                    if (pos > 0) {
                        prefix = typeAttr.substring(0, pos);
                        mCurrentParamType = typeAttr.substring(pos + 1);
                    } else
                        mCurrentParamType = typeAttr;

                    if (oLog.isDebugEnabled())
                        oLog.debug(new StringBuffer("Parameter has declared type '").append(mCurrentParamType).append("'").toString());

                    // determine if param type is a simple scalar
                    String namespaceURI = (String) mNamespaceMap.get(prefix);
                    // A prefix mapped to any other namespace, such as one for a custom type,
                    // leaves mHasSimpleType false. Its type name still stays in mCurrentParamType
                    // for the scalar parse at the end.
                    if ("http://schemas.xmlsoap.org/soap/encoding/".equals(namespaceURI) || "http://www.w3.org/2001/XMLSchema".equals(namespaceURI)
                            || "http://www.w3.org/1999/XMLSchema".equals(namespaceURI)) {
                        mHasSimpleType = true;
                    }
                }

                // create new value stack and map for parameter map value
                mCurrentValueStack = new Stack();
                mCurrentValueMap = new HashMap();

                // only handle attributes if not scalar
                if (!mHasSimpleType) {
                    // Every attribute is copied by local name, including xsi:type, href or id when
                    // present. A non-scalar parameter with any attribute therefore ends as a map
                    // rather than a parsed scalar.
                    for (int i = 0; i < attrCount; i++) {
                        String attrName = aAttrList.getLocalName(i);
                        String attrVal = aAttrList.getValue(i);
                        if (oLog.isDebugEnabled())
                            oLog.debug(new StringBuffer("Adding attribute value to value map, name='").append(attrName).append("', value='").append(attrVal).append("'").toString());

                        mCurrentValueMap.put(attrName, attrVal);
                    }
                }
            }
            break;

        case SCOPE_PARAM:
        case SCOPE_PAGE:
            // A child element of a parameter, or of a nested page, opens a new nested level. Both
            // cases share this code, and only the stack depth tells them apart.
            mCurrentScope = SCOPE_PAGE;

            if (mHasSimpleType)
                throw new SAXException(new StringBuffer("scalar value of type '").append(mCurrentParamType).append("' contains un-encoded element content").toString());

            if (oLog.isDebugEnabled()) {
                oLog.debug(new StringBuffer("Value stack: ").append(mCurrentValueStack).toString());
                oLog.debug(new StringBuffer("Value map:   ").append(mCurrentValueMap).toString());
                oLog.debug("Pushing current value map onto value stack");
            }

            // Legacy layout: the new child map is attached to its parent now, under a key. For
            // example, two "rowdata" children without key attributes in an empty map get keys "0"
            // and "1". Attributes already in the map shift these numbers.
            if (gOldXMLPageFormat) {
                mCurrentKeyValue = aLocalName;
                if (mCurrentKeyValue.equals("rowdata")) {
                    mCurrentKeyValue = aAttrList.getValue("key");
                    // without a key attribute, fall back to the current map size as key
                    if (mCurrentKeyValue == null)
                        mCurrentKeyValue = String.valueOf(mCurrentValueMap.size());
                }

                if (oLog.isDebugEnabled())
                    oLog.debug(new StringBuffer("Adding map value to value map, key=").append(mCurrentKeyValue).toString());

                Map newHashMap = new HashMap();
                mCurrentValueMap.put(mCurrentKeyValue, newHashMap);
                mCurrentValueStack.push(mCurrentValueMap);
                mCurrentValueMap = newHashMap;
            } else {
                // Current layout: the parent map is saved and the child starts its own map with
                // its attributes. Where the child's result goes is decided at its end event.
                mCurrentValueStack.push(mCurrentValueMap);
                mCurrentValueMap = new HashMap();

                // process declared attributes
                for (int i = 0; i < attrCount; i++) {
                    String attrName = aAttrList.getLocalName(i);
                    String attrVal = aAttrList.getValue(i);

                    if (oLog.isDebugEnabled())
                        oLog.debug(new StringBuffer("Adding attribute value to value map, name='").append(attrName).append("', value='").append(attrVal).append("'").toString());

                    mCurrentValueMap.put(attrName, attrVal);
                }
            }
            break;

        case SCOPE_ARRAY:
            // Any child element of an array element starts one item, whatever its name. Its text
            // becomes the next value in sequence.
            mCurrentScope = SCOPE_ARRAY_ITEM;
            break;

        case SCOPE_ARRAY_ITEM:
            // nested element inside an array item, no further processing
            ++mObjectDepth;
            break;
        default:
            break;
        }

        if (oLog.isDebugEnabled())
            oLog.debug(new StringBuffer("Leaving startElement, scope=").append(getCurrentScopeName()).append(", element=").append(aLocalName).toString());
    }

    /**
     * Processes parsing events for an element that ends a SOAP document element.
     * 
     * @param aNamespaceURI SOAP element namespace URI
     * @param aLocalName SOAP element local name
     * @param aQName SOAP element qualified name
     * @exception SAXException thrown to stop parsing
     */
    public void endElement(String aNamespaceURI, String aLocalName, String aQName) throws SAXException {
        if (oLog.isDebugEnabled())
            oLog.debug(new StringBuffer("Entering endElement, scope=").append(getCurrentScopeName()).append(", element=").append(aLocalName).toString());

        // Each end pops the name pushed by its start. A mismatch is reported as a document that is
        // not well-formed.
        String currentName = (String) mElemNameStack.pop();
        if (currentName != null && currentName.equals(aQName)) {
            Object paramValue;
            String hrefAttr, stringVal;
            switch (mCurrentScope) {
            case SCOPE_HEADER_ENTRY:
                // Only the header entry's own end, at depth 0, publishes the header value. Ends of
                // nested elements just reduce the depth.
                if (mObjectDepth == 0) {
                    mCurrentScope = SCOPE_HEADER;
                    mServiceAPI.setRequestHeader(aLocalName, mCurrentValueBuf.toString().trim());
                } else
                    --mObjectDepth;
                break;

            case SCOPE_HEADER:
                mCurrentScope = SCOPE_ENVELOPE;
                break;

            case SCOPE_ENVELOPE:
                mCurrentScope = SCOPE_BASE;
                break;

            case SCOPE_ARRAY_ITEM:
                if (mObjectDepth == 0) {
                    // The length check comes before the write. For example, with length 2 the
                    // third item sees index 2 equal to 2 and fails here, instead of failing inside
                    // Array.set.
                    if (mCurrentArrayIndex == mCurrentArrayLength)
                        throw new SAXException("number of array items is greater than declared array length");

                    String arrayVal = mCurrentValueBuf.toString().trim();
                    if (oLog.isDebugEnabled())
                        oLog.debug(new StringBuffer("Adding array value '").append(arrayVal).append("'").toString());

                    String tempType = mCurrentParamType;

                    // if EJB, map anyType to Object type
                    if (mServiceAPI.getServiceType().equals("EJB") && tempType.equals("anyType")) {
                        tempType = "Object";
                    }

                    // The item text is converted with the same type tables as scalars and written
                    // through the matching Array setter.
                    Object arrayItem = parseXSDValue(arrayVal, tempType);
                    appendArrayItem(mCurrentArrayValue, tempType, mCurrentArrayIndex, arrayItem);
                    ++mCurrentArrayIndex;
                    // A fresh buffer keeps one item's text out of the next. Whitespace between
                    // items, collected in ARRAY scope, is removed later by trim.
                    mCurrentValueBuf = new StringBuffer();
                    mCurrentScope = SCOPE_ARRAY;
                } else
                    --mObjectDepth;
                break;

            case SCOPE_ARRAY:
                // An array directly under the method element is stored under its element name, and
                // a Body-level array with an id is stored as a referenced value.
                if (mIdAttrValue == null)
                    mParamValueMap.put(aLocalName, mCurrentArrayValue);
                else
                    mMultirefValueMap.put(mIdAttrValue, mCurrentArrayValue);

                mCurrentArrayValue = null;
                mCurrentArrayLength = 0;
                mCurrentArrayIndex = 0;
                mCurrentScope = SCOPE_METHOD;
                break;

            case SCOPE_PAGE:
                // first process current page

                // strip leading/trailing whitespace
                stringVal = mCurrentValueBuf.toString().trim();
                mCurrentValueBuf = new StringBuffer();

                if (oLog.isDebugEnabled())
                    oLog.debug("Popping value stack");

                Map lastValueMap = mCurrentValueMap;
                mCurrentValueMap = (Map) mCurrentValueStack.pop();

                // Legacy layout: the child map was already attached at start. Non-empty text
                // replaces it under the same key, while empty text leaves the map in place.
                if (gOldXMLPageFormat) {
                    // add non-zero length string value to current page
                    if (stringVal.length() > 0) {
                        if (oLog.isDebugEnabled())
                            oLog.debug(new StringBuffer("Adding string value to value map, key='").append(mCurrentKeyValue).append("', value='").append(stringVal).append("'").toString());

                        mCurrentValueMap.put(mCurrentKeyValue, stringVal);
                    }
                } else {
                    // A child with no attributes and no children becomes its trimmed text. For
                    // example, <qty>5</qty> becomes "5", <qty unit="kg">5</qty> becomes {unit=kg,
                    // Value=5}, and an empty map yields "" instead.
                    Object newObjectVal = stringVal; // handle string
                    if (lastValueMap.size() > 0) // nested page
                    {
                        if (stringVal.length() > 0) // keep the page's text as its "Value" entry
                            lastValueMap.put("Value", stringVal);

                        newObjectVal = lastValueMap;
                    }

                    if (oLog.isDebugEnabled())
                        oLog.debug(new StringBuffer("Adding " + newObjectVal.getClass().getName() + " value to value map, key='").append(aLocalName).append("', value='").append(
                                newObjectVal).append("'").toString());

                    // repeated element names are collected into a list
                    if (mCurrentValueMap.containsKey(aLocalName)) {
                        Object objectVal = mCurrentValueMap.get(aLocalName);
                        if (objectVal instanceof List) {
                            ((List) objectVal).add(newObjectVal);
                        } else {
                            List newLinkedList = new LinkedList();
                            newLinkedList.add(objectVal);
                            newLinkedList.add(newObjectVal);
                            mCurrentValueMap.put(aLocalName, newLinkedList);
                        }
                    } else // not list (yet!)
                        mCurrentValueMap.put(aLocalName, newObjectVal);
                }

                // An empty stack means the element that just ended was a direct child of the
                // parameter, so the next end event belongs to the parameter itself.
                if (mCurrentValueStack.empty())
                    mCurrentScope = SCOPE_PARAM;
                break;

            case SCOPE_PARAM:
                if (!mHasHrefAttr) {
                    paramValue = null;
                    // if value map exists, use it as param value
                    if (mCurrentValueMap.size() > 0) {
                        // strip leading/trailing whitespace
                        stringVal = mCurrentValueBuf.toString().trim();
                        // The map and stack fields are cleared after handing them over, because
                        // the next parameter creates its own in startElement.
                        mCurrentValueBuf = null;

                        // add non-zero length string value to value map
                        if (stringVal.length() > 0)
                            mCurrentValueMap.put("Value", stringVal);

                        paramValue = mCurrentValueMap;
                        mCurrentValueMap = null;
                        mCurrentValueStack = null;
                    } else {
                        // generate scalar from string value
                        stringVal = mCurrentValueBuf.toString().trim();
                        String tempType = mCurrentParamType;

                        // if EJB, map anyType to Object type
                        if (mServiceAPI.getServiceType().equals("EJB") && tempType.equals("anyType")) {
                            tempType = "Object";
                        }

                        // With no declared type, the default "string" returns the trimmed text
                        // unchanged. Any other type goes through the parse-method table.
                        paramValue = parseXSDValue(stringVal, tempType);
                    }

                    // only add proper value if null multiRef Id
                    if (mIdAttrValue == null)
                        mParamValueMap.put(aLocalName, paramValue);
                    else
                        mMultirefValueMap.put(mIdAttrValue, paramValue);
                }

                // go to method or body scope, depending on whether or not method is parsed
                if (mMethodIsParsed)
                    mCurrentScope = SCOPE_BODY;
                else
                    mCurrentScope = SCOPE_METHOD;
                break;

            // Ending the method element switches the parser to Body scope. From now on, Body
            // children are referenced values instead of parameters.
            case SCOPE_METHOD:
                mMethodIsParsed = true;
                mCurrentScope = SCOPE_BODY;
                break;

            case SCOPE_BODY:
                // First pass: a parameter with no direct value takes its value through its href.
                // For example, href="#id1" looks up "id1" in the multiref map. This runs at Body's
                // end, so referenced elements may follow the method element.
                Iterator paramNameIter = mParamNameList.iterator();
                while (paramNameIter.hasNext()) {
                    String paramName = (String) paramNameIter.next();
                    if (!mParamValueMap.containsKey(paramName)) {
                        hrefAttr = (String) mHrefIdMap.get(paramName);
                        if (hrefAttr == null)
                            throw new SAXException(new StringBuffer("could not resolve href value for SOAP request parameter '").append(paramName).append("'").toString());

                        paramValue = mMultirefValueMap.get(hrefAttr.substring(1));
                        if (paramValue == null)
                            throw new SAXException(new StringBuffer("could not resolve value for SOAP request parameter '").append(paramName).append("' with href attribute '")
                                    .append(hrefAttr).append("'").toString());

                        mParamValueMap.put(paramName, paramValue);
                    }
                }

                // Second pass: parameters are handed over in the order of the name list. A
                // repeated parameter name is added once per occurrence, each time with the single
                // value the map holds for that name.
                paramNameIter = mParamNameList.iterator();
                while (paramNameIter.hasNext()) {
                    String paramName = (String) paramNameIter.next();
                    paramValue = mParamValueMap.get(paramName);

                    if (oLog.isDebugEnabled())
                        oLog.debug(new StringBuffer("Adding SOAP request parameter value '").append(paramValue).append("'").toString());

                    mServiceAPI.addRequestParameter(paramValue);
                }
                // Returning to envelope scope lets the Envelope's end event bring the parser back
                // to BASE.
                mCurrentScope = SCOPE_ENVELOPE;
                break;
            default:
                break;
            }
        } else
            throw new SAXException("SOAP request document is not well-formed");

        if (oLog.isDebugEnabled())
            oLog.debug(new StringBuffer("Leaving endElement, scope=").append(getCurrentScopeName()).append(", element=").append(aLocalName).toString());
    }

    /**
     * Collects element text.
     * 
     * @param aData character array to process
     * @param aStartIdx start index from which to process
     * @param aLength number of characters to process
     * @exception SAXException thrown to stop parsing
     */
    public void characters(char[] aData, int aStartIdx, int aLength) throws SAXException {
        // Text in all other scopes, such as whitespace between envelope, header, body and method
        // elements, is dropped.
        switch (mCurrentScope) {
        case SCOPE_HEADER_ENTRY:
        case SCOPE_PARAM:
        case SCOPE_PAGE:
        case SCOPE_ARRAY:
        case SCOPE_ARRAY_ITEM:
            // In these scopes the buffer is always set by an earlier startElement, either in the
            // header or parameter branch or at the end of an array item.
            mCurrentValueBuf.append(aData, aStartIdx, aLength);
            break;

        default:
            break;
        }
    }

    /**
     * Processes the end document event.
     * 
     * @exception SAXException thrown to stop parsing
     */
    public void endDocument() throws SAXException {
        // Called after the last event. An element still open on the name stack means the envelope
        // did not close cleanly.
        if (!mElemNameStack.isEmpty())
            throw new SAXException("SOAP request document is not well-formed");
    }

    // ////////////////////////////////////////////////////////////////////////
    // Helper methods
    // ////////////////////////////////////////////////////////////////////////

    private String getCurrentScopeName() {
        // Gives readable scope names, used only in debug log messages.
        switch (mCurrentScope) {
        case SCOPE_BASE:
            return "BASE";
        case SCOPE_ENVELOPE:
            return "ENVELOPE";
        case SCOPE_HEADER:
            return "HEADER";
        case SCOPE_HEADER_ENTRY:
            return "HEADER_ENTRY";
        case SCOPE_BODY:
            return "BODY";
        case SCOPE_METHOD:
            return "METHOD";
        case SCOPE_PARAM:
            return "PARAM";
        case SCOPE_PAGE:
            return "PAGE";
        case SCOPE_ARRAY:
            return "ARRAY";
        case SCOPE_ARRAY_ITEM:
            return "ARRAY_ITEM";
        default:
            return "";
        }
    }

    /**
     * Looks up the setter for the item type and writes the item at the given index. Any failure,
     * including an unknown type or a value the array rejects, is wrapped as a SAXException.
     */
    private static void appendArrayItem(Object aArrayVal, String aArrayType, int aArrayIndex, Object aArrayItem) throws SAXException {
        try {
            Method arrayMethod = (Method) gArrayMethodMap.get(aArrayType);
            if (arrayMethod == null)
                throw new SAXException(new StringBuffer("unrecognized array type: ").append(aArrayType).toString());

            Object[] methodArgs = new Object[3];
            methodArgs[0] = aArrayVal;
            // The index is boxed through IntegerPool, since reflective invocation takes Object
            // arguments.
            methodArgs[1] = IntegerPool.get(aArrayIndex);
            methodArgs[2] = aArrayItem;
            arrayMethod.invoke(null, methodArgs);
        } catch (Exception e) {
            throw new SAXException("couldn't set array item value", e);
        }
    }

    /**
     * Converts element text to a Java value by type name. "string" returns the text as is, and
     * other types invoke the static parse method from gWrapperMethodMap with the text as its only
     * argument.
     */
    private static Object parseXSDValue(String aVal, String aType) throws SAXException {
        if (aVal == null)
            return "";

        if (aType.equals("string"))
            return aVal;

        String targetType = null;
        try {
            Method parseMethod = (Method) gWrapperMethodMap.get(aType);
            // This SAXException is raised inside the try, so the catch below wraps it again, with
            // targetType still null.
            if (parseMethod == null)
                throw new SAXException(new StringBuffer("unrecognized type: ").append(aType).toString());

            // The return type name is captured first, so the error message can name the Java type
            // even when the parse fails.
            targetType = parseMethod.getReturnType().getName();
            if (oLog.isDebugEnabled())
                oLog.debug(new StringBuffer("Deserializing inbound data value of type '").append(aType).append("' to java object value of type ").append(targetType).toString());

            return parseMethod.invoke(null, new Object[] { aVal });
        } catch (Exception e) {
            // A failing parse method arrives as an InvocationTargetException, and its underlying
            // exception becomes the cause. For example, Integer.valueOf("abc") surfaces as a
            // NumberFormatException behind the SAXException.
            if (e instanceof InvocationTargetException) {
                Throwable cause = ((InvocationTargetException) e).getTargetException();
                if (cause != null && cause instanceof Exception)
                    e = (Exception) cause;
            }

            throw new SAXException(new StringBuffer("couldn't deserialize inbound data value '").append(aVal).append("' to java object value of type ").append(targetType).toString(), e);
        }
    }

    /**
     * Loads a class given its name. This method wraps the ClassNotFoundException thrown by
     * Class.forName(String) into a NoClassDefFoundError.
     * 
     * @param aClassName Name of class to load.
     * @return The requested Class object.
     */
    static Class loadClass(String aClassName) {
        try {
            // This is used by the static initializer to resolve every class it needs by name.
            return Class.forName(aClassName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
