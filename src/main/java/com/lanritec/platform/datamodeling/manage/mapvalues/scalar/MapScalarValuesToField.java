/*
 * Builds the mapping functions used to fill a scalar field page from its property. pyStreamName
 * and pyEditValidate go through mapValuesBetweenPages with the field page first and the property
 * page second, the reverse of MapScalarValuesToProperty. pyHasExpression is worked out by looking
 * up a declare-expression data page for the property and storing "true" or "false" on the field
 * page.
 */
package com.lanritec.platform.datamodeling.manage.mapvalues.scalar;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps property values to scalar field page values
 *
 */
public class MapScalarValuesToField extends MapValuesToPage {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Inject
    public MapScalarValuesToField() {
        super();
    }


    @Override
    public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap() {

        Map<String, MapValuesFunction<String, IPegaFieldContainer>> map = new HashMap<>();
        MapValuesFunction<String,IPegaFieldContainer> standardMapping = (propName, pegaField) -> mapValuesBetweenPages(propName, pegaField.getFieldPage(), pegaField.getPropertyPage());

        map.put("pyStreamName", standardMapping);
        map.put("pyEditValidate", standardMapping);


        //Declare Expressions
        MapValuesFunction<String,IPegaFieldContainer> hasExpressionMapping = (propName, pegaField) -> {
            ClipboardPage fieldPage = pegaField.getFieldPage();
            String appliesTo ;
            String relevantClass = fieldPage.getString("pyRelevantClass");
            // The expression is looked up against pyRelevantClass when it is set, and against
            // pyClassName otherwise.
            if (StringUtils.isBlank(relevantClass)) {
                appliesTo = fieldPage.getString("pyClassName");
            } else {
                appliesTo = relevantClass;
            }
            String aPropertyName = fieldPage.getString("pyPropertyName");
            // The lookup is timed, and the start instant is passed to calculateExecutionTime once
            // the lookup has finished.
            Instant start = PegaFieldContainer.logStartTime("Load declarative network for : " + aPropertyName);

            ParameterPage params = new ParameterPage();
            params.putString("AppliesTo", appliesTo);
            params.putString("PropertyName", aPropertyName);
            params.putString("InitializeNewOnFailure", "true");
            // Both parameter variants of the data page are removed before the lookup, so findPage
            // below does not reuse an instance loaded earlier under either InitializeNewOnFailure
            // value.
            pegaField.getTools().removeDataPage("D_pzExpressionDirectlyOnProperty", params);
            params.putString("InitializeNewOnFailure", "false");
            pegaField.getTools().removeDataPage("D_pzExpressionDirectlyOnProperty", params);
            // The lookup runs with InitializeNewOnFailure set to "false", the value left in params
            // by the line above.
            ClipboardPage declareExpressionPage = pegaField.getTools().findPage("D_pzExpressionDirectlyOnProperty", params);
            // A non-blank pzInsKey on the returned page counts as an existing expression.
            boolean hasExpression = StringUtils.isNotBlank(declareExpressionPage.getString("pzInsKey"));
            PegaFieldContainer.calculateExecutionTime(start, "Finished loading declarative network for : " + aPropertyName);

            mapValueToPropertyOnPage(propName, String.valueOf(hasExpression), fieldPage);
        };

        map.put("pyHasExpression", hasExpressionMapping);

        return map;
    }
}
