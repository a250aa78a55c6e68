/*
 * Supplies the one text-field mapping, keyed by pyMaxLength, which hands the property name, the
 * container's field page and its property page to the inherited mapValuesBetweenPages, with 256 as
 * the extra argument; populateMap builds a new HashMap on every call.
 */
package com.lanritec.platform.datamodeling.manage.mapvalues.scalar.text;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

import java.util.HashMap;
import java.util.Map;

public class MapTextValuesToField extends MapValuesToPage {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Inject
    public MapTextValuesToField() {
    }

    @Override
    public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap() {
        Map<String, MapValuesFunction<String, IPegaFieldContainer>> aMap = new HashMap<>();

        // The field page goes first and the property page second, the reverse of the order used in
        // MapTextValuesToProperty.
        MapValuesFunction<String, IPegaFieldContainer> maxLengthMapping = (propName, pegaField) -> {
            mapValuesBetweenPages(propName, pegaField.getFieldPage(), pegaField.getPropertyPage(), "256");
        };
        aMap.put("pyMaxLength", maxLengthMapping);

        return aMap;
    }
}
