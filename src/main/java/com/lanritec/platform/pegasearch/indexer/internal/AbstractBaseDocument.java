/*
 * Turns a clipboard page into a multimap of indexed fields plus, optionally, one concatenated
 * full-text string stored under _content. processPage walks the page's properties recursively and
 * dispatches on each property's mode. Single values go into the map, value lists and groups are
 * joined and passed to a subclass hook, and embedded pages and page lists are descended with a
 * dotted path. Values from addlFieldsMap are added afterwards, and a non-blank one overrides the
 * page value. Subclasses decide which fields are skipped and which feed the content string, and
 * typeToPropertyList collects nested-field paths as properties are processed.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.pegasearch.internal.FTSSettings;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.json.simple.JSONObject;

public abstract class AbstractBaseDocument implements Document {


    private static final String VERSION = ModuleVersion.register("$Id: AbstractDocument.java 207693 2016-08-11 23:17:59Z AlexReed $");
    protected static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.AbstractDocument");

    public static final String INDEX_CATEGORY = "_indexCategory";
    public static final String INDEX_KEYPROPERTIES = "_keyProperties";

    public static final String INSKEY_FIELD = "pzInsKey";
    public static final String NAME_FIELD = "_instancename";
    public static final String DEFAULT_FIELD = "_content";


    /**
     * Extra field values set through putAdditionalProperties; a non-blank entry takes precedence
     * over the page property of the same name.
     */
    protected Map<String, String> addlFieldsMap = new HashMap<>();
    /**
     * The pattern gives a 17-digit timestamp from year down to milliseconds; the constructor pins
     * it to GMT so the output does not depend on the server's zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    protected boolean isContentFieldPresent;
    protected FTSSettings ftssettings;
    protected PRDateTimeUtils dateTimeUtils;
    /**
     * Created lazily by addPropertyToTypeList and stays null if nothing was recorded; maps a type
     * key such as "nested" to the distinct property paths recorded for it.
     */
    protected Map<String, List<String>> typeToPropertyList;

    public AbstractBaseDocument(FTSSettings ftssettings, PRDateTimeUtils dateTimeUtils, boolean isContentFieldPresent) {
        dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
        this.ftssettings = ftssettings;
        this.dateTimeUtils = dateTimeUtils;
        this.isContentFieldPresent = isContentFieldPresent;
    }

    @Override
    public void putAdditionalProperties(String propertyName, String propertyValue) {
        addlFieldsMap.put(propertyName, propertyValue);
    }

    @Override
    public String getPropertyValueFromDocument(ClipboardPage instancePage, String propertyname) {
        // Blank overrides are ignored so the page value still shows through; an override of "  "
        // returns the page's own string.
        if (addlFieldsMap.containsKey(propertyname) && !StringUtils.isBlank(addlFieldsMap.get(propertyname))) {
            return addlFieldsMap.get(propertyname);
        }
        return instancePage.getStringIfPresent(propertyname);
    }

    @Override
    public JSONObject getDummyDocument() throws IOException {
        Multimap<String, Object> jsonMap = ArrayListMultimap.create();
        // The name and key fields get a fixed marker value, and subclasses then add their own
        // fields through processDummyFields.
        jsonMap.put(NAME_FIELD, "dummyindexasqwertyuiopasdf");
        jsonMap.put(INSKEY_FIELD, "dummyindexasqwertyuiopasdf");

        processDummyFields(jsonMap);
        // The JSON object is built from asMap, so each field's value is the collection of values
        // put under it.
        return new JSONObject(jsonMap.asMap());
    }

    protected void processPage(ClipboardPage instancePage, Multimap<String, Object> jsonMap, PRThread thread) throws IOException {
        // The capacity is only a starting size and the builder grows as needed; page values go in
        // first and additional property values after them.
        StringBuilder content = new StringBuilder(32768);
        processPage(instancePage, content, jsonMap, thread);
        processAdditionalProperties(instancePage, jsonMap, content);
        // Content is still built when isContentFieldPresent is false, but it is then discarded.
        if (isContentFieldPresent) {
            jsonMap.put(DEFAULT_FIELD, content.toString());
        }
    }

    private void processAdditionalProperties(ClipboardPage instancePage, Multimap<String, Object> jsonMap, StringBuilder content) {
        for (Map.Entry<String, String> addlFieldEntry : addlFieldsMap.entrySet()) {
            // Goes through getPropertyValueFromDocument, so a non-blank override wins over the
            // page value; a blank result adds nothing to the map or the content.
            String propValue = getPropertyValueFromDocument(instancePage, addlFieldEntry.getKey());
            if (!StringUtils.isBlank(propValue)) {
                jsonMap.put(addlFieldEntry.getKey(), propValue);
                if (isContentFieldPresent) {
                    content.append(' ').append(propValue);
                }
            }
        }
    }

    protected void processPage(ClipboardPage instancePage, StringBuilder content, Multimap<String, Object> jsonMap, PRThread thread) throws IOException {
        processPage(instancePage, jsonMap, content, false, false, "");
    }

    private void processPage(ClipboardPage instancePage, Multimap<String, Object> jsonMap, StringBuilder content, boolean embedded, boolean isPageListOrGroup, final String propertyPath) throws IOException {
        // Recursion passes embedded and isPageListOrGroup down and extends propertyPath by "."
        // plus the name at each level, so a top-level page starts from "" and a child page S under
        // it gets the path ".S".
        Iterator it = instancePage.keySet().iterator();
        while (it.hasNext()) {
            String value = null;
            ClipboardProperty item = instancePage.getProperty((String) it.next());
            String name = item.getName();
            // A skipped field is neither mapped nor added to content, and no page beneath it is
            // walked.
            if (skipIndexingField(name, instancePage, propertyPath)) {
                continue;
            }
            char theMode = item.getMode();
            boolean isStringMode = false;
            // Modes not listed here are ignored.
            switch (theMode) {
                case 'g':
                case 'l':
                    // value is still null at this point; appendAllValues reads each member's own
                    // value.
                    processStringListOrGroup(jsonMap, content, propertyPath, item, name, value, instancePage.getString(INSKEY_FIELD));
                    break;
                case 'G':
                case 'L':
                    processPageListOrGroupMode(jsonMap, content, propertyPath, item, name, instancePage);
                    break;
                case 's':
                    value = item.getStringValue();
                    // For embedded pages processStringMode returns at once, so their single values
                    // reach only the content string, not the field map.
                    processStringMode(instancePage, jsonMap, embedded, isPageListOrGroup, propertyPath, item, name, value);
                    isStringMode = true;
                    break;
                case 'S':
                    // The sub-page is walked with embedded set, so its single values feed only the
                    // content.
                    processPage(item.getPageValue(), jsonMap, content, true, isPageListOrGroup, propertyPath + "." + name);
                    break;
            }

            // Only single values are appended here; the list, group and page branches add to
            // content inside their own methods.
            if (isStringMode && value != null && value.length() > 0 &&
                    shouldAppendToContent(propertyPath, name)) {
                content.append(' ').append(value);
            }

        }
    }

    private void processPageListOrGroupMode(Multimap<String, Object> jsonMap, StringBuilder content, String propertyPath, ClipboardProperty item, String name, ClipboardPage instancePage) throws IOException {
        Iterator itr = item.iterator();
        // count gives each member a 1-based subscript in nested mode.
        int count = 0;
        while (itr.hasNext()) {
            count++;
            ClipboardProperty memberProp = (ClipboardProperty) itr.next();
            ClipboardPage listPage = memberProp.getPageValue();
            // With nested support each member becomes its own sub-map under the property name, so
            // a list of two pages yields two entries for that name, with subscripts 1 and 2;
            // without it, member fields merge straight into the parent map.
            if (ftssettings.isNestedSupportEnabled()) {
                Multimap<String, Object> embeddedMap = ArrayListMultimap.create();
                // asMap is a live view, so fields added to embeddedMap after this put still appear
                // in the parent's entry.
                jsonMap.put(item.getName(), embeddedMap.asMap());
                embeddedMap.put("subscript", count);
                processPage(listPage, embeddedMap, content, true, true, propertyPath + "." + name);
            } else {
                processPage(listPage, jsonMap, content, true, true, propertyPath + "." + name);
            }

        }
    }

    /*
     * The jsonMap presented for this function looks like this.
          {propertyname="value"
            addition={subscript=1, propertyname="value"}
            addition={subscript=2, propertyname="value"}
           }
     */
    protected void processStringMode(ClipboardPage instancePage, Multimap<String, Object> jsonMap, boolean embedded, boolean isPageListOrGroup, String propertyPath, ClipboardProperty item, String name, String value) {
        // Embedded values are left out of the field map, and the caller still adds them to
        // content.
        if (embedded)
            return;
        String retValue = value;
        if (StringUtils.isBlank(retValue)) {
            return;
        }

        // Date-time values are reformatted; values that fail to parse stay as given.
        retValue = getDateTimePropValue(item, retValue);
        jsonMap.put(name, retValue);
        // Nested bookkeeping happens only when the value came from a page list or group and nested
        // support is on.
        addPropertyToAppropriateType(item.getType(), false, name, false, isPageListOrGroup);
    }

    protected String getDateTimePropValue(ClipboardProperty item, String value) {
        String retValue = value;
        // Type 'M' is the only type treated as a date-time; all others pass through unchanged.
        if (item.getType() == 'M') {
            String formattedValue = formattedDateTime(retValue);
            if (formattedValue != null) {
                retValue = formattedValue;
            }
        }
        return retValue;
    }

    private void processStringListOrGroup(Multimap<String, Object> jsonMap, StringBuilder content, String propertyPath, ClipboardProperty item, String name, String value, String pzInsKey) throws IOException {
        String listString = appendAllValues(item, value);
        // appendAllValues puts a space before every non-empty member, so the joined string already
        // carries its own separator when appended to content.
        if (!listString.isEmpty()) {
            if (shouldAppendToContent(propertyPath, name))
                content.append(listString);

            additionalProcessingForStringListOrGroup(jsonMap, propertyPath, name, listString, pzInsKey);
        }
    }

    /**
     * Joins the members' values, each preceded by a space, and skips empty ones: members "a", ""
     * and "b" give " a b". The value argument is overwritten for each member, so its incoming
     * value is not used.
     */
    public String appendAllValues(ClipboardProperty item, String value) {
        Iterator itr = item.iterator();
        StringBuilder listBuffer = StringBuilderFactory.acquire(256);
        boolean isDateTime = item.getType() == 'M';
        while (itr.hasNext()) {
            ClipboardProperty memberProp = (ClipboardProperty) itr.next();
            value = memberProp.getStringValue();
            if (isDateTime) {
                String formattedValue = formattedDateTime(value);
                if (formattedValue != null) {
                    value = formattedValue;
                }
            }

            if (value.length() > 0) {
                listBuffer.append(' ').append(value);
            }
        }

        return StringBuilderFactory.exchangeForString(listBuffer);
    }

    /**
     * Hook for subclasses to add fields to the probe document; the default adds none.
     */
    protected void processDummyFields(Multimap<String, Object> jsonMap) throws IOException {
        // Do nothing, meant to be extended
    }

    /**
     * Returns null when dateTimeUtils cannot parse the string, which callers take as a cue to keep
     * the original value.
     */
    protected String formattedDateTime(String dateTime) {
        Date dateValue = dateTimeUtils.parseDateTimeString(dateTime);

        if (dateValue != null) {
            return dateFormat.format(dateValue);
        } else {
            return null;
        }
    }

    /**
     * Decides, per field and parent path, whether a single or list value is added to the content
     * string.
     */
    protected abstract boolean shouldAppendToContent(String propertyPath, String name);

    /**
     * Returning true drops the field entirely, including any pages beneath it.
     */
    protected abstract boolean skipIndexingField(String propertyName, ClipboardPage instancePage, String parentPath);

    private void addPropertyToAppropriateType(char type, boolean isStored, String fieldName, boolean disableDataType, boolean isPageListOrGroup) {
        addPropertyToAppropriateType(type, isStored, fieldName, disableDataType, isPageListOrGroup, false);
    }

    /**
     * Drops the last path segment, then records each remaining prefix as nested and its .Subscript
     * field as string_stored. For "A.B.C" that gives nested A and A.B, plus A.Subscript and
     * A.B.Subscript, while a name with no dot records nothing.
     */
    protected void addPropertyToAppropriateType(char type, boolean isStored, String fieldName, boolean disableDataType, boolean isPageListOrGroup, boolean isCaseInsensitive) {
        if (ftssettings.isNestedSupportEnabled() && isPageListOrGroup) {
            String[] listofEmbeddedProperties = fieldName.split("\\.");
            String path = null;
            listofEmbeddedProperties = Arrays.copyOf(listofEmbeddedProperties, listofEmbeddedProperties.length - 1);

            for (String embeddeprop : listofEmbeddedProperties) {
                if (path == null) {
                    path = embeddeprop;
                } else {
                    path = path + "." + embeddeprop;
                }
                addPropertyToTypeList("nested", path);
                addPropertyToTypeList("string_stored", path + ".Subscript");
            }
        }
    }

    /**
     * Keeps each key's paths in first-seen order without duplicates, so repeating the same pair
     * changes nothing.
     */
    protected void addPropertyToTypeList(String key, String propertyPath) {

        if (typeToPropertyList == null) {
            typeToPropertyList = new HashMap<>();
        }

        List<String> propertyList = typeToPropertyList.get(key);
        if (propertyList == null) {
            propertyList = new ArrayList<String>();
            typeToPropertyList.put(key, propertyList);
            propertyList.add(propertyPath);
        } else if (!propertyList.contains(propertyPath)) {
            propertyList.add(propertyPath);
        }

    }

    /**
     * Receives the joined list or group string, leading space included, along with the owning
     * page's pzInsKey.
     */
    protected abstract void additionalProcessingForStringListOrGroup(Multimap<String, Object> jsonMap, String propertyPath, final String name, final String value, final String pzInsKey) throws IOException;

}
