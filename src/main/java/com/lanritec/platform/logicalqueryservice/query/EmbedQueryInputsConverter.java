/*
 * Turns a clipboard page of query inputs into a list query builder from the given service's
 * factory. The class named on the page becomes the class the query reads, and each listed field
 * page adds one projection. The builder is returned unbuilt, so callers can still add filters,
 * sorts or aggregates.
 */
package com.lanritec.platform.logicalqueryservice.query;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.logicalqueryservice.QueryService;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns an Embed-QueryInputs page into a query: the records of the class named in .pyClassName,
 * projecting the property named by .pyFieldName of each page of .pyListFields, in list order.
 */
public final class EmbedQueryInputsConverter {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String PY_CLASS_NAME = ".pyClassName";
    private static final String PY_LIST_FIELDS = ".pyListFields";
    private static final String PY_FIELD_NAME = "pyFieldName";

    private EmbedQueryInputsConverter() {
    }

    public static ListQueryDefinitionBuilder from(ClipboardPage embedQueryInputs, QueryService service) {
        String className = embedQueryInputs.getStringIfPresent(PY_CLASS_NAME);
        // A missing or blank class name stops here with IllegalArgumentException, before the
        // factory is called.
        if (StringUtils.isBlank(className)) {
            throw new IllegalArgumentException("Query inputs name no class.");
        }

        ListQueryDefinitionBuilder builder = service.getQueryFactory().fromClass(className);

        ClipboardProperty listFields = embedQueryInputs.getProperty(PY_LIST_FIELDS);
        // Without the list property no projections are added.
        if (listFields != null) {
            for (ClipboardProperty listField : listFields) {
                String fieldName = listField.getPageValue().getStringIfPresent(PY_FIELD_NAME);
                // Pages whose field name is missing or blank are skipped without failing.
                if (StringUtils.isNotBlank(fieldName)) {
                    builder.project(fieldName);
                }
            }
        }
        return builder;
    }
}
