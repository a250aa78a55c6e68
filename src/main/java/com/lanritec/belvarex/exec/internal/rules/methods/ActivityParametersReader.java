/*
 * Collects parameter values for an activity call, driven by the activity's parameter descriptions.
 * For each described name, a caller-supplied function gives the value, and non-empty values go
 * into the returned map. An empty value for a parameter flagged as required is reported as a
 * message on the named property of the step page.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Objects;
import java.util.function.Function;

class ActivityParametersReader {
    public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: ActivityParametersReader.java 0 2019-10-10 14:59:02Z - $");

    @VisibleForTesting
    static final String PARAM_REQUIRED = "pyParametersParamReq";

    private final ClipboardPage stepPage;

    private final String stepPropertyName;

    ActivityParametersReader(final ClipboardPage stepPage, final String stepPropertyName) {
        this.stepPage = Objects.requireNonNull(stepPage);
        this.stepPropertyName = Objects.requireNonNull(stepPropertyName);
    }

    StringMap readParameters(final ClipboardProperty paramsDescription, final Function<String, String> paramValuesProvider) {
        StringMap params = new HashStringMap();
        // A description that is not a list, or is an empty list, yields an empty map with no
        // messages.
        if (!paramsDescription.isList() || paramsDescription.isEmpty()) {
            return params;
        }
        Iterable<ClipboardProperty> propertyIterable = paramsDescription;
        for (ClipboardProperty paramProperty : propertyIterable) {
            ClipboardPage paramPage = paramProperty.getPageValue();
            String paramName = paramPage.getString("pyParametersParamName");
            // Entries without a name are ignored entirely.
            if (StringUtils.isNotBlank(paramName)) {
                // A null from the provider counts as empty, and whitespace is trimmed, so '  "x" '
                // is stored as '"x"'.
                String paramValue = Strings.nullToEmpty(paramValuesProvider.apply(paramName)).trim();
                // The two-character text of a pair of double quotes is an empty string literal, so
                // it is treated the same as no value.
                if (paramValue.isEmpty() || "\"\"".equals(paramValue)) {
                    // A missing optional parameter is simply left out of the map.
                    if (paramPage.getBoolean(PARAM_REQUIRED)) {
                        ClipboardProperty activityParamProperty = stepPage.getProperty(stepPropertyName);
                        activityParamProperty.addMessage(
                                String.format(
                                        "\t[Rule-Obj-Activity.pyMessageLabel]pzActivity Parameter Required\t%s\t%s",
                                        paramName,
                                        activityParamProperty.getStringValue()
                                )
                        );
                    }
                } else {
                    params.putString(paramName, paramValue);
                }
            }
        }
        return params;
    }
}
