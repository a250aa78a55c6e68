/*
 * Converts JSON text into clipboard pages and properties, and clipboard pages and properties back
 * into JSON text. On the inbound side, setInboundJsonValue resolves the target property and
 * chooses one of three paths: the stream mapper, the page's own adopt methods, or Jackson parsing
 * into Maps and Lists. The Jackson results are walked by convertMapToPage, convertListToPageList,
 * mapObjectToPage and convertListToPage. On the outbound side, getOutboundJSONValue resolves a
 * page or property and either streams it or builds the text by hand through getPageAsJson,
 * getPropertyAsJson and their helpers, which recurse through embedded pages and lists. In legacy
 * mapping mode both directions rename identifiers using a string map that getDecisionMap reads
 * from a decision table. Inbound keys are also matched against pzExternalName qualifiers, and the
 * matches are cached per class in a map that lives for one call.
 */
package com.lanritec.belvarex.integration.engine.internal;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.commons.lang.StringEscapeUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.clipboard.mapping.ClipboardDataStreamMapperFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.clipboard.mapping.ClipboardDataStreamMapper;
import com.lanritec.belvarex.pub.clipboard.mapping.DataFormat;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods, and the private constructor below prevents instances.
 */
public class JSONMappingUtils {
    private static final String VERSION = ModuleVersion.register("$Id: JSONMappingUtils.java 207693 2016-08-11 23:17:59Z devuser $");
    private static final LogHelper oLog = new LogHelper(JSONMappingUtils.class);

    /**
     * Dynamic setting key. When it is true, outbound string values and property names go through
     * StringUtils.escapeIntoJSONString; when it is unset the default is false.
     */
    private static final String ESCAPE_OUTBOUND_JSON = "json/escapeSpecialCharacters";
    private static final String SINGLE_VALUE_TEXT = "SingleValue-Text";
    private static final String PY_PROPERTY_NAME = "pyPropertyName";
    /**
     * Format template whose %s receives the map-to key of the failing mapping. Only this text
     * reaches the caller, while the cause is logged at debug level.
     */
    private static final String ERROR_MAPPING_INCOMING_RESPONSE = "Exception occurred while mapping incoming response to %s ";
    private static final String EMPTY_STRING = "";
    /**
     * Dynamic setting key for inbound mapping. Only the text "true", in any case, switches page
     * and list targets to the clipboard's own adoptJSONObject and adoptJSONArray methods.
     */
    private static final String NATIVE_JSON_MAPPING = "json/useNativeAPI";
    private static final String MESSAGE_NATIVE_JSON_MAPPING = "Using native Clipboard API to perform JSON mapping";
    private static final String MESSAGE_INTEGRATION_JSON_MAPPING = "Using default Integration API to perform JSON mapping";
    private static final String MESSAGE_FAST_JSON_MAPPING = "Using fast JSON to Clipboard API to perform JSON mapping";
    private static final String PY_VALUE = "pyValue";
    private JSONMappingUtils() {
    }

    /**
     * Maps a JSON string onto the property named by aMapToKey. A null source logs a warning and
     * leaves the clipboard untouched, and a non-String source throws. Mode 'S' is filled as a
     * page, 'L' as a page list and 'l' as a value list; any other mode throws. The fast stream
     * path, chosen from the parameter page, wins over the native setting, and the native setting
     * wins over the default Jackson walk. Mode 'L' has no fast path.
     */
    public static void setInboundJsonValue(IPRThread aThread, Object aSourceValue, String aMapToKey, ParameterPage aParamPage, ClipboardPage aPrimaryPage)
            throws PRException {
        // Per-call cache of class name, then external name, then the set of property names.
        // normalizeInboundName fills it so that each class's property list is queried at most once
        // per call.
        Map<String, Map<String, Set>> jsonPropertyCache = new HashMap<>();

        if (aSourceValue == null) {
            oLog.warn("Received null source value for mapping to " + aMapToKey);
            return;
        }
        ClipboardProperty targetProperty = ServiceMappingUtils.resolvePropertyReference(aThread, aParamPage, aPrimaryPage, aMapToKey);
        boolean isLegacyJsonMapping = ServiceDeploymentUtils.isLegacyMapping();
        // getDecisionMap returns null unless legacy mapping is on, so every consumer below must
        // accept a null map.
        Map<String, StringMap> identifierDecisionMap = getDecisionMap(aThread, "incoming");

        char propertyMode = targetProperty.getMode();
        if (!(aSourceValue instanceof String)) {
            throw new PRException("A string value is required for JSON mapping.  Received: " + aSourceValue.getClass().getName());
        } else {
            PRSystemSettings systemSettings = PREngineProvider.getExec().getSystemSettings();
            String nativeJSONMappingSetting = systemSettings.getDynamic("Pega-IntegrationEngine", NATIVE_JSON_MAPPING);
            boolean nativeJSONMapping = "true".equalsIgnoreCase(nativeJSONMappingSetting);
            // Fast processing needs a non-null parameter page whose pyUseFastJSONProcessing is
            // true; otherwise it is false.
            boolean useFastProcessing = getFastProcessing(aParamPage);

            // The mapper and the reader are built on every call, but only the fast branches read
            // from them.
            ClipboardDataStreamMapper cdsm = ClipboardDataStreamMapperFactory.createClipboardDataStreamMapper(DataFormat.JSON);
            StringReader reader = new StringReader((String) aSourceValue);
            // The finally block runs even when a branch throws, so the per-call cache is released
            // on every exit.
            try {
                switch (propertyMode) {
                    case 'S':
                        if (useFastProcessing) {
                            oLog.debug(MESSAGE_FAST_JSON_MAPPING);
                            // The fast page path streams the JSON straight into the embedded page,
                            // with no name normalization or decision map applied.
                            cdsm.deserialize(targetProperty.getPageValue(), reader);
                        } else if (!nativeJSONMapping) {
                            oLog.debug(MESSAGE_INTEGRATION_JSON_MAPPING);
                            try {
                                // Parses the text into a Map and walks it. Any failure, including
                                // Jackson parse errors, becomes a PRException carrying only the
                                // formatted message.
                                parseJsonObjectAsPage(aThread, aSourceValue, jsonPropertyCache, targetProperty, identifierDecisionMap, isLegacyJsonMapping);
                            } catch (Exception e1) {
                                String errMsg = String.format(ERROR_MAPPING_INCOMING_RESPONSE, aMapToKey);
                                oLog.debug(errMsg, e1);
                                throw new PRException(errMsg);
                            }
                        } else {
                            oLog.debug(MESSAGE_NATIVE_JSON_MAPPING);
                            try {
                                // The page is filled by its own JSON adoption, bypassing the
                                // identifier decision map and the external-name lookup.
                                targetProperty.getPageValue().adoptJSONObject((String) aSourceValue);
                            } catch (Exception e1) {
                                String errMsg = String.format(ERROR_MAPPING_INCOMING_RESPONSE, aMapToKey);
                                oLog.debug(errMsg, e1);
                                throw new PRException(errMsg);
                            }
                        }
                        break;
                    // Page lists ignore the fast-processing flag; only the native setting selects
                    // between the two paths here.
                    case 'L':
                        if (!nativeJSONMapping) {
                            oLog.debug(MESSAGE_INTEGRATION_JSON_MAPPING);
                            // parseJSONArrayAsPageList wraps its own failures into the same
                            // formatted PRException.
                            parseJSONArrayAsPageList((String) aSourceValue, aThread, targetProperty, identifierDecisionMap, aMapToKey, jsonPropertyCache, isLegacyJsonMapping);
                        } else {
                            oLog.debug(MESSAGE_NATIVE_JSON_MAPPING);
                            try {
                                // Adoption is called on the parent page, with the property's name,
                                // rather than on the list property itself.
                                targetProperty.getParentPage().adoptJSONArray((String) aSourceValue, targetProperty.getName());
                            } catch (Exception e) {
                                String errMsg = String.format(ERROR_MAPPING_INCOMING_RESPONSE, aMapToKey);
                                oLog.debug(errMsg, e);
                                throw new PRException(errMsg);
                            }
                        }
                        break;
                    case 'l':
                        if (useFastProcessing) {
                            oLog.debug(MESSAGE_FAST_JSON_MAPPING);
                            // For value lists the fast mapper deserializes into the property, not
                            // into a page.
                            cdsm.deserialize(targetProperty, reader);
                        } else if (!nativeJSONMapping) {
                            oLog.debug(MESSAGE_INTEGRATION_JSON_MAPPING);
                            // The default value-list path keeps only the string elements of the
                            // array.
                            parseJSONArrayAsStringList((String) aSourceValue, targetProperty, aMapToKey);
                        } else {
                            oLog.debug(MESSAGE_NATIVE_JSON_MAPPING);
                            try {
                                targetProperty.getParentPage().adoptJSONArray((String) aSourceValue, targetProperty.getName());
                            } catch (Exception e) {
                                String errMsg = String.format(ERROR_MAPPING_INCOMING_RESPONSE, aMapToKey);
                                oLog.debug(errMsg, e);
                                throw new PRException(errMsg);
                            }
                        }
                        break;
                    default:
                        throw new PRException("Attempting to map data to property " + aMapToKey + " with unsupported mode: "
                                + targetProperty.getModeName());
                }
            } finally {
                // The cache is local to this call, so clearing it only releases memory early.
                jsonPropertyCache.clear();
            }
        }
    }

    /**
     * Produces the JSON text for aMapFromKey. A key with neither '{' nor '.' names a top-level
     * page: "primary" in any case means aPrimaryPage, and anything else is looked up on the
     * thread. A missing page yields null. Other keys resolve to a property: mode 'S' gives an
     * object, 'l' or 'L' gives an array, and other modes fail. Every exception, including
     * PRException, is rewrapped in a new PRException.
     */
    public static Object getOutboundJSONValue(IPRThread aThread, String aMapFromKey, ParameterPage aParamPage, ClipboardPage aPrimaryPage)
            throws PRException {
        String returnValue = null;
        try {
            boolean isLegacyJsonMapping = ServiceDeploymentUtils.isLegacyMapping();
            Map<String, StringMap> identifierDecisionMap = getDecisionMap(aThread, "outgoing");
            boolean escapeJSON = ServiceDeploymentUtils.getDynamicSystemSetting(ESCAPE_OUTBOUND_JSON, false);
            boolean useFastProcessing = getFastProcessing(aParamPage);

            ClipboardDataStreamMapper cdsm = ClipboardDataStreamMapperFactory.createClipboardDataStreamMapper(DataFormat.JSON);
            StringWriter writer = new StringWriter();

            // For example, "Customer" has no '{' or '.' and is treated as a page name, while
            // "Customer.Address" contains '.' and falls through to property resolution. A null or
            // empty key also falls through to property resolution.
            if (aMapFromKey != null && aMapFromKey.length() != 0) {
                int pos = aMapFromKey.indexOf('{');
                if (pos == -1) {
                    pos = aMapFromKey.indexOf('.');
                    if (pos == -1) {
                        ClipboardPage targetPage = null;
                        if ("primary".equalsIgnoreCase(aMapFromKey)) {
                            targetPage = aPrimaryPage;
                        } else {
                            targetPage = aThread.getPage(aMapFromKey);
                        }

                        if (targetPage != null) {
                            returnValue = getJSON(aThread, useFastProcessing, escapeJSON, isLegacyJsonMapping, targetPage, identifierDecisionMap);
                        }

                        // Returns null, not "{}", when the named page does not exist.
                        return returnValue;
                    }
                }
            }

            ClipboardProperty sourceProperty = ServiceMappingUtils.resolvePropertyReference(aThread, aParamPage, aPrimaryPage, aMapFromKey);
            char propMode = sourceProperty.getMode();
            // Only page ('S') and list ('l', 'L') modes can be serialized; other modes raise
            // WrongModeException, which the outer catch rewraps.
            if (propMode != 'l' && propMode != 'L') {
                if (propMode == 'S') {
                    returnValue = getJSON(aThread, useFastProcessing, escapeJSON, isLegacyJsonMapping, sourceProperty.getPageValue(), identifierDecisionMap);
                } else {
                    throw new WrongModeException("Property " + sourceProperty.getReference() + " must be of a page or list mode for JSON mapping");
                }
            } else {
                if (useFastProcessing) {
                    oLog.debug(MESSAGE_FAST_JSON_MAPPING);
                    cdsm.serialize(sourceProperty, writer);
                    returnValue = writer.toString();
                } else {
                    oLog.debug(MESSAGE_INTEGRATION_JSON_MAPPING);
                    // In list modes getPropertyAsJson emits a bracketed array built by
                    // convertJavaPropertyListToJson.
                    returnValue = getPropertyAsJson(aThread, sourceProperty, (List) null, identifierDecisionMap, escapeJSON, isLegacyJsonMapping);
                }
            }

            return returnValue;
        } catch (Exception e) {
            throw new PRException(e);
        }
    }

    /**
     * Builds one JSON object from name-to-fragment pairs. Keys are written inside quotes but are
     * not escaped, and values are written raw, so each value must already be valid JSON text. For
     * example, entries a→1 and b→"\"x\"" give {"a":1,"b":"x"}, and an empty map gives {}. Field
     * order follows the map's iteration order.
     */
    public static String mergeStringMapIntoJSONObject(Map<String, String> jsonMap) throws PRException {
        JsonFactory jsonFactory = new JsonFactory();
        String returnVal = null;
        try (StringWriter writer = new StringWriter();
                JsonGenerator generator = jsonFactory.createGenerator(writer)) {
            generator.writeStartObject();
            boolean firstField = true;

            for (Map.Entry<String, String> field : jsonMap.entrySet()) {
                // Raw writes bypass the generator's own separator tracking, so commas are placed
                // by hand before every field except the first.
                if (!firstField) {
                    generator.writeRaw(',');
                } else {
                    firstField = false;
                }

                generator.writeRaw('"');
                generator.writeRaw(field.getKey());
                generator.writeRaw("\":");
                generator.writeRaw(field.getValue());
            }

            generator.writeEndObject();
            // Closing here flushes the generator's buffer into the writer before toString reads
            // it. The try-with-resources block closes it again on exit.
            generator.close();
            returnVal = writer.toString();
        } catch (IOException e) {
            throw new PRException("Error building JSON from the provided map", e);
        }

        return returnVal;
    }

    /**
     * Serializes one page as a JSON object, using either the stream mapper or the hand-built path.
     * Any failure is wrapped in a PRException.
     */
    private static String getJSON(IPRThread aThread, boolean useFastProcessing, boolean escapeJSON, boolean isLegacyJsonMapping, ClipboardPage targetPage,
            Map<String, StringMap> identifierDecisionMap) throws PRException {
        String returnValue = null;
        ClipboardDataStreamMapper cdsm = ClipboardDataStreamMapperFactory.createClipboardDataStreamMapper(DataFormat.JSON);
        StringWriter writer = new StringWriter();
        try {
            if (useFastProcessing) {
                oLog.debug(MESSAGE_FAST_JSON_MAPPING);
                cdsm.serialize(targetPage, writer);
                returnValue = writer.toString();
            } else {
                oLog.debug(MESSAGE_INTEGRATION_JSON_MAPPING);
                // getPageAsJson returns only the comma-joined members of the page, so the
                // enclosing braces are added here.
                returnValue = "{" + getPageAsJson(aThread, targetPage, null, identifierDecisionMap, escapeJSON, isLegacyJsonMapping) + "}";
            }

            return returnValue;
        } catch (Exception e) {
            throw new PRException(e);
        }

    }

    /**
     * A missing parameter page means the default, non-fast path.
     */
    private static boolean getFastProcessing(ParameterPage aParamPage) {
        return aParamPage != null && aParamPage.getAsBoolean("pyUseFastJSONProcessing");
    }

    /**
     * Returns the comma-joined "name":value members of pgPage without enclosing braces. pxObjClass
     * and mode 'J' properties are always skipped. Non-scalar members get their name written here.
     * Members of modes 's', 'r' and '?' are written by getPropertyAsJson, which adds the name
     * itself, and they are included only when pgFields is null or contains their exact name.
     * pgFields therefore filters scalars only.
     */
    public static String getPageAsJson(IPRThread aThread, ClipboardPage pgPage, List pgFields, Map<String, StringMap> aIdentifierDecisionMap, boolean escapeJSON,
            boolean isLegacyMapping) throws PRException {
        StringBuilder sbJson = new StringBuilder();

        Collection cProperties = pgPage.values();
        Iterator iPropertiesItr = cProperties.iterator();
        int i = 0;
        String strValue = "";
        Map mTemp = new HashMap();
        // Groups dotted field entries by the part before the first dot; for example, "Addr.City"
        // and "Addr.Zip" give mTemp entry Addr → [City, Zip]. Entries without a dot are not
        // grouped.
        if (pgFields != null) {
            for (int k = 0; k < pgFields.size(); ++k) {
                String strTemp = (String) pgFields.get(k);
                int iDot = strTemp.indexOf(".");
                if (iDot > -1) {
                    String strTemp1 = strTemp.substring(0, iDot);
                    String strTemp2 = strTemp.substring(iDot + 1);
                    List alTemp = new ArrayList();
                    if (mTemp.containsKey(strTemp1)) {
                        alTemp = (ArrayList) mTemp.get(strTemp1);
                    }

                    alTemp.add(strTemp2);
                    mTemp.put(strTemp1, alTemp);
                }
            }
        }

        while (iPropertiesItr.hasNext()) {
            ClipboardProperty cpProperty = (ClipboardProperty) iPropertiesItr.next();
            if (!cpProperty.getName().equalsIgnoreCase("pxObjClass")) {
                char cMode = cpProperty.getMode();
                if (cMode != 's' && cMode != '?' && cMode != 'r' && cMode != 'J') {
                    // i counts the members already emitted, so a comma goes before every member
                    // except the first.
                    if (i > 0) {
                        sbJson.append(",");
                    }

                    sbJson.append("\"")
                            .append(normalizeOutboundName(aThread, aIdentifierDecisionMap, cpProperty, escapeJSON, isLegacyMapping))
                            .append("\":")
                            .append(getPropertyAsJson(aThread, cpProperty, null, aIdentifierDecisionMap, escapeJSON, isLegacyMapping));
                    ++i;
                } else if ((pgFields == null || pgFields.contains(cpProperty.getName())) && cMode != 'J') {
                    if (i > 0) {
                        sbJson.append(",");
                    }

                    strValue = getPropertyAsJson(aThread, cpProperty, null, aIdentifierDecisionMap, escapeJSON, isLegacyMapping);
                    sbJson.append(strValue);
                    ++i;
                }
            }
        }

        return sbJson.toString();
    }

    /**
     * Renders one property as JSON by dispatching on its mode. Modes not listed in the switch,
     * such as 'J', render as an empty string. aFields is passed down only to page and list
     * rendering, where it reaches getPageAsJson's scalar filter.
     */
    public static String getPropertyAsJson(IPRThread aThread, ClipboardProperty cbProperty, List aFields, Map<String, StringMap> aIdentifierDecisionMap,
            boolean escapeJSON, boolean isLegacyMapping) throws PRException {
        char cMode = cbProperty.getMode();
        char cType = cbProperty.getType();
        StringBuilder sbJson = new StringBuilder();

        switch (cMode) {
            case '?':
                // Unresolved-mode properties render as their name with an empty string value,
                // "name":"".
                sbJson.append("\"").append(normalizeOutboundName(aThread, aIdentifierDecisionMap, cbProperty, escapeJSON, isLegacyMapping)).append("\":\"\"");
                break;
            case 'G':
            case 'O':
            case 'S':
            case 'U':
            case 'g':
                convertPageAndGroupToJson(aThread, cbProperty, aFields, aIdentifierDecisionMap, escapeJSON, sbJson, isLegacyMapping);
                break;
            case 'L':
            case 'l':
            case 'o':
            case 'u':
            case 'y':
                convertJavaPropertyListToJson(aThread, cbProperty, aFields, aIdentifierDecisionMap, sbJson, escapeJSON, isLegacyMapping);
                break;
            case 'r':
            case 's':
                convertJavaPropertyToJson(aThread, cbProperty, aIdentifierDecisionMap, cType, sbJson, escapeJSON, isLegacyMapping);
        }

        return sbJson.toString();
    }

    /**
     * Renders a page value. A pxObjClass containing "SingleValue-Text" gives a quoted pyValue. Any
     * other "SingleValue-" class gives a raw pyValue, or null when it is empty; for example, a
     * SingleValue-Integer page with pyValue "42" gives 42. Any other class recurses as a braced
     * object. The Text test must come first because "SingleValue-Text" also contains
     * "SingleValue-".
     */
    private static void convertPageAndGroupToJson(IPRThread aThread, ClipboardProperty cbProperty, List aFields, Map<String, StringMap> aIdentifierDecisionMap,
            boolean escapeJSON, StringBuilder sbJson, boolean isLegacyMapping) throws PRException {
        if (cbProperty.getPageValue().getString("pxObjClass").contains("SingleValue-Text")) {
            String strValue = cbProperty.getPageValue().getProperty("pyValue").getStringValue();
            if (escapeJSON) {
                strValue = StringUtils.escapeIntoJSONString(strValue);
            }

            sbJson.append("\"").append(strValue).append("\"");
        } else if (cbProperty.getPageValue().getString("pxObjClass").contains("SingleValue-")) {
            String strValue = cbProperty.getPageValue().getProperty("pyValue").getStringValue();
            if (strValue.length() == 0) {
                strValue = "null";
            }

            sbJson.append(strValue);
        } else {
            sbJson.append("{").append(getPageAsJson(aThread, cbProperty.getPageValue(), aFields, aIdentifierDecisionMap, escapeJSON, isLegacyMapping)).append("}");
        }
    }

    /**
     * Renders a scalar. The "name": prefix is written only when the property has a parent property
     * whose mode is not 'l', so elements of value lists render as bare values. Types 'A', 'R',
     * 'E', 'N' and 'S' render unquoted through setScalarNonString, and every other type renders as
     * a quoted, optionally escaped, string.
     */
    public static void convertJavaPropertyToJson(IPRThread aThread, ClipboardProperty cbProperty, Map<String, StringMap> aIdentifierDecisionMap, char cType,
            StringBuilder sbJson, boolean escapeJSON, boolean isLegacyMapping) {
        String strValue = cbProperty.getStringValue();
        if (cbProperty.getParentProperty() != null && cbProperty.getParentProperty().getMode() != 'l') {
            sbJson.append("\"").append(normalizeOutboundName(aThread, aIdentifierDecisionMap, cbProperty, escapeJSON, isLegacyMapping)).append("\":");
        }

        if (cType != 'A' && cType != 'R' && cType != 'E' && cType != 'N' && cType != 'N' && cType != 'S') {
            if (escapeJSON) {
                strValue = StringUtils.escapeIntoJSONString(strValue);
            }

            sbJson.append("\"").append(strValue).append("\"");
        } else {
            setScalarNonString(sbJson, cbProperty, cType);
        }

    }

    /**
     * An empty value renders as null. Otherwise type 'N' renders through toInteger, 'S' through
     * toBoolean, and 'A', 'R' or 'E' as the raw string text. For example, 'N' with "7" gives 7,
     * and 'S' with "" gives null.
     */
    private static void setScalarNonString(StringBuilder sbJson, ClipboardProperty property, char cType) {
        String strValue = property.getStringValue();
        if (strValue.length() == 0) {
            sbJson.append("null");
        } else {
            switch (cType) {
                case 'N':
                    sbJson.append(property.toInteger());
                    break;
                case 'S':
                    sbJson.append(property.toBoolean());
                    break;
                default:
                    sbJson.append(strValue);
            }

        }
    }

    /**
     * Renders a list as a JSON array, reversing the inbound encoding done by
     * convertListToPageList. A page element carrying mixedValueType emits its mixedValue: quoted
     * for "string", raw for Number or boolean (compared ignoring case). A page element with a mode
     * 'L' mixedArray emits that nested array. Every other element recurses through
     * getPropertyAsJson with aFields.
     */
    private static void convertJavaPropertyListToJson(IPRThread aThread, ClipboardProperty cbProperty, List aFields, Map<String, StringMap> aIdentifierDecisionMap,
            StringBuilder sbJson, boolean escapeJSON, boolean isLegacyMapping) throws PRException {
        Iterator listIterator = cbProperty.iterator();
        sbJson.append("[");
        int j = 0;

        while (listIterator.hasNext()) {
            if (j > 0) {
                sbJson.append(",");
            }

            ClipboardProperty currentClipboardProperty = (ClipboardProperty) listIterator.next();
            String valueType = null;
            ClipboardProperty arrayProperty = null;
            ClipboardPage currentPage = null;
            char theMode = currentClipboardProperty.getMode();
            if (theMode == 'S') {
                currentPage = currentClipboardProperty.getPageValue();
                valueType = currentPage.getString("mixedValueType");
                arrayProperty = currentPage.getIfPresent("mixedArray");
            }

            // A mixedValueType other than string, Number or boolean appends nothing for the
            // element, although the separating comma has already been written.
            if (valueType != null && valueType.length() > 0 && currentPage != null) {
                String value = currentPage.getString("mixedValue");
                if ("string".equalsIgnoreCase(valueType)) {
                    if (escapeJSON) {
                        value = StringUtils.escapeIntoJSONString(value);
                    }

                    sbJson.append("\"").append(value).append("\"");
                } else if ("Number".equalsIgnoreCase(valueType) || "boolean".equalsIgnoreCase(valueType)) {
                    if (value.length() == 0) {
                        value = "null";
                    }

                    sbJson.append(value);
                }
            } else if (arrayProperty != null && arrayProperty.getMode() == 'L') {
                sbJson.append(getPropertyAsJson(aThread, arrayProperty, null, aIdentifierDecisionMap, escapeJSON, isLegacyMapping));
            } else {
                sbJson.append(getPropertyAsJson(aThread, currentClipboardProperty, aFields, aIdentifierDecisionMap, escapeJSON, isLegacyMapping));
            }

            ++j;
        }

        sbJson.append("]");
    }

    /**
     * Returns null when legacy mapping is off. Otherwise it returns a map whose single key
     * "externalTableMap" holds the string replacements read from a decision table. "incoming"
     * selects pyInboundIdentifierEncoder and "outgoing" selects pyOutboundIdentifierDecoder,
     * compared ignoring case; any other request type leaves the table name null. Failures become a
     * PRException that carries only the original message.
     */
    public static Map getDecisionMap(IPRThread aThread, String requestType) throws PRException {
        String decisionTableName = null;
        Map<String, StringMap> decisionMaps = null;
        if (ServiceDeploymentUtils.isLegacyMapping()) {
            decisionMaps = new HashMap<>();
            if ("incoming".equalsIgnoreCase(requestType)) {
                decisionTableName = "pyInboundIdentifierEncoder";
            } else if ("outgoing".equalsIgnoreCase(requestType)) {
                decisionTableName = "pyOutboundIdentifierDecoder";
            }

            // Reuses the thread's current executable when it has one; otherwise it borrows a new
            // executable instance, which must be popped afterwards.
            IExecutable baseExecutable = aThread.retrieveContext();
            boolean isNewContext = false;
            if (baseExecutable == null) {
                baseExecutable = PREngineProvider.getSession().getExecutableInstance(aThread);
                isNewContext = true;
            }

            try {
                StringMap decisionMap = new HashStringMap();
                ParameterPage dbOpenParams = new ParameterPage();
                dbOpenParams.putString("pxObjClass", "Rule-Declare-DecisionTable");
                dbOpenParams.putString("pyClassName", "@baseclass");
                dbOpenParams.putString("pyPurpose", decisionTableName);
                ClipboardPage decisionTable = baseExecutable.getDatabase().open(dbOpenParams, true);
                buildDecisionMap(decisionMap, decisionTable);
                decisionMaps.put("externalTableMap", decisionMap);
            } catch (Exception e) {
                throw new PRException("Error getting the Identifier Map for property encoding/decoding : " + e.getMessage());
            } finally {
                // Only the executable created by this call is popped, so the caller's existing
                // context is left in place.
                if (isNewContext) {
                    baseExecutable.pop();
                }

            }
        }

        return decisionMaps;
    }

    /**
     * Fills decisionMap from the first column's pyCondition values and the matching pyResults
     * values, using 1-based indexes. One pair of surrounding double quotes is stripped from each
     * key and value. For example, condition "\"$\"" with result "\"_d_\"" gives the entry $ → _d_.
     * A null table leaves the map empty.
     */
    private static void buildDecisionMap(StringMap decisionMap, ClipboardPage decisionTable) {
        if (decisionTable != null) {
            ClipboardProperty conditions = decisionTable.getProperty("pyColumns").getPropertyValue(1).getProperty("pyCondition");
            ClipboardProperty results = decisionTable.getProperty("pyResults");

            for (int i = 1; i <= conditions.size(); ++i) {
                String key = conditions.getPropertyValue(i).getStringValue();
                String value = results.getPropertyValue(i).getStringValue();
                if (key != null && key.startsWith("\"") && key.endsWith("\"")) {
                    key = key.substring(1, key.length() - 1);
                }

                if (value != null && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                    // The Java literal "\\\\" is two backslash characters, so only quoted results
                    // containing a doubled backslash are unescaped with Java rules; for example,
                    // the text a\\b becomes a\b.
                    if (value.contains("\\\\")) {
                        value = StringEscapeUtils.unescapeJava(value);
                    }
                }

                decisionMap.putString(key, value);
            }

        }
    }

    /**
     * Chooses the JSON name for an outbound property. The dictionary's pzExternalName qualifier
     * for the parent page's class wins. Failing that, the property name is used, and in legacy
     * mode every occurrence of each map key is replaced by its value, applying keys in key-set
     * order. The result is escaped when escapeJSON is set. Dictionary errors are logged and fall
     * back to the plain name.
     */
    public static String normalizeOutboundName(IPRThread aThread, Map<String, StringMap> aDecisionMap, ClipboardProperty aProp, boolean escapeJSON,
            boolean isLegacyMapping) {
        String origName = null;
        StringMap externalTableMap = null;
        if (aDecisionMap != null) {
            externalTableMap = aDecisionMap.get("externalTableMap");
        }

        ClipboardPage sourcePage = aProp.getParentPage();

        try {
            if (sourcePage != null) {
                origName = aThread.getDictionary().getQualifier(sourcePage.getClassName(), aProp.getName(), "pzExternalName");
            }
        } catch (Exception e) {
            oLog.warn(e.getMessage(), e);
        }

        // gotQualifierVal is true when no external name was found, that is, when origName is null
        // or empty.
        boolean gotQualifierVal = origName == null || "".equals(origName);
        String name = gotQualifierVal ? aProp.getName() : origName;
        if (gotQualifierVal && isLegacyMapping && externalTableMap != null) {
            Iterator keyIterator = externalTableMap.keySet().iterator();

            while (keyIterator.hasNext()) {
                Object objKey = keyIterator.next();
                String key = (String) objKey;
                if (name.contains(key)) {
                    String replacement = externalTableMap.getString(key);
                    name = name.replace(key, replacement);
                }
            }
        }

        if (escapeJSON) {
            name = StringUtils.escapeIntoJSONString(name);
        }

        return name;
    }

    /**
     * Returns the set of property names that a JSON key maps to on aTargetPage's class. A matching
     * pzExternalName qualifier returns the cached set of every property sharing that external
     * name. Otherwise legacy mode rewrites the key through the decision map. Otherwise an invalid
     * identifier gives {""}, which mapObjectToPage treats as "no property". A valid identifier
     * gives {name}. Errors are logged, and the set built so far is returned.
     */
    public static Set normalizeInboundName(IPRThread aThread, ClipboardPage aTargetPage, Map<String, StringMap> aDecisionMap, String name,
            Map<String, Map<String, Set>> jsonPropertyCache, boolean isLegacyMapping) {
        StringBuilder nameBuffer = new StringBuilder(name);
        // A null cache is replaced by a local map, so the class lookup is repeated on the next
        // call.
        if (jsonPropertyCache == null) {
            jsonPropertyCache = new HashMap<>();
        }

        boolean isExecutableCreated = false;
        StringMap externalTableMap = null;
        if (aDecisionMap != null) {
            externalTableMap = aDecisionMap.get("externalTableMap");
        }

        char[] nameArray = name.toCharArray();
        boolean qualifierMatch = false;
        PegaAPI pega = (PegaAPI) aThread.getPublicAPI();
        Set<String> nameBufferSet = new HashSet<>();
        // The default answer is the key itself, returned when no qualifier matches and no rewrite
        // applies.
        nameBufferSet.add(name);
        try {
            if (pega == null) {
                pega = PREngineProvider.getSession().getExecutableInstance(aThread);
                isExecutableCreated = true;
            }

            boolean isPropertyValid = name != null && name.length() > 0 && isJsonNodeCompatible(name, pega);
            if (aTargetPage != null) {
                // Once a class is cached, a key missing from its map is not queried again;
                // qualifierMatch stays false and the fallbacks below apply.
                Map<String, Set> propertyMap = jsonPropertyCache.get(aTargetPage.getClassName());
                if (propertyMap != null) {
                    if (propertyMap.containsKey(name)) {
                        Set cachedName = propertyMap.get(name);
                        if (cachedName != null) {
                            nameBufferSet = cachedName;
                            qualifierMatch = true;
                        }
                    }
                } else {
                    // A first visit to a class loads every available property of that class, then
                    // groups the property names by their external-name qualifier.
                    ClipboardPage propertyListPage = getPropertiesInClass(aTargetPage.getClassName(), aThread);
                    ClipboardProperty resultsProp = propertyListPage.getProperty("pxResults");
                    Map<String, Set> cacheProperty = new HashMap<>();

                    for (int i = 1; i <= resultsProp.size(); ++i) {
                        ClipboardPage propertyPage = resultsProp.getPageValue(i);
                        String propName = propertyPage.getString("pyPropertyName");

                        try {
                            String qualifierValue = aThread.getDictionary().getQualifier(aTargetPage.getClassName(), propName, "pzExternalName");
                            Set propCached = cacheProperty.get(qualifierValue);
                            if (propCached == null) {
                                propCached = new HashSet();
                            }

                            propCached.add(propName);
                            cacheProperty.put(qualifierValue, propCached);
                            if (qualifierValue.equals(name)) {
                                // This returns the cached set itself, so callers must not modify
                                // it.
                                nameBufferSet = propCached;
                                qualifierMatch = true;
                            }
                        } catch (Exception e) {
                            oLog.warn(e.getMessage(), e);
                        }
                    }

                    // The whole class map is stored even when no qualifier matched the key, so
                    // later keys of the same class skip the query.
                    jsonPropertyCache.put(aTargetPage.getClassName(), cacheProperty);
                }
            }

            // Legacy mapping: replace characters (and a leading two-character prefix) using the decision table
            if (!qualifierMatch && isLegacyMapping && externalTableMap != null) {
                // Walks right to left, so replacing one character with a longer string never
                // shifts the positions still to be visited. For example, with the map entry "-" →
                // "_d_", the name "a-b" becomes "a_d_b".
                int i = nameArray.length - 1;

                while (true) {
                    if (i < 0) {
                        nameBufferSet = new HashSet();
                        nameBufferSet.add(nameBuffer.toString());
                        break;
                    }

                    String lookupStr = Character.toString(nameArray[i]);
                    String replacement;
                    if (externalTableMap.containsKey(lookupStr)) {
                        replacement = externalTableMap.getString(lookupStr);
                        nameBuffer.replace(i, i + 1, replacement);
                    }

                    if (i == 0 && "p".equalsIgnoreCase(lookupStr)) {
                        lookupStr = new String(Arrays.copyOfRange(nameArray, i, i + 2));
                        int replaceEnd = i + 2;
                        if (externalTableMap.containsKey(lookupStr)) {
                            replacement = externalTableMap.getString(lookupStr);
                            nameBuffer.replace(i, replaceEnd, replacement);
                        }
                    }

                    --i;
                }
            }

            // Outside legacy mode, an invalid identifier with no qualifier match yields the single
            // name "".
            if (!isPropertyValid && !qualifierMatch && !isLegacyMapping) {
                nameBuffer = new StringBuilder("");
                nameBufferSet = new HashSet();
                nameBufferSet.add(nameBuffer.toString());
            }
        } catch (Exception e) {
            oLog.error(e.getMessage(), e);
        } finally {
            // Pops the executable only when this call created it.
            if (isExecutableCreated && pega != null) {
                ((IExecutable) pega).pop();
            }

        }

        return nameBufferSet;
    }

    /**
     * Copies each non-null entry of a JSON object onto aTargetPage under every candidate name from
     * normalizeInboundName. A candidate that is empty, absent or not of mode 'L' goes to
     * mapObjectToPage. An 'L' candidate with a List value is filled by convertListToPageList, and
     * the loop then stops trying further candidates. An 'L' candidate with a non-List value is
     * skipped. Null values are skipped entirely.
     */
    private static void convertMapToPage(IPRThread aThread, ClipboardPage aTargetPage, Map aValues, Map<String, StringMap> aIdentifierDecisionMap,
            Map<String, Map<String, Set>> jsonPropertyCache, boolean isLegacyMapping) throws PRException {
        try {
            Iterator iterKeys = aValues.keySet().iterator();
            Object obj = null;
            String sEntryKey = null;

            while (true) {
                while (iterKeys.hasNext()) {
                    sEntryKey = (String) iterKeys.next();
                    obj = aValues.get(sEntryKey);
                    if (obj != null) {
                        Set<String> validKeyString = normalizeInboundName(aThread, aTargetPage, aIdentifierDecisionMap, sEntryKey, jsonPropertyCache, isLegacyMapping);
                        Iterator validKeyIterator = validKeyString.iterator();

                        while (validKeyIterator.hasNext()) {
                            String validKey = (String) validKeyIterator.next();
                            if ("".equals(validKey) || aTargetPage.getProperty(validKey) == null || aTargetPage.getProperty(validKey).getMode() != 'L') {
                                mapObjectToPage(aThread, aTargetPage, validKey, obj, aIdentifierDecisionMap, jsonPropertyCache, isLegacyMapping);
                            } else if (obj instanceof List) {
                                convertListToPageList(aThread, (List) obj, aTargetPage.getProperty(validKey), aIdentifierDecisionMap, jsonPropertyCache, isLegacyMapping);
                                break;
                            }
                        }
                    }
                }

                return;
            }
        } catch (InvalidReferenceException e) {
            oLog.warnForced(e.getMessage() + ", update \"@baseclass.pyInboundIdentifierEncoder\" and \"@baseclass.pyOutboundIdentifierDecoder\" decision "
                    + "tables to replace the invalid character in the incoming request data.");
            throw new PRException(e);
        }
    }

    /**
     * Appends one page to arrayProperty per JSON element. When the property's page class starts
     * with "SingleValue-", each non-null element's text goes into pyValue. Otherwise maps become
     * pages, nested lists go under mixedArray, and scalars are encoded in mixedValueType and
     * mixedValue. For example, [1,"a",true] gives (Number,"1"), (string,"a") and (Boolean,"true").
     */
    private static void convertListToPageList(IPRThread aThread, List<Object> jsonDataAsList, ClipboardProperty arrayProperty,
            Map<String, StringMap> aIdentifierDecisionMap, Map<String, Map<String, Set>> jsonPropertyCache, boolean isLegacyMapping) throws PRException {
        String pageClass = null;
        ClipboardPage arrayPropPage = aThread.getDictionary().getPropertyDefinition(arrayProperty);
        if (arrayPropPage != null) {
            pageClass = arrayPropPage.getString("pyPageClass");
        }

        if (pageClass != null && pageClass.startsWith("SingleValue-")) {
            Iterator dataIter = jsonDataAsList.iterator();

            while (dataIter.hasNext()) {
                Object sourceValue = dataIter.next();
                // The element page is taken before the null check, so a null element still
                // produces an empty page.
                ClipboardPage targetPage = arrayProperty.getPageValue(-1);
                if (sourceValue != null) {
                    targetPage.getProperty("pyValue").setValue(sourceValue.toString());
                }
            }
        } else {
            Iterator dataIter = jsonDataAsList.iterator();

            while (true) {
                while (dataIter.hasNext()) {
                    Object sourceValue = dataIter.next();
                    // As above, a page is appended for every element, so elements of unhandled
                    // types, or null, leave an empty page in the list.
                    ClipboardPage targetPage = arrayProperty.getPageValue(-1);
                    if (sourceValue instanceof Map) {
                        convertMapToPage(aThread, targetPage, (Map) sourceValue, aIdentifierDecisionMap, jsonPropertyCache, isLegacyMapping);
                    } else {
                        if (sourceValue instanceof String) {
                            targetPage.getProperty("mixedValueType").setValue("string");
                            targetPage.getProperty("mixedValue").setValue(sourceValue.toString());
                            continue;
                        }

                        if (sourceValue instanceof Integer) {
                            // Every numeric Java type Jackson can produce is labelled "Number",
                            // which the outbound renderer writes unquoted.
                            targetPage.getProperty("mixedValueType").setValue("Number");
                            targetPage.getProperty("mixedValue").setValue(((Integer) sourceValue).toString());
                            continue;
                        }

                        if (sourceValue instanceof Long) {
                            targetPage.getProperty("mixedValueType").setValue("Number");
                            targetPage.getProperty("mixedValue").setValue(((Long) sourceValue).toString());
                            continue;
                        }

                        if (sourceValue instanceof BigInteger) {
                            targetPage.getProperty("mixedValueType").setValue("Number");
                            targetPage.getProperty("mixedValue").setValue(((BigInteger) sourceValue).toString());
                            continue;
                        }

                        if (sourceValue instanceof BigDecimal) {
                            targetPage.getProperty("mixedValueType").setValue("Number");
                            targetPage.getProperty("mixedValue").setValue(((BigDecimal) sourceValue).toString());
                            continue;
                        }

                        if (sourceValue instanceof Double) {
                            targetPage.getProperty("mixedValueType").setValue("Number");
                            targetPage.getProperty("mixedValue").setValue(((Double) sourceValue).toString());
                            continue;
                        }

                        if (sourceValue instanceof Boolean) {
                            targetPage.getProperty("mixedValueType").setValue("Boolean");
                            targetPage.getProperty("mixedValue").setValue(((Boolean) sourceValue).toString());
                            continue;
                        }

                        if (sourceValue instanceof List) {
                            // Nested arrays recurse into the element's mixedArray property, which
                            // convertJavaPropertyListToJson later renders as a nested array.
                            convertListToPageList(aThread, (List) sourceValue, targetPage.getProperty("mixedArray"), aIdentifierDecisionMap, jsonPropertyCache, isLegacyMapping);
                        }
                    }
                }

                return;
            }
        }

    }

    /**
     * Writes one JSON value into aTargetPage under sEntryKey, with the branch chosen by the
     * value's Java type and the property's mode and type. A Map fills the embedded page when the
     * property is a page or of mode '?'; with no property, or a null or empty key, it is merged
     * into aTargetPage itself. An ArrayList fills a list or '?' property. Scalars are stored only
     * for a non-empty key whose property is missing or is not a page.
     */
    private static void mapObjectToPage(IPRThread aThread, ClipboardPage aTargetPage, String sEntryKey, Object sourceObject,
            Map<String, StringMap> aIdentifierDecisionMap, Map<String, Map<String, Set>> jsonPropertyCache, boolean isLegacyMapping) throws PRException {
        Object obj = sourceObject;
        char propertymode = 0;
        char propertyType = 0;
        ClipboardProperty prop = null;
        if (sEntryKey != null && !"".equals(sEntryKey)) {
            prop = aTargetPage.getProperty(sEntryKey);
            if (prop != null) {
                propertymode = prop.getMode();
                propertyType = prop.getType();
            }
        } else {
            oLog.debug("Received null key with source: " + obj);
        }

        if (obj != null) {
            if (obj instanceof Map) {
                if (!"".equals(sEntryKey) && prop != null) {
                    if (prop.isPage() || propertymode == '?') {
                        convertMapToPage(aThread, aTargetPage.getProperty(sEntryKey).getPageValue(), (Map) obj, aIdentifierDecisionMap, jsonPropertyCache, isLegacyMapping);
                    }
                } else {
                    convertMapToPage(aThread, aTargetPage, (Map) obj, aIdentifierDecisionMap, jsonPropertyCache, isLegacyMapping);
                }
            } else if (obj instanceof ArrayList) {
                if (prop != null && (prop.isList() || propertymode == '?')) {
                    convertListToPage(aThread, aTargetPage, sEntryKey, aIdentifierDecisionMap, (List) obj, jsonPropertyCache, isLegacyMapping);
                }
            } else {
                if (sEntryKey != null && !"".equals(sEntryKey)) {
                    if (prop == null || !prop.isPage()) {
                        if (obj instanceof String) {
                            try {
                                Date propertyValue;
                                // Type 'M' text is reformatted to the internal date-time form when
                                // either the generic parser or the XSD date-time parser accepts
                                // it. Otherwise the raw text is stored.
                                if (propertyType == 'M') {
                                    propertyValue = PRDateFormat.parseIfDateTime(null, null, null, (String) obj);
                                    if (propertyValue == null) {
                                        propertyValue = PRDateFormat.parseXSDDateTime((String) obj);
                                    }

                                    if (propertyValue != null) {
                                        obj = PRDateFormat.formatInternalDateTime(propertyValue);
                                    } else {
                                        oLog.debug(sEntryKey + " value in json is not a valid date/time string");
                                    }
                                } else if (propertyType == 'D') {
                                    propertyValue = PRDateFormat.parseIfDateTime(null, null, null, (String) obj);
                                    if (propertyValue == null) {
                                        propertyValue = PRDateFormat.parseXSDDate((String) obj);
                                        if (propertyValue != null) {
                                            obj = PRDateFormat.formatInternalDate(propertyValue);
                                        }
                                    }
                                }
                            } catch (IllegalArgumentException e) {
                                oLog.debug(sEntryKey + " value in json is not a valid date/time string");
                            }

                            // The string is stored whether or not date conversion happened, so
                            // unparseable dates keep their source text.
                            aTargetPage.putString(sEntryKey, (String) obj);
                        } else if (obj instanceof Boolean && (propertyType == 'S' || propertyType == 'T' || propertyType == '?')) {
                            aTargetPage.putString(sEntryKey, ((Boolean) obj).toString());
                        } else {
                            String propertyValue;
                            // Type 'I' values are stored only when they pass
                            // isValidDictionaryIdentifier. Any error there is logged and the value
                            // is not mapped.
                            if (propertyType == 'I') {
                                propertyValue = obj.toString();
                                PegaAPI pega = (PegaAPI) aThread.getPublicAPI();
                                boolean isExecutableCreated = false;

                                try {
                                    if (pega == null) {
                                        pega = PREngineProvider.getSession().getExecutableInstance(aThread);
                                        isExecutableCreated = true;
                                    }

                                    if (pega.isValidDictionaryIdentifier(propertyValue)) {
                                        aTargetPage.putString(sEntryKey, propertyValue);
                                    } else {
                                        oLog.debug("Skipping mapping as the property value is not valid");
                                    }
                                } catch (Exception e) {
                                    oLog.error(e.getMessage(), e);
                                } finally {
                                    if (isExecutableCreated) {
                                        ((IExecutable) pega).pop();
                                    }

                                }
                            } else {
                                // Type 'N' sets an int only for an Integer. A Long or BigInteger,
                                // as Jackson produces for larger numbers, is stored as text.
                                if (propertyType == 'N') {
                                    if (obj instanceof Integer) {
                                        if (!aTargetPage.getProperty(sEntryKey).setValue(((Integer) obj).intValue())) {
                                            oLog.error("Unable to map integer value " + (Integer) obj + " to property: " + sEntryKey);
                                        }
                                    } else {
                                        oLog.warn("JSON value is not an instance of Integer, attempting to map as string");
                                        aTargetPage.putString(sEntryKey, obj.toString());
                                    }
                                } else if (propertyType == 'E') {
                                    // The default object path parses floats as BigDecimal, so for
                                    // types 'E' and 'R' those values take the string branch; only
                                    // the list path delivers Double.
                                    if (obj instanceof Double) {
                                        if (!aTargetPage.getProperty(sEntryKey).setValue(((Double) obj).doubleValue())) {
                                            oLog.error("Unable to map double value " + obj + " to double property: " + sEntryKey);
                                        }
                                    } else {
                                        oLog.warn("JSON value is not an instance of Double, attempting to map as string");
                                        aTargetPage.putString(sEntryKey, obj.toString());
                                    }
                                } else if (propertyType == 'R') {
                                    if (obj instanceof Double) {
                                        if (!aTargetPage.getProperty(sEntryKey).setValue(((Double) obj).doubleValue())) {
                                            oLog.error("Unable to map double value " + obj + " to decimal property: " + sEntryKey);
                                        }
                                    } else {
                                        oLog.warn("JSON value is not an instance of Double, attempting to map as string");
                                        aTargetPage.putString(sEntryKey, obj.toString());
                                    }
                                } else if (propertyType == 'T' || propertyType == '?') {
                                    aTargetPage.putString(sEntryKey, obj.toString());
                                }
                            }
                        }
                    }
                } else {
                    oLog.warn("Skipping mapping of invalid property " + sEntryKey);
                }
            }
        }

    }

    /**
     * Fills a list property from a JSON array. For mode 'l', each scalar is appended as a value.
     * Otherwise each scalar becomes a new page holding pyValue, with pxObjClass set by Java type:
     * String gives SingleValue-Text, Integer or BigInteger gives SingleValue-Integer, Long gives
     * SingleValue-Decimal, Double gives SingleValue-Double and Boolean gives
     * SingleValue-TrueFalse. An empty key does nothing.
     */
    private static void convertListToPage(IPRThread aThread, ClipboardPage aTargetPage, String sEntryKey, Map<String, StringMap> aIdentifierDecisionMap, List list,
            Map<String, Map<String, Set>> jsonPropertyCache, boolean isLegacyMapping) throws PRException {
        if (!"".equals(sEntryKey)) {
            char propertymode = aTargetPage.getProperty(sEntryKey).getMode();
            int index = 0;
            Iterator listIterator = list.iterator();

            while (true) {
                while (listIterator.hasNext()) {
                    Object ObjArr = listIterator.next();
                    // index counts elements from 1, so getPageValue(index) reaches the page just
                    // appended only when the list was empty before this call.
                    ++index;
                    if (ObjArr instanceof String) {
                        if (propertymode == 'l') {
                            aTargetPage.getProperty(sEntryKey).getPropertyValue(-1).setValue(ObjArr.toString());
                        } else {
                            aTargetPage.getProperty(sEntryKey).getPageValue(-1).getProperty(PY_VALUE).setValue(ObjArr.toString());
                            aTargetPage.getProperty(sEntryKey).getPageValue(index).getProperty("pxObjClass").setValue(SINGLE_VALUE_TEXT);
                        }
                    } else if (ObjArr instanceof Integer) {
                        if (propertymode == 'l') {
                            aTargetPage.getProperty(sEntryKey).getPropertyValue(-1).setValue(ObjArr.toString());
                        } else {
                            aTargetPage.getProperty(sEntryKey).getPageValue(-1).getProperty(PY_VALUE).setValue(ObjArr.toString());
                            aTargetPage.getProperty(sEntryKey).getPageValue(index).getProperty("pxObjClass").setValue("SingleValue-Integer");
                        }
                    } else if (ObjArr instanceof Long) {
                        if (propertymode == 'l') {
                            aTargetPage.getProperty(sEntryKey).getPropertyValue(-1).setValue(ObjArr.toString());
                        } else {
                            aTargetPage.getProperty(sEntryKey).getPageValue(-1).getProperty(PY_VALUE).setValue(ObjArr.toString());
                            aTargetPage.getProperty(sEntryKey).getPageValue(index).getProperty("pxObjClass").setValue("SingleValue-Decimal");
                        }
                    } else if (ObjArr instanceof BigInteger) {
                        if (propertymode == 'l') {
                            aTargetPage.getProperty(sEntryKey).getPropertyValue(-1).setValue(ObjArr.toString());
                        } else {
                            aTargetPage.getProperty(sEntryKey).getPageValue(-1).getProperty(PY_VALUE).setValue(ObjArr.toString());
                            aTargetPage.getProperty(sEntryKey).getPageValue(index).getProperty("pxObjClass").setValue("SingleValue-Integer");
                        }
                    } else if (ObjArr instanceof Double) {
                        if (propertymode == 'l') {
                            aTargetPage.getProperty(sEntryKey).getPropertyValue(-1).setValue(ObjArr.toString());
                        } else {
                            aTargetPage.getProperty(sEntryKey).getPageValue(-1).getProperty(PY_VALUE).setValue(ObjArr.toString());
                            aTargetPage.getProperty(sEntryKey).getPageValue(index).getProperty("pxObjClass").setValue("SingleValue-Double");
                        }
                    } else if (ObjArr instanceof Boolean) {
                        if (propertymode == 'l') {
                            aTargetPage.getProperty(sEntryKey).getPropertyValue(-1).setValue(ObjArr.toString());
                        } else {
                            aTargetPage.getProperty(sEntryKey).getPageValue(-1).getProperty(PY_VALUE).setValue(ObjArr.toString());
                            aTargetPage.getProperty(sEntryKey).getPageValue(index).getProperty("pxObjClass").setValue("SingleValue-TrueFalse");
                        }
                    } else if (ObjArr instanceof Map) {
                        // A map element is merged into a fresh element page through the empty-key
                        // path of mapObjectToPage.
                        ClipboardPage pgArrayTarget = aTargetPage.getProperty(sEntryKey).getPageValue(-1);
                        mapObjectToPage(aThread, pgArrayTarget, null, ObjArr, aIdentifierDecisionMap, jsonPropertyCache, isLegacyMapping);
                    } else {
                        // Other elements, such as nested lists, BigDecimal or null, go to a fresh
                        // element page under the same key name. mapObjectToPage then decides from
                        // that page's own property, or does nothing for null.
                        ClipboardPage pgArrayTarget = aTargetPage.getProperty(sEntryKey).getPageValue(-1);
                        mapObjectToPage(aThread, pgArrayTarget, sEntryKey, ObjArr, aIdentifierDecisionMap, jsonPropertyCache, isLegacyMapping);
                    }
                }

                return;
            }
        }
    }

    /**
     * Parses the text as a JSON array with a plain ObjectMapper, so floats arrive as Double and
     * not BigDecimal. JSON that is not an array, or any mapping error, becomes the formatted
     * PRException.
     */
    private static void parseJSONArrayAsPageList(String aSourceValue, IPRThread aThread, ClipboardProperty targetProperty, Map identifierDecisionMap,
            String aMapToKey, Map<String, Map<String, Set>> jsonPropertyCache, boolean isLegacyMapping) throws PRException {
        try {
            ObjectMapper mapper = new ObjectMapper();
            List<Object> jsonDataAsList = mapper.readValue((String) aSourceValue, List.class);
            convertListToPageList(aThread, jsonDataAsList, targetProperty, identifierDecisionMap, jsonPropertyCache, isLegacyMapping);
        } catch (Exception e) {
            String errMsg = String.format(ERROR_MAPPING_INCOMING_RESPONSE, aMapToKey);
            oLog.debug(errMsg, e);
            throw new PRException(errMsg);
        }
    }

    /**
     * Appends only the string elements of a JSON array to a value list; for example, ["a",1,"b"]
     * adds "a" and "b". Parse failures become the formatted PRException.
     */
    private static void parseJSONArrayAsStringList(String aSourceValue, ClipboardProperty targetProperty, String aMapToKey) throws PRException {
        try {
            ObjectMapper mapper = new ObjectMapper();
            List<Object> jsonDataAsList = mapper.readValue((String) aSourceValue, List.class);

            for (int i = 0; i < jsonDataAsList.size(); ++i) {
                Object sourceValue = jsonDataAsList.get(i);
                if (sourceValue instanceof String) {
                    targetProperty.getPropertyValue(-1).setValue(sourceValue);
                }
            }
        } catch (Exception e) {
            String errMsg = String.format(ERROR_MAPPING_INCOMING_RESPONSE, aMapToKey);
            oLog.debug(errMsg, e);
            throw new PRException(errMsg);
        }
    }

    /**
     * Queries the available property rules of aClass and returns the result page, whose pxResults
     * holds pyPropertyName, pyPageClass and pyPropertyMode. Database errors become a
     * PRRuntimeException.
     */
    public static ClipboardPage getPropertiesInClass(String aClass, IPRThread aThread) {
        ClipboardPage outputPage = ClipboardPageFactoryImpl.acquire();
        outputPage.putString("pyMaxRecords", "0");
        outputPage.putString("pyObjClass", "Rule-Obj-Property");

        try {
            // The class filter reads {cicInput.pyClassName}, so this temporary page must exist
            // while executeRDB runs; it is removed after the query succeeds.
            ClipboardPage inputPage = aThread.createPage("Rule-Obj-Property", "cicInput");
            inputPage.putString("pyClassName", aClass);
            SQLSelectQueryFactory factory = new SQLSelectQueryFactory();
            SQLSelectQueryCreator sql = (SQLSelectQueryCreator) factory.createSQLSelectQuery();
            sql.addField("pyPropertyName", "pyPropertyName", null);
            sql.addField("pyPageClass", "pyPageClass", null);
            sql.addField("pyPropertyMode", "pyPropertyMode", null);
            sql.addClass("Rule-Obj-Property", "property");
            WhereClauseImpl whereClause = WhereClauseImpl.getInstance();
            whereClause.addFilter(new FilterImpl("ObjClassIsProperty", new FieldInfoImpl("pxObjClass"), new FieldInfoImpl(StringUtils.concat(0, "'", "Rule-Obj-Property", "'"), true),
                    SQLConstants.FILTEROPERATORS.EQUAL));
            whereClause.addFilter(new FilterImpl("ClassName", new FieldInfoImpl("pyClassName"), new FieldInfoImpl("{cicInput.pyClassName}", true), SQLConstants.FILTEROPERATORS.EQUAL));
            whereClause.addFilter(new FilterImpl("AvailabilityYes", new FieldInfoImpl("pyRuleAvailable"), new FieldInfoImpl("'Yes'", true), SQLConstants.FILTEROPERATORS.EQUAL));
            // All three named filters must match: the row is a property rule, it belongs to the
            // requested class, and pyRuleAvailable is 'Yes'.
            whereClause.setFilterLogic("ObjClassIsProperty AND ClassName AND AvailabilityYes");
            sql.setWhereClause(whereClause);
            aThread.getDatabase().executeRDB(sql, outputPage);
            inputPage.removeFromClipboard();
            return outputPage;
        } catch (DatabaseException ex) {
            throw new PRRuntimeException("caught db exception: " + ex.getMessage());
        }
    }

    /**
     * A JSON key counts as compatible when it is already a valid property identifier, which is
     * what lets it be mapped unchanged outside legacy mode.
     */
    private static boolean isJsonNodeCompatible(String name, PegaAPI pega) {
        return pega.isValidPropertyIdentifier(name);
    }

    /**
     * Parses a JSON object into a Map and copies it onto the property's page.
     * USE_BIG_DECIMAL_FOR_FLOATS makes floats arrive as BigDecimal, while integers stay Integer,
     * Long or BigInteger depending on their size. Text that is not a JSON object fails in
     * readValue.
     */
    private static void parseJsonObjectAsPage(IPRThread aThread, Object aSourceValue, Map<String, Map<String, Set>> jsonPropertyCache,
            ClipboardProperty targetProperty, Map<String, StringMap> identifierDecisionMap, boolean isLegacyMapping) throws IOException, JsonParseException,
            JsonMappingException, PRException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
        Map<String, Object> jsonDataAsMap = mapper.readValue((String) aSourceValue, Map.class);
        convertMapToPage(aThread, targetProperty.getPageValue(), jsonDataAsMap, identifierDecisionMap, jsonPropertyCache, isLegacyMapping);
    }
}
