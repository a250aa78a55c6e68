/*
 * Builds the mapping functions that fill a scalar property page from its field page. pyStreamName
 * is copied across with mapValuesBetweenPages. pyEditValidate is derived from the field's stream
 * name through a fixed lookup table, not copied.
 */
package com.lanritec.platform.datamodeling.manage.mapvalues.scalar;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps field page values to scalar property values
 */
public class MapScalarValuesToProperty extends MapValuesToPage {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Maps a stream name to the edit-validate name to use. For example, pxEmail gives
     * ValidEmailAddress, and an unlisted stream name gives "" through getOrDefault below.
     */
    private static final Map<String,String> editValidates;
    static {
        Map<String,String> map = new HashMap<>();
        map.put("pxEmail", "ValidEmailAddress");
        map.put("pxPhone", "ValidPhoneNumber");
        map.put("pxURL", "pxIsValidURL");
        editValidates = Collections.unmodifiableMap(map);
    }

    @Inject
    public MapScalarValuesToProperty() {
        super();
    }

    @Override
    public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap() {

        Map<String, MapValuesFunction<String, IPegaFieldContainer>> map = new HashMap<>();

        MapValuesFunction<String, IPegaFieldContainer> streamNameMapping = (propName, pegaField) -> mapValuesBetweenPages(propName,pegaField.getPropertyPage(), pegaField.getFieldPage());
        map.put("pyStreamName", streamNameMapping);

        MapValuesFunction<String, IPegaFieldContainer> editValidateMapping = (propName, pegaField) -> {
            ClipboardPage propertyPage = pegaField.getPropertyPage();
            // The value is left alone only when the property already has a non-blank
            // pyEditValidate and getPrevTranslator() returns null. In every other case it is
            // overwritten, so a field with stream pxPhone gets ValidPhoneNumber, and any unlisted
            // stream clears it to "".
            if (!((StringUtils.isNotBlank(propertyPage.getString("pyEditValidate")) && pegaField.getPrevTranslator()==null))) {
                String streamName = pegaField.getFieldPage().getString("pyStreamName");
                String editValidate = editValidates.getOrDefault(streamName, "");
                mapValueToPropertyOnPage(propName, editValidate, propertyPage);
            }
        };
        map.put("pyEditValidate", editValidateMapping);

        return map;
    }

}
