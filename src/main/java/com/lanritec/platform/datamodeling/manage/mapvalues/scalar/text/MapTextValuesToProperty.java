/*
 * Supplies the pyMaxLength mapping for text fields in the property direction, but only after it
 * checks the value on the field page. A blank value passes the check. A value that reads as an
 * integer of zero or less gets a message on that field property, and so does one whose read throws
 * WrongModeException; in both cases the mapping is skipped.
 */
package com.lanritec.platform.datamodeling.manage.mapvalues.scalar.text;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

import java.util.HashMap;
import java.util.Map;

public class MapTextValuesToProperty extends MapValuesToPage {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Inject
    public MapTextValuesToProperty() {
    }

    @Override
    public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap() {
        Map<String, MapValuesFunction<String, IPegaFieldContainer>> aMap = new HashMap<>();

        MapValuesFunction<String, IPegaFieldContainer> maxLengthMapping = (propName, pegaField) -> {
            ClipboardPage fieldPage = pegaField.getFieldPage();
            try {
                // isNotBlank short-circuits, so a blank entry never reaches getInteger; for
                // example "12" is mapped, while "0" or "-3" gets the greater-than-0 message.
                if (StringUtils.isNotBlank(fieldPage.getString(propName)) && fieldPage.getInteger(propName) <= 0) {
                    fieldPage.getProperty(propName).addMessage("Max length must be greater than 0");
                    return;
                }
            } catch (WrongModeException wme) {
                fieldPage.getProperty(propName).addMessage("Please enter a positive integer");
                return;
            }
            // Reached only for blank or positive values; the two pages go in the reverse order of
            // MapTextValuesToField.
            mapValuesBetweenPages(propName, pegaField.getPropertyPage(), fieldPage, "256");
        };
        aMap.put("pyMaxLength", maxLengthMapping);

        return aMap;
    }
}
