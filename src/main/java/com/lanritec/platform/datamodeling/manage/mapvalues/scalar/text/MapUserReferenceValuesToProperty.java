/*
 * Fills the property page of a user-reference text field with fixed values: table and gateway
 * class, table option, a gateway flag and a linked advanced type. It also fills a gateway property
 * map whose page links the field's property name to pyUserIdentifier. Apart from pyPropertyName,
 * which is read from the field page, none of these values come from the field.
 */
package com.lanritec.platform.datamodeling.manage.mapvalues.scalar.text;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

import java.util.HashMap;
import java.util.Map;

public class MapUserReferenceValuesToProperty extends MapValuesToPage {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Inject
    public MapUserReferenceValuesToProperty() {
    }

    @Override
    public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap() {
        Map<String, MapValuesFunction<String, IPegaFieldContainer>> aMap = new HashMap<>();

        MapValuesFunction<String, IPegaFieldContainer> tableClassMapping = (propName, pegaField) -> {
            mapValueToPropertyOnPage(propName, "Data-Admin-Operator-ID", pegaField.getPropertyPage());
        };
        // The same lambda serves both keys, so pyTableClass and pyGatewayClass always get the same
        // class name, and changing its constant changes both.
        aMap.put("pyTableClass", tableClassMapping);
        aMap.put("pyGatewayClass", tableClassMapping);

        MapValuesFunction<String, IPegaFieldContainer> tableOptionMapping = (propName, pegaField) -> {
            mapValueToPropertyOnPage(propName, "ClassKeyValue", pegaField.getPropertyPage());
        };
        aMap.put("pyTableOption", tableOptionMapping);

        MapValuesFunction<String, IPegaFieldContainer> gatewayMapping = (propName, pegaField) -> {
            mapValueToPropertyOnPage(propName, "true", pegaField.getPropertyPage());
        };
        aMap.put("pyIsGateway", gatewayMapping);

        MapValuesFunction<String, IPegaFieldContainer> advancedPropTypeMapping = (propName, pegaField) -> {
            mapValueToPropertyOnPage(propName, "LINKED", pegaField.getPropertyPage());
        };
        aMap.put("pyAdvancedPropType", advancedPropTypeMapping);

        MapValuesFunction<String, IPegaFieldContainer> gatewayPropertyMapping = (propName, pegaField) -> {
            // Takes the page at index 1 of the property named by propName on the property page and
            // sets three entries there; for a field whose pyPropertyName is Owner,
            // pySourceProperty becomes ".Owner".
            ClipboardPage gatewayPage = pegaField.getPropertyPage().getProperty(propName).getPageValue(1);
            mapValueToPropertyOnPage("pySourceProperty",
                    "." + pegaField.getFieldPage().getString("pyPropertyName"), gatewayPage);
            mapValueToPropertyOnPage("pySourcePropertyType", "READ_ONLY", gatewayPage);
            mapValueToPropertyOnPage("pyTargetProperty", "pyUserIdentifier", gatewayPage);
        };
        aMap.put("pyGatewayPropertyMap", gatewayPropertyMapping);

        return aMap;
    }
}
