/*
 * Rewrites a filter value string to suit an ES field type. Integer and number values are parsed
 * through the resolver service with the calling thread, and the parsed result is turned back into
 * a string. Values for every other field type are returned unchanged.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.service.ResolverService;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.search.searcher.FieldType;

/**
 * Formats a filter value based on the field type.
 */
@SuppressWarnings({"checkstyle:javadoc", "PMD.CommentRequired"})
class EsValueFormatter {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ResolverService resolverService;

    EsValueFormatter(ResolverService resolverService) {
        this.resolverService = resolverService;
    }

    String formatValue(FieldType fieldType, String filterValue, PRThread prThread) {
        switch (fieldType) {
            case INTEGER:
                // Whatever the resolver service returns for the parse is printed with
                // String.valueOf, so the output follows that value's string form rather than the
                // input text.
                return String.valueOf(resolverService.parseInteger(prThread, filterValue));
            case NUMBER:
                return String.valueOf(resolverService.parseDouble(prThread, filterValue));
            default:
                return filterValue;
        }
    }
}
