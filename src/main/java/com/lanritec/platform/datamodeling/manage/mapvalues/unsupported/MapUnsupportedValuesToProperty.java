/*
 * No values are mapped for unsupported fields in the property direction: populateMap returns an
 * empty HashMap, so no property name has a mapping function here.
 */
package com.lanritec.platform.datamodeling.manage.mapvalues.unsupported;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

import java.util.HashMap;
import java.util.Map;

public class MapUnsupportedValuesToProperty extends MapValuesToPage {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Inject
    public MapUnsupportedValuesToProperty() {
    }

    @Override
    public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap() {
        return new HashMap<>();
    }
}
