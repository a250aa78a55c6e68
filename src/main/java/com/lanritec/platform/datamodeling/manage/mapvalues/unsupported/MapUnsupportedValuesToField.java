/*
 * Computes pyHasExpression for a field by asking whether the data page
 * D_pzExpressionDirectlyOnProperty returns a record for the field's class and property name. The
 * lambda resolves the class, clears and reloads that data page through one ParameterPage, and
 * checks the result's pzInsKey. It times the lookup and writes "true" or "false" back to the field
 * page.
 */
package com.lanritec.platform.datamodeling.manage.mapvalues.unsupported;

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

public class MapUnsupportedValuesToField extends MapValuesToPage {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Inject
    public MapUnsupportedValuesToField() {
    }

    @Override
    public Map<String, MapValuesFunction<String, IPegaFieldContainer>> populateMap() {
        Map<String, MapValuesFunction<String, IPegaFieldContainer>> aMap = new HashMap<>();

        MapValuesFunction<String, IPegaFieldContainer> hasExpressionMapping = (propName, pegaField) -> {
            ClipboardPage fieldPage = pegaField.getFieldPage();

            String relevantClass = fieldPage.getString("pyRelevantClass");

            // pyRelevantClass wins when it has text; otherwise pyClassName becomes the AppliesTo
            // parameter.
            String appliesTo = StringUtils.isBlank(relevantClass) ? fieldPage.getString("pyClassName") : relevantClass;
            String aPropertyName = fieldPage.getString("pyPropertyName");

            Instant start = PegaFieldContainer.logStartTime("Load declarative network for : " + aPropertyName);

            // One ParameterPage is reused and changed between calls, so each removal and the final
            // lookup use the InitializeNewOnFailure value set just before it.
            ParameterPage params = new ParameterPage();
            params.putString("AppliesTo", appliesTo);
            params.putString("PropertyName", aPropertyName);

            //Update data page parameter and remove the data page
            params.putString("InitializeNewOnFailure", "true");
            pegaField.getTools().removeDataPage("D_pzExpressionDirectlyOnProperty", params);

            //Update data page parameter, remove the data page and load it again
            params.putString("InitializeNewOnFailure", "false");
            pegaField.getTools().removeDataPage("D_pzExpressionDirectlyOnProperty", params);
            // Runs after both removals, with InitializeNewOnFailure still set to false from the
            // line above.
            ClipboardPage declareExpressionPage = pegaField.getTools().findPage("D_pzExpressionDirectlyOnProperty", params);

            // A loaded page with a blank pzInsKey counts as no expression, so hasExpression is
            // false.
            boolean hasExpression = StringUtils.isNotBlank(declareExpressionPage.getString("pzInsKey"));
            PegaFieldContainer.calculateExecutionTime(start, "Finished loading declarative network for : " + aPropertyName);

            mapValueToPropertyOnPage(propName, String.valueOf(hasExpression), fieldPage);
        };

        aMap.put("pyHasExpression", hasExpressionMapping);

        return aMap;
    }
}
