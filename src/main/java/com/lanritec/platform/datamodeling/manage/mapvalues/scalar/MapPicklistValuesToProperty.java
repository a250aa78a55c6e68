/*
 * Builds a table of mapping functions, keyed by property name, that copy picklist settings from
 * the pyTableSource page under the field page onto the property page. The pyTableOption function
 * goes in first; the local-list entries (pyListValues, pyPromptTableList, pyFieldName,
 * pyFieldClass) and remote-list entries (pyTableClass, pyTableAggregate, pyRefLocalizedValue,
 * pyTableProperty, pyDOParamList) are then merged in. Every function looks up pyTableSource afresh
 * from the field container it receives. Most of them also read the pyTableOption or pySourceType
 * string and return without acting when it does not match their case.
 */
package com.lanritec.platform.datamodeling.manage.mapvalues.scalar;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps values for picklists based on the selection from pyTableOption.
 */
public class MapPicklistValuesToProperty extends MapValuesToPage {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String DATA_PAGE_PARAMS = "pyDOParamList";
    private static final String PY_SOURCE_TYPE = "pySourceType";
    private static final String PY_TABLE_SOURCE = "pyTableSource";
    private static final String REMOTE = "Remote";
    private static final String PROMPT_LIST = "PromptList";
    private static final String LOCAL_LIST = "LocalList";

    @Inject
    public MapPicklistValuesToProperty() {
        super();
    }

    /**
     * Returns an empty string if choices is null or none of its entries has a non-blank value in lookAt.
     * Otherwise returns valueIfChoicesPresent.
     */
    private String handleTableChange(ClipboardProperty choices, String lookAt, String valueIfChoicesPresent) {
        if (choices == null) {
            return "";
        }
        boolean hasChoices = false;
        // Clipboard lists are indexed from 1, so the loop runs from 1 to size inclusive. For
        // example, with labels "", " " and "Red", the third entry ends the search and
        // valueIfChoicesPresent is returned.
        for (int i = 1; i <= choices.size(); i++) {
            if (!"".equals(choices.getPageValue(i).getString(lookAt).trim())) {
                hasChoices = true;
                break;
            }
        }
        return (!hasChoices) ? "" : valueIfChoicesPresent;
    }


    @Override
    public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap() {

        Map<String, MapValuesFunction<String, IPegaFieldContainer>> map = new LinkedHashMap<>();

        MapValuesFunction<String, IPegaFieldContainer> standardMapping = (propName, pegaField) -> {

            ClipboardPage pyTableSource = pegaField.getFieldPage().getPage(PY_TABLE_SOURCE);
            String tableOption = pyTableSource.getString(propName);
            // An empty pyTableOption counts as a reset and is handled the same way as PromptList.
            boolean isNotReset = !"".equals(tableOption);

            // Traced: "LocalList" stays as it is only if some pyListValues entry has a non-blank
            // pyLabel, otherwise it becomes "". "DataPage" and other options pass through
            // unchanged. "" or "PromptList" becomes "PromptList" when any prompt entry has a
            // non-blank pyLocalizedValue, else "". So a reset with a filled prompt list turns back
            // into PromptList.
            if (isNotReset && !PROMPT_LIST.equals(tableOption)) {
                if (LOCAL_LIST.equals(tableOption)) {
                    ClipboardProperty listValues = pyTableSource.getIfPresent("pyListValues");
                    tableOption = handleTableChange(listValues, "pyLabel", tableOption);
                }
            } else {
                ClipboardProperty promptList = pyTableSource.getIfPresent("pyPromptTableList");
                tableOption = handleTableChange(promptList, "pyLocalizedValue", PROMPT_LIST);
            }
            // The recalculated option goes to both the property page and pyTableSource, so the
            // source page shows the same option that was mapped.
            mapValueToPropertyOnPage(propName, tableOption, pegaField.getPropertyPage());
            mapValueToPropertyOnPage(propName, tableOption, pyTableSource);

        };
        // The map is a LinkedHashMap, so pyTableOption stays first when the map is iterated, ahead
        // of the entries merged in below.
        map.put("pyTableOption", standardMapping);

        map.putAll(mapValuesForLocalPicklist());
        map.putAll(mapValuesForRemotePicklist());
        return map;
    }

    Map<String, MapValuesFunction<String, IPegaFieldContainer>> mapValuesForLocalPicklist() {
        Map<String, MapValuesFunction<String, IPegaFieldContainer>> map = new HashMap<>();

        //InputValues
        MapValuesFunction<String, IPegaFieldContainer> choicesMapping = (propName, pegaField) -> {
            ClipboardPage propertyPage = pegaField.getPropertyPage();
            ClipboardPage pyTableSource = pegaField.getFieldPage().getPage(PY_TABLE_SOURCE);
            String tableOption = pyTableSource.getString("pyTableOption");

            // The same function serves both keys, and only the key that matches the current table
            // option copies anything. A LocalList field never copies pyPromptTableList, and a
            // PromptList field never copies pyListValues.
            if (LOCAL_LIST.equals(tableOption) && "pyListValues".equals(propName)) {
                propertyPage.getProperty(propName).setValue(pyTableSource.getProperty(propName));
            } else if (PROMPT_LIST.equals(tableOption) && "pyPromptTableList".equals(propName)) {
                ClipboardProperty promptList = pyTableSource.getProperty(propName);
                for (int i = 1; i <= promptList.size(); i++) {
                    ClipboardPage promptListEntry = promptList.getPageValue(i);
                    String localizedValue = promptListEntry.getString("pyLocalizedValue");
                    // Removing an entry shifts the later ones down by one index, and size() is
                    // read again on each pass. Decrementing i makes the loop look at the same
                    // index again. With entries "" and "A", entry 1 is removed and "A" is then
                    // checked as entry 1.
                    if ("".equals(localizedValue.trim())) {
                        promptListEntry.removeFromClipboard();
                        i--;
                    } else {
                        // Each entry that stays gets its localized value copied into its own
                        // pyStandardValue.
                        mapValueToPropertyOnPage("pyStandardValue", localizedValue, promptListEntry);
                    }
                }
                // The cleaned prompt list, with blank entries removed, is what gets copied to the
                // property page.
                propertyPage.getProperty(propName).setValue(promptList);
            }
        };
        map.put("pyListValues", choicesMapping);
        map.put("pyPromptTableList", choicesMapping);

        //FieldValue
        MapValuesFunction<String, IPegaFieldContainer> fieldValueMapping = (propName, pegaField) -> {
            ClipboardPage pyTableSource = pegaField.getFieldPage().getPage(PY_TABLE_SOURCE);
            String tableOption = pyTableSource.getString("pyTableOption");
            // Field name and class are mapped only when the table option is FieldValue.
            if (!"FieldValue".equals(tableOption)) {
                return;
            }

            mapValuesBetweenPages(propName, pegaField.getPropertyPage(), pyTableSource);
        };

        map.put("pyFieldName", fieldValueMapping);
        map.put("pyFieldClass", fieldValueMapping);

        return map;
    }

    private Map<String, MapValuesFunction<String, IPegaFieldContainer>> mapValuesForRemotePicklist() {

        Map<String, MapValuesFunction<String, IPegaFieldContainer>> map = new HashMap<>();

        MapValuesFunction<String, IPegaFieldContainer> dataPageNameAndClassMapping = (propName, pegaField) -> {
            ClipboardPage fieldPage = pegaField.getFieldPage();
            ClipboardPage pyTableSource = fieldPage.getPage(PY_TABLE_SOURCE);
            String sourceType = fieldPage.getString(PY_SOURCE_TYPE);

            // The remote mappings act only when the field page's pySourceType is Remote.
            if (!REMOTE.equals(sourceType)) {
                return;
            }
            ClipboardProperty fieldProp = pyTableSource.getProperty(propName);
            // An exactly empty value gets a CannotBeBlank message on the source property and is
            // not mapped.
            if ("".equals(fieldProp.getStringValue())) {
                fieldProp.addMessage("CannotBeBlank");
                return;
            }
            mapValuesBetweenPages(propName, pegaField.getPropertyPage(), pyTableSource);
        };
        map.put("pyTableClass", dataPageNameAndClassMapping);
        map.put("pyTableAggregate", dataPageNameAndClassMapping);


        MapValuesFunction<String, IPegaFieldContainer> targetPropertyAndNameMapping = (propName, pegaField) -> {
            ClipboardPage fieldPage = pegaField.getFieldPage();
            String sourceType = fieldPage.getString(PY_SOURCE_TYPE);
            if (!REMOTE.equals(sourceType)) {
                return;
            }
            ClipboardProperty fieldProp = fieldPage.getPage(PY_TABLE_SOURCE).getProperty(propName);
            String value = fieldProp.getStringValue();
            // Only pyTableProperty must be filled in; a blank pyRefLocalizedValue is still mapped
            // as it is.
            if ("pyTableProperty".equals(propName) && StringUtils.isBlank(value)) {
                fieldProp.addMessage("CannotBeBlank");
                return;
            }

            // A missing leading dot is added, so "Name" becomes ".Name", while ".Name" and blank
            // values stay unchanged.
            if (StringUtils.isNotBlank(value) && !value.startsWith(".")) {
                value = "." + value;
            }
            mapValueToPropertyOnPage(propName, value, pegaField.getPropertyPage());
        };
        map.put("pyRefLocalizedValue", targetPropertyAndNameMapping);
        map.put("pyTableProperty", targetPropertyAndNameMapping);


        // Data page param list
        MapValuesFunction<String, IPegaFieldContainer> dataPageParamMapping = (propName, pegaField) -> {
            ClipboardPage pyTableSource = pegaField.getFieldPage().getPage(PY_TABLE_SOURCE);
            String tableOption = pyTableSource.getString("pyTableOption");

            // The parameter list is copied only for the DataPage table option.
            if ("DataPage".equals(tableOption) && DATA_PAGE_PARAMS.equals(propName)) {
                pegaField.getPropertyPage().getProperty(propName).setValue(pyTableSource.getProperty(DATA_PAGE_PARAMS));
            }
        };
        map.put(DATA_PAGE_PARAMS, dataPageParamMapping);

        return map;
    }


}
