/*
 * Builds two mappings for user-reference text fields that work against the pyTableSource page
 * nested in the field page. pyTableClass is passed between that nested page and the property page,
 * and pyClassLabel writes the label looked up for the property page's table class.
 */
package com.lanritec.platform.datamodeling.manage.mapvalues.scalar.text;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

import java.util.HashMap;
import java.util.Map;

public class MapUserReferenceValuesToField extends MapValuesToPage {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Inject
    public MapUserReferenceValuesToField() {
    }

    @Override
    public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap() {
        Map<String, MapValuesFunction<String, IPegaFieldContainer>> aMap = new HashMap<>();

        MapValuesFunction<String, IPegaFieldContainer> tableClassMapping = (propName, pegaField) -> {
            mapValuesBetweenPages(propName, pegaField.getFieldPage().getPage("pyTableSource"), pegaField.getPropertyPage());
        };
        aMap.put("pyTableClass", tableClassMapping);

        // Reads pyTableClass from the property page at call time and asks the dictionary for that
        // class's pyLabel. It then writes the label under propName on the nested pyTableSource
        // page, with the class name as the fourth argument.
        MapValuesFunction<String, IPegaFieldContainer> tableClassLabelMapping = (propName, pegaField) -> {
            String tableClass = pegaField.getPropertyPage().getString("pyTableClass");
            String classLabel = pegaField.getTools().getDictionary().fromDefinition(tableClass,"pyLabel");
            mapValueToPropertyOnPage(propName, classLabel, pegaField.getFieldPage().getPage("pyTableSource"), tableClass);
        };
        aMap.put("pyClassLabel", tableClassLabelMapping);

        return aMap;
    }
}
