/*
 * Moves values between service data and the clipboard by walking the mapping pages of a rule one
 * at a time. Inbound, mapInboundData picks each page's source value by name or by position.
 * setInboundDataValue then dispatches on pyMapTo, and setInboundClipboardValue writes to the
 * parameter page, a whole page, or a property according to that property's mode. Outbound follows
 * the mirror path through getOutboundDataValue and getOutboundClipboardValue. objectToString and
 * stringToObject convert text at the boundary, falling back to Base64 Java serialization, and
 * resolvePropertyReference turns map keys into properties in both directions.
 */
package com.lanritec.belvarex.integration.engine.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps the data of a service request onto the clipboard and the clipboard back onto the service
 * response, as the mapping pages of a service or connector rule (pyParameterName, pyDataType,
 * pyMapTo/pyMapToKey, pyMapFrom/pyMapFromKey) describe it. A map key names the parameter page
 * ("param.Name"), a page ("primary", "PageName") or a property ("PageName.Prop", ".Prop" on the
 * primary page, "{ref}" for indirection).
 */
public final class ServiceMappingUtils {

    private static final LogHelper oLog = new LogHelper(ServiceMappingUtils.class);

    /**
     * Compared case-insensitively with the parameter name, so an outbound parameter named
     * set-cookie also goes to the cookie list.
     */
    private static final String SET_COOKIE_HEADER = "Set-Cookie";

    private ServiceMappingUtils() {
    }

    // ---------------------------------------------------------------------------------------------
    // Property references

    /**
     * Resolves a property reference; null when the reference names the parameter page.
     */
    public static ClipboardProperty resolvePropertyReference(IPRThread aThread, ParameterPage aParamPage,
            ClipboardPage aPrimaryPage, String aPropertyRef) throws PRException {
        ClipboardProperty rc = null;
        String pref = aPropertyRef;

        // Check for indirection
        int pos = pref.indexOf('{');
        // Indirection needs the whole key wrapped in braces. A brace anywhere but first throws
        // here, and text after the first closing brace throws just below, so {a}b is rejected.
        if (pos != -1) {
            if (pos != 0) {
                throw new PRException("Invalid property indirection syntax: " + pref);
            }
            pos = pref.indexOf('}');
            if (pos != pref.length() - 1) {
                throw new PRException("Invalid property indirection syntax: " + pref);
            }
            pref = pref.substring(1, pos);
            // Resolves the inner reference recursively and uses its value, not the property, as
            // the real reference. For example, with .Target holding Customer.Name, the key
            // {.Target} resolves Name on page Customer.
            rc = resolvePropertyReference(aThread, aParamPage, aPrimaryPage, pref);
            if (rc == null) {
                // A null result means the inner key named the parameter page. The text after its
                // six-character prefix is then read from there, so {param.Ref} uses the value of
                // parameter Ref.
                pref = aParamPage.getString(pref.substring(6));
            } else {
                pref = rc.getStringValue();
            }
            pref = denull(pref);

            // Only a property name: resolve it against the primary page
            if (pref.indexOf('.') == -1) {
                // A referenced value such as Amount becomes .Amount, which the split below sends
                // to the primary page.
                pref = "." + pref;
            }
        }
        // The first dot splits the page from the property, and the property keeps its leading dot.
        // Order.Items.Qty gives page Order and property .Items.Qty.
        pos = pref.indexOf('.');
        if (pos == -1) {
            throw new PRException("Invalid property reference: " + pref);
        }
        String pageName = pref.substring(0, pos);
        String propName = pref.substring(pos);

        // An empty page name, as in .Prop, and the word primary in any case both select the
        // primary page.
        if (pageName.length() == 0 || pageName.equalsIgnoreCase("primary")) {
            if (aPrimaryPage == null) {
                throw new PRException("Unable to resolve property '" + pref + "', primary page is null");
            }
            rc = aPrimaryPage.getProperty(propName);
        } else if (pageName.equalsIgnoreCase("param")) {
            // A param page name yields null, which callers take to mean the parameter page.
            rc = null;
        } else {
            // A named page must already be present; this path throws instead of creating one.
            if (!aThread.pageExists(pageName)) {
                throw new PRException("Unable to resolve property '" + pref + "', named page not found");
            }
            rc = aThread.getPage(pageName).getProperty(propName);
        }
        return rc;
    }

    /**
     * Assigns a value to the referenced property or parameter.
     */
    public static void propertyAssignResolve(IPRThread aThread, ParameterPage aParamPage, ClipboardPage aPrimaryPage,
            String aMapToKey, Object aSourceVal) throws PRException {
        // Passes no parameter name and no page mappings, so a primary-page target has no name to
        // report in its warning or error text.
        setInboundClipboardValue(aThread, aSourceVal, null, aMapToKey, aParamPage, aPrimaryPage, null);
    }

    // ---------------------------------------------------------------------------------------------
    // Inbound

    /**
     * Maps named inbound values (headers, query string, resource path, properties) by parameter name.
     */
    public static void mapInboundData(IPRThread aThread, ClipboardProperty aMappings, Map aValues,
            ParameterPage aParamPage, ClipboardPage aPrimaryPage) throws PRException {
        // Clipboard lists are 1-based, so the loop runs from 1 to size.
        for (int i = 1, inputCount = aMappings.size(); i <= inputCount; i++) {
            ClipboardPage mappingPage = aMappings.getPageValue(i);
            String paramName = mappingPage.getString("pyParameterName");

            // If service has no parameters defined, stop here
            if (i == 1 && paramName.length() == 0) {
                break;
            }
            // A name that is absent from aValues yields null, which setInboundDataValue logs as a
            // warning and skips.
            setInboundDataValue(aThread, mappingPage, aValues.get(paramName), aParamPage, aPrimaryPage, null);
        }
    }

    /**
     * Maps positional inbound values: the i-th mapping takes the i-th value.
     */
    public static void mapInboundData(IPRThread aThread, ClipboardProperty aMappings, ClipboardProperty aPageMappings,
            List aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage) throws PRException {
        for (int i = 1, inputCount = aMappings.size(); i <= inputCount; i++) {
            ClipboardPage mappingPage = aMappings.getPageValue(i);
            String dataType = mappingPage.getString("pyMapTo");

            // Stop if this service mapping has no defined parameters
            if (i == 1 && dataType.length() == 0) {
                break;
            }
            // Each mapping needs a value at its own position. With three mappings and two values,
            // the first two are written before the third throws.
            if (aValues.size() < i) {
                throw new PRException("Input value list has too few elements");
            }
            setInboundDataValue(aThread, mappingPage, aValues.get(i - 1), aParamPage, aPrimaryPage, aPageMappings);
        }
    }

    private static void setInboundDataValue(IPRThread aThread, ClipboardPage aMappingPage, Object aSourceValue,
            ParameterPage aParamPage, ClipboardPage aPrimaryPage, ClipboardProperty aPageMappings) throws PRException {
        String paramName = aMappingPage.getString("pyParameterName");
        String dataType = aMappingPage.getString("pyDataType");
        String mapTo = aMappingPage.getString("pyMapTo");
        String mapToKey = aMappingPage.getString("pyMapToKey");
        // Built up front so that every failure message names the data type, the parameter and the
        // target.
        String log = "Couldn't map " + dataType + " parameter " + paramName + " to " + mapTo + ": ";
        try {
            if (aSourceValue == null) {
                oLog.warn(log + "Value is null");
                return;
            }
            // These targets, and an empty pyMapTo, cause no write here; the value is dropped
            // without a warning.
            if (mapTo.length() == 0
                    || mapTo.equalsIgnoreCase("requestor id")
                    || mapTo.equalsIgnoreCase("username")
                    || mapTo.equalsIgnoreCase("password")
                    || mapTo.equalsIgnoreCase("remote log host")
                    || mapTo.equalsIgnoreCase("remote log port")) {
                // No action required
            } else if (mapTo.equalsIgnoreCase("clipboard")) {
                setInboundClipboardValue(aThread, aSourceValue, paramName, mapToKey, aParamPage, aPrimaryPage, aPageMappings);
            } else {
                // All others name a mapping function
                Class objClass = FunctionExecutionUtils.getJavaClass(dataType);
                if (objClass == null) {
                    throw new PRException(log + "Couldn't resolve java class name: " + dataType);
                }
                if (!FunctionExecutionUtils.executeMapToUtility(aThread, mapTo, aPrimaryPage, mapToKey, objClass, aSourceValue)) {
                    throw new PRException(log + "Utility function MapTo." + mapTo + " failed");
                }
            }
        } catch (PRException e) {
            throw e;
        } catch (RuntimeException e) {
            String errorMsg = "Caught unexpected exception mapping inbound data";
            if (e.getMessage() != null) {
                errorMsg = errorMsg + ": " + e.getMessage();
            }
            oLog.error(errorMsg, e);
            throw new PRException(errorMsg, e);
        }
    }

    /**
     * Puts an inbound value onto the parameter page, a page or a property named by the map key.
     */
    public static void setInboundClipboardValue(IPRThread aThread, Object aSourceValue, String aParamName, String aMapToKey,
            ParameterPage aParamPage, ClipboardPage aPrimaryPage, ClipboardProperty aPageMappings) throws PRException {
        // A null value ends the call with a warning; no target is touched.
        if (aSourceValue == null) {
            oLog.warn("Received null source value for mapping to " + aMapToKey);
            return;
        }
        // The first dot decides the kind of target. No dot means a whole page, a param prefix at
        // position 5 means the parameter page, and any other key is a property reference.
        int pos = aMapToKey.indexOf('.');
        if (pos == -1) {
            // Mapping to top level page
            if (aMapToKey.equalsIgnoreCase("primary")) {
                populateTargetPage(aSourceValue, aPrimaryPage, aParamName);
            } else {
                // Any other top-level name is fetched with getPage; if that returns null,
                // populateTargetPage only logs a warning.
                populateTargetPage(aSourceValue, aThread.getPage(aMapToKey), aMapToKey);
            }
        } else if (pos == 5 && aMapToKey.substring(0, 5).equalsIgnoreCase("param")) {
            String paramName = aMapToKey.substring(6);
            // Simple values are stored as their text, so Integer 42 becomes "42". Any other value
            // keeps its object form on the parameter page.
            if (aSourceValue instanceof String || aSourceValue instanceof Number
                    || aSourceValue instanceof Boolean || aSourceValue instanceof Character) {
                aParamPage.putString(paramName, aSourceValue.toString());
            } else {
                aParamPage.putObject(paramName, aSourceValue);
            }
        } else {
            ClipboardProperty targetProperty = resolvePropertyReference(aThread, aParamPage, aPrimaryPage, aMapToKey);
            // The error messages below give G, L, l and g as page group, page list, value list and
            // value group. S fills one page, J stores the object as it is, ? and s take a single
            // value, and any other mode throws.
            switch (targetProperty.getMode()) {
                case '?':
                case 's':
                    // A Date or Calendar is stored as a Date, keeping a date value instead of
                    // formatted text; a Calendar is reduced to its instant.
                    if (aSourceValue instanceof Date || aSourceValue instanceof Calendar) {
                        Date dateVal = aSourceValue instanceof Date ? (Date) aSourceValue : ((Calendar) aSourceValue).getTime();
                        targetProperty.setValue(dateVal);
                    } else {
                        targetProperty.setValue(objectToString(aSourceValue));
                    }
                    break;
                case 'S':
                    // Fills the embedded page through populateTargetPage, so the same Page, String
                    // XML and Map rules apply.
                    populateTargetPage(aSourceValue, targetProperty.getPageValue(), aMapToKey);
                    break;
                case 'G':
                    if (!(aSourceValue instanceof Map)) {
                        throw new PRException("Unable to add object of type " + aSourceValue.getClass().getName()
                                + " to page group property " + aMapToKey);
                    }
                    // Each entry fills the group page under its key. Keys must be Strings, or the
                    // cast fails with a ClassCastException that setInboundDataValue rewraps.
                    for (Iterator iter = ((Map) aSourceValue).entrySet().iterator(); iter.hasNext();) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        populateTargetPage(entry.getValue(), targetProperty.getPageValue((String) entry.getKey()), aMapToKey);
                    }
                    break;
                case 'L':
                    for (Object element : asCollection(aSourceValue, "page list property " + aMapToKey)) {
                        // Walks collection or array elements in order, filling a page obtained
                        // with index -1 for each one.
                        populateTargetPage(element, targetProperty.getPageValue(-1), aMapToKey);
                    }
                    break;
                case 'l':
                    for (Object element : asCollection(aSourceValue, "value list property " + aMapToKey)) {
                        // Each element is converted by objectToString before it is added, so
                        // byte[] elements arrive as Base64 text.
                        targetProperty.add(objectToString(element));
                    }
                    break;
                case 'g':
                    // Needs a Map just as the page group case does; each key is cast to String and
                    // each value is converted to text.
                    if (!(aSourceValue instanceof Map)) {
                        throw new PRException("Unable to add object of type " + aSourceValue.getClass().getName()
                                + " to value group property " + aMapToKey);
                    }
                    for (Iterator iter = ((Map) aSourceValue).entrySet().iterator(); iter.hasNext();) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        targetProperty.add((String) entry.getKey(), objectToString(entry.getValue()));
                    }
                    break;
                case 'J':
                    // The source object is stored unconverted, so any type is accepted.
                    targetProperty.setValue(aSourceValue);
                    break;
                default:
                    throw new PRException("Attempting to map data to property " + aMapToKey
                            + " with unsupported mode: " + targetProperty.getModeName());
            }
        }
    }

    /**
     * Collections are returned as they are, not copied. Arrays of any component type, primitive
     * ones included, are read element by element through reflection, so int[]{1,2} becomes [1, 2].
     * Other types throw.
     */
    private static Collection asCollection(Object aSourceValue, String aTarget) throws PRException {
        if (aSourceValue instanceof Collection) {
            return (Collection) aSourceValue;
        }
        if (aSourceValue.getClass().isArray()) {
            List elements = new ArrayList();
            for (int i = 0, len = Array.getLength(aSourceValue); i < len; i++) {
                elements.add(Array.get(aSourceValue, i));
            }
            return elements;
        }
        throw new PRException("Unable to add object of type " + aSourceValue.getClass().getName() + " to " + aTarget);
    }

    /**
     * aPageName is used only in the error text.
     */
    private static void populateTargetPage(Object aSourceObj, ClipboardPage aTargetPage, String aPageName) throws PRException {
        if (aTargetPage == null) {
            oLog.warn("Target page value is null");
            return;
        }
        // A page replaces the target's content, a String is read as the page's XML form, and a Map
        // writes one entry per key.
        if (aSourceObj instanceof ClipboardPage) {
            aTargetPage.replace((ClipboardPage) aSourceObj);
        } else if (aSourceObj instanceof String) {
            aTargetPage.adoptXMLForm((String) aSourceObj);
        } else if (aSourceObj instanceof Map) {
            for (Iterator iter = ((Map) aSourceObj).entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object value = entry.getValue();
                // Nested pages are put as pages. Null values are skipped, leaving any existing
                // property with that name untouched.
                if (value instanceof ClipboardPage) {
                    aTargetPage.putPage(String.valueOf(entry.getKey()), (ClipboardPage) value);
                } else if (value != null) {
                    aTargetPage.putString(String.valueOf(entry.getKey()), objectToString(value));
                }
            }
        } else {
            throw new PRException("Couldn't map object of type " + aSourceObj.getClass().getName()
                    + " to page '" + aPageName + "'");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Outbound

    /**
     * Maps outbound values by parameter name; a Set-Cookie header goes to the cookie list when one is given.
     */
    public static void mapOutboundData(IPRThread aThread, ClipboardProperty aMappings, Map aValues, List aCookies,
            ParameterPage aParamPage, ClipboardPage aPrimaryPage) throws PRException {
        for (int i = 1, outputCount = aMappings.size(); i <= outputCount; i++) {
            ClipboardPage mappingPage = aMappings.getPageValue(i);
            String paramName = mappingPage.getString("pyParameterName");

            // If service has no parameters defined, stop here
            if (i == 1 && paramName.length() == 0) {
                break;
            }
            Object objectVal = getOutboundDataValue(aThread, mappingPage, aParamPage, aPrimaryPage, null);
            // Without a cookie list, a Set-Cookie value is put into aValues like any other header.
            if (aCookies != null && SET_COOKIE_HEADER.equalsIgnoreCase(paramName)) {
                // Null cookie values are dropped instead of being added as null.
                if (objectVal != null) {
                    aCookies.add(objectToString(objectVal));
                }
            } else {
                // A null outbound value is still put, so the name is present with a null value.
                aValues.put(paramName, objectVal);
            }
        }
    }

    /**
     * Maps positional outbound values; with aExpandOutputList a collection value gives one value per element.
     */
    public static void mapOutboundData(IPRThread aThread, ClipboardProperty aMappings, ClipboardProperty aPageMappings,
            List aValues, ParameterPage aParamPage, ClipboardPage aPrimaryPage, boolean aExpandOutputList) throws PRException {
        for (int i = 1, outputCount = aMappings.size(); i <= outputCount; i++) {
            ClipboardPage mappingPage = aMappings.getPageValue(i);
            String dataType = mappingPage.getString("pyDataType");

            // If service has no parameters defined, stop here
            if (i == 1 && dataType.length() == 0) {
                break;
            }
            Object objectVal = getOutboundDataValue(aThread, mappingPage, aParamPage, aPrimaryPage, aPageMappings);
            // Expansion flattens the result. A mapping that yields [a, b] adds two values, so
            // aValues can grow longer than the mapping list. A value that is not a collection,
            // null included, throws.
            if (aExpandOutputList) {
                if (!(objectVal instanceof Collection)) {
                    throw new PRException("Configuration error: Output object is not of type java.util.Collections");
                }
                aValues.addAll((Collection) objectVal);
            } else {
                aValues.add(objectVal);
            }
        }
    }

    /**
     * The value that one mapping page gives for the response.
     */
    public static Object getOutboundDataValue(IPRThread aThread, ClipboardPage aMappingPage, ParameterPage aParamPage,
            ClipboardPage aPrimaryPage, ClipboardProperty aPageMappings) throws PRException {
        String paramName = aMappingPage.getString("pyParameterName");
        String dataType = aMappingPage.getString("pyDataType");
        String mapFrom = aMappingPage.getString("pyMapFrom");
        String mapFromKey = aMappingPage.getString("pyMapFromKey");
        String log = "Couldn't map " + dataType + " parameter " + paramName + " from " + mapFrom + ": ";
        try {
            String stringVal = null;
            Object objectVal = null;
            // An empty pyMapFrom yields null before anything is read.
            if (mapFrom.length() == 0) {
                return null;
            }
            if (mapFrom.equalsIgnoreCase("clipboard")) {
                objectVal = getOutboundClipboardValue(aThread, dataType, paramName, mapFromKey, aParamPage, aPrimaryPage, aPageMappings);
            } else if (mapFrom.equalsIgnoreCase("constant")) {
                // A constant may be quoted; one pair of surrounding double quotes is removed, so
                // "abc" gives abc. A single quote character on its own stays, because the length
                // must exceed 1.
                stringVal = mapFromKey;
                int len = stringVal.length();
                if (len > 1 && stringVal.charAt(0) == '"' && stringVal.charAt(len - 1) == '"') {
                    stringVal = stringVal.substring(1, len - 1);
                }
            } else if (mapFrom.equalsIgnoreCase("requestor id")) {
                // Records the text true under pyRequestorIdMapped on the parameter page whenever
                // the requestor id is mapped out.
                aParamPage.putString("pyRequestorIdMapped", "true");
                stringVal = aThread.getRequestor().getId();
                // With no data type given, the id is typed as string, so stringToObject returns it
                // as text.
                if (dataType.length() == 0) {
                    dataType = "string";
                }
            } else {
                // Any other pyMapFrom names a utility function whose return value is typed by the
                // pyDataType class.
                Class returnType = FunctionExecutionUtils.getJavaClass(dataType);
                if (returnType == null) {
                    throw new PRException(log + "Couldn't resolve java class name: " + dataType);
                }
                objectVal = FunctionExecutionUtils.executeMapFromUtility(aThread, mapFrom, aPrimaryPage, mapFromKey, returnType);
            }
            // Only the constant and requestor id branches set stringVal, so only their values go
            // through stringToObject.
            if (stringVal != null) {
                objectVal = stringToObject(stringVal, dataType);
            }
            return objectVal;
        } catch (PRException e) {
            throw e;
        } catch (RuntimeException e) {
            String errorMsg = "Caught unexpected exception mapping outbound data";
            if (e.getMessage() != null) {
                errorMsg += ": " + e.getMessage();
            }
            oLog.error(errorMsg, e);
            throw new PRException(errorMsg, e);
        }
    }

    /**
     * The value of a parameter, page or property named by a map key, as the data type asks.
     */
    public static Object getOutboundClipboardValue(IPRThread aThread, String aDataType, String aParamName, String aMapFromKey,
            ParameterPage aParamPage, ClipboardPage aPrimaryPage, ClipboardProperty aPageMappings) throws PRException {
        // Uses the same key rules as inbound mapping: no dot means a page, a param prefix means a
        // parameter, and anything else is a property.
        int pos = aMapFromKey.indexOf('.');
        if (pos == -1) {
            // Whole pages are returned without conversion; aDataType is not applied to them.
            return aMapFromKey.equalsIgnoreCase("primary") ? aPrimaryPage : aThread.getPage(aMapFromKey);
        }
        if (pos == 5 && aMapFromKey.substring(0, 5).equalsIgnoreCase("param")) {
            Object paramVal = aParamPage.getParameterValue(aMapFromKey.substring(6));
            // Only String parameters are converted by data type; objects put there by inbound
            // mapping come back as stored.
            return paramVal instanceof String ? stringToObject((String) paramVal, aDataType) : paramVal;
        }
        ClipboardProperty sourceProperty = resolvePropertyReference(aThread, aParamPage, aPrimaryPage, aMapFromKey);
        switch (sourceProperty.getMode()) {
            case '?':
            case 's':
                // Single values are read as text and converted by the mapping's data type, so "42"
                // with type int gives Integer 42.
                return stringToObject(sourceProperty.getStringValue(), aDataType);
            case 'J':
                // Java object properties return their stored object unconverted.
                return sourceProperty.getObjectValue();
            case 'S':
                return sourceProperty.getPageValue();
            case 'L': {
                List pages = new ArrayList();
                // Copies the 1-based list entries, in order, into a 0-based Java list.
                for (int i = 1, size = sourceProperty.size(); i <= size; i++) {
                    pages.add(sourceProperty.getPageValue(i));
                }
                return pages;
            }
            case 'l': {
                List values = new ArrayList();
                for (int i = 1, size = sourceProperty.size(); i <= size; i++) {
                    values.add(sourceProperty.getStringValue(i));
                }
                return values;
            }
            case 'g':
            case 'G': {
                Map values = new LinkedHashMap();
                // Iterates the key set of the page value. Page groups yield pages and value groups
                // yield strings, placed in a LinkedHashMap in the order that key set yields them.
                for (Iterator iter = ((Map) sourceProperty.getPageValue()).keySet().iterator(); iter.hasNext();) {
                    String key = (String) iter.next();
                    values.put(key, sourceProperty.getMode() == 'G' ? sourceProperty.getPageValue(key)
                            : (Object) sourceProperty.getStringValue(key));
                }
                return values;
            }
            default:
                throw new PRException("Attempting to map data from property " + aMapFromKey
                        + " with unsupported mode: " + sourceProperty.getModeName());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Conversions

    private static String objectToString(Object aObjectVal) throws PRException {
        // null and String pass through unchanged. The checks are ordered so that byte[], char[]
        // and dates are handled before the serialization fallback at the end.
        if (aObjectVal == null || aObjectVal instanceof String) {
            return (String) aObjectVal;
        } else if (aObjectVal instanceof byte[]) {
            // Turns byte[] into Base64 text, the form stringToObject decodes for a byte[] type.
            return new String(Base64Util.encode((byte[]) aObjectVal));
        } else if (aObjectVal instanceof char[]) {
            return new String((char[]) aObjectVal);
        } else if (aObjectVal instanceof Date) {
            // Formats Date and Calendar with the PRDateTimeUtils stamp format, the same format
            // stringToObject parses back.
            return PRDateTimeUtils.getInstance().formatDateTimeStamp((Date) aObjectVal);
        } else if (aObjectVal instanceof Calendar) {
            return PRDateTimeUtils.getInstance().formatDateTimeStamp(((Calendar) aObjectVal).getTime());
        } else if (aObjectVal instanceof Number || aObjectVal instanceof Boolean || aObjectVal instanceof Character
                || aObjectVal instanceof StringBuffer) {
            return aObjectVal.toString();
        }
        // Any other value is Java-serialized to Base64 text, which deserializeObject reverses.
        return serializeObject(aObjectVal);
    }

    private static Object stringToObject(String aStringVal, String aDataType) throws PRException {
        // Returns the text unchanged when the type is empty or generic. String and Object match
        // either by short name, ignoring case, or by fully qualified name, exactly.
        if (aStringVal == null || aDataType == null || aDataType.length() == 0
                || aDataType.equalsIgnoreCase("string") || aDataType.equals("java.lang.String")
                || aDataType.equalsIgnoreCase("object") || aDataType.equalsIgnoreCase("javaobject")
                || aDataType.equals("java.lang.Object")) {
            return aStringVal;
        }
        Class javaClass = FunctionExecutionUtils.getJavaClass(aDataType);
        if (javaClass == null) {
            // A type name that resolves to no class is treated as a serialized object, so the text
            // must be Base64 serialization or the word null.
            return deserializeObject(aStringVal);
        }
        try {
            if (javaClass == String.class) {
                return aStringVal;
            } else if (javaClass == boolean.class || javaClass == Boolean.class) {
                // Only true in any case, or 1, gives true; values such as yes or 2 give false
                // instead of failing.
                return Boolean.valueOf(aStringVal.equalsIgnoreCase("true") || aStringVal.equals("1"));
            } else if (javaClass == int.class || javaClass == Integer.class) {
                // Numeric text is trimmed first, so " 42 " gives 42. Text such as 4x2 throws
                // NumberFormatException, which is wrapped below.
                return Integer.valueOf(aStringVal.trim());
            } else if (javaClass == long.class || javaClass == Long.class) {
                return Long.valueOf(aStringVal.trim());
            } else if (javaClass == short.class || javaClass == Short.class) {
                return Short.valueOf(aStringVal.trim());
            } else if (javaClass == byte.class || javaClass == Byte.class) {
                return Byte.valueOf(aStringVal.trim());
            } else if (javaClass == double.class || javaClass == Double.class) {
                return Double.valueOf(aStringVal.trim());
            } else if (javaClass == float.class || javaClass == Float.class) {
                return Float.valueOf(aStringVal.trim());
            } else if (javaClass == char.class || javaClass == Character.class) {
                // Empty text gives null; otherwise only the first character is kept, so abc gives
                // a.
                return aStringVal.length() == 0 ? null : Character.valueOf(aStringVal.charAt(0));
            } else if (javaClass == BigDecimal.class) {
                return new BigDecimal(aStringVal.trim());
            } else if (javaClass == BigInteger.class) {
                return new BigInteger(aStringVal.trim());
            } else if (javaClass == byte[].class) {
                return Base64Util.decodeToByteArray(aStringVal);
            } else if (javaClass == Date.class || javaClass == Calendar.class) {
                DateTimeUtils dateUtils = PRDateTimeUtils.getInstance();
                Date dateVal = dateUtils.parseDateTimeStamp(aStringVal);
                if (javaClass == Date.class) {
                    return dateVal;
                }
                // The Calendar comes from Calendar.getInstance, so it uses the default time zone
                // and locale, set to the parsed instant.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateVal);
                return calendar;
            }
        } catch (NumberFormatException e) {
            throw new PRException("Couldn't convert '" + aStringVal + "' to " + aDataType, e);
        }
        // Resolved classes that none of the checks above match fall back to deserialization.
        return deserializeObject(aStringVal);
    }

    /**
     * A serializable object as Base64 text; null as the text "null".
     */
    public static String serializeObject(Object aObject) throws PRException {
        if (aObject == null) {
            return "null";
        }
        try {
            return Base64Util.encodeObject(aObject);
        } catch (RuntimeException e) {
            throw new PRException("Object serialization failed", e);
        }
    }

    /**
     * The object that serializeObject wrote; "null" gives null.
     */
    public static Object deserializeObject(String aDataVal) throws PRException {
        // The comparison ignores case, so NULL also gives null; any other text must decode as a
        // serialized object.
        if (aDataVal.equalsIgnoreCase("null")) {
            return null;
        }
        try {
            return Base64Util.decodeToObject(aDataVal);
        } catch (RuntimeException e) {
            throw new PRException("Object deserialization failed", e);
        }
    }

    /**
     * Removes, at every level of the page, the properties that hold no value.
     */
    public static void removeEmptyPropertiesFromPage(ClipboardPage aPage) {
        if (aPage == null) {
            return;
        }
        // Empty properties are collected first and removed after the loop, so the page's values
        // are not changed while they are being iterated.
        List<ClipboardProperty> emptyProps = new ArrayList<ClipboardProperty>();
        for (Iterator iter = aPage.values().iterator(); iter.hasNext();) {
            ClipboardProperty prop = (ClipboardProperty) iter.next();
            char mode = prop.getMode();
            // Embedded pages and page-list entries are pruned depth first, before this property's
            // own isEmpty check runs.
            if (mode == 'S') {
                removeEmptyPropertiesFromPage(prop.getPageValue());
            } else if (mode == 'L') {
                for (int i = 1, size = prop.size(); i <= size; i++) {
                    removeEmptyPropertiesFromPage(prop.getPageValue(i));
                }
            }
            if (prop.isEmpty()) {
                emptyProps.add(prop);
            }
        }
        for (ClipboardProperty prop : emptyProps) {
            prop.removeFromClipboard();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // JSON request bodies and endpoints

    /**
     * The top-level fields of a JSON object: a scalar as its text, an object or array as its JSON.
     */
    public static Map<String, String> parseJSONAsInputMap(String aJSON) throws PRException {
        // The LinkedHashMap keeps the fields in the order the JSON gives them.
        Map<String, String> inputMap = new LinkedHashMap<String, String>();
        // A null or blank body yields an empty map instead of an error.
        if (aJSON == null || aJSON.trim().length() == 0) {
            return inputMap;
        }
        try {
            JsonNode root = new ObjectMapper().readTree(aJSON);
            // Top-level arrays and scalars, such as [1,2], are rejected.
            if (root == null || !root.isObject()) {
                throw new PRException("Request body is not a JSON object");
            }
            for (Iterator<Map.Entry<String, JsonNode>> fields = root.fields(); fields.hasNext();) {
                Map.Entry<String, JsonNode> field = fields.next();
                JsonNode value = field.getValue();
                // The JSON {"a":1,"b":{"c":true},"d":null} gives a=1, b={"c":true} and d=null, all
                // as text.
                inputMap.put(field.getKey(), value.isValueNode() ? value.asText() : value.toString());
            }
        } catch (java.io.IOException e) {
            throw new PRException("Couldn't parse the request body as JSON", e);
        }
        return inputMap;
    }

    /**
     * The URL with each {name} of its resource path given the encoded value of that resource
     * parameter, and the query parameters appended; blank query values are left out on request.
     */
    public static String dereferenceEndpoint(String aURL, Map<String, String> aResourceParamValsMap,
            Multimap<String, String> aQueryParamMap, boolean aSkipBlankQueryValues) {
        StringBuilder url = new StringBuilder();
        int from = 0;
        int open;
        // Replaces each {name} with its path-encoded value; a name with no value becomes empty.
        // For example, /orders/{id}/items with id "a b" gives /orders/a%20b/items.
        while ((open = aURL.indexOf('{', from)) != -1) {
            int close = aURL.indexOf('}', open);
            // An unclosed brace stops substitution, and the rest of the URL from that brace on is
            // appended unchanged.
            if (close == -1) {
                break;
            }
            url.append(aURL, from, open);
            String name = aURL.substring(open + 1, close);
            String value = aResourceParamValsMap == null ? null : aResourceParamValsMap.get(name);
            url.append(value == null ? "" : encodeResourcePathPart(value));
            from = close + 1;
        }
        url.append(aURL.substring(from));

        if (aQueryParamMap != null && !aQueryParamMap.isEmpty()) {
            // Uses & as the first separator when the template already holds a query, as in ?v=1.
            char separator = url.indexOf("?") == -1 ? '?' : '&';
            for (Map.Entry<String, String> entry : aQueryParamMap.entries()) {
                String value = entry.getValue();
                // With skipping on, a null or whitespace-only value drops its whole name=value
                // pair; otherwise a null value is sent as name=.
                if (aSkipBlankQueryValues && (value == null || value.trim().length() == 0)) {
                    continue;
                }
                url.append(separator).append(encodeQueryStringPart(entry.getKey())).append('=')
                        .append(encodeQueryStringPart(value == null ? "" : value));
                separator = '&';
            }
        }
        return url.toString();
    }

    /**
     * Percent-encodes text for a query string name or value.
     */
    public static String encodeQueryStringPart(String aPartText) {
        // URLEncoder uses form encoding, which writes a space as +, so + is rewritten to %20. A
        // literal plus was already encoded as %2B and is not affected.
        return urlEncode(aPartText).replace("+", "%20");
    }

    /**
     * Percent-encodes text for one segment of a resource path.
     */
    public static String encodeResourcePathPart(String aPartText) {
        // Leaves tilde unescaped as well. A slash is still encoded as %2F, so a value cannot add
        // path segments.
        return urlEncode(aPartText).replace("+", "%20").replace("%7E", "~");
    }

    private static String urlEncode(String aText) {
        try {
            return URLEncoder.encode(aText, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    private static String denull(String arg) {
        return arg == null ? "" : arg;
    }

  /**
   * Turns a string URL of a service into an embedded URL page for the resource parameters. No
   * part of this version describes the embedded URL class this fills, so this fails naming it.
   */
  public static String convertStringURLToEmbedURL(ClipboardPage aEmbeddedURL, String aURL, ClipboardProperty aResourceParameters)
  {
    throw new UnsupportedOperationException("Converting URL " + aURL + " to an embedded URL: the embedded URL class layout is held by no part of this version");
  }
}
