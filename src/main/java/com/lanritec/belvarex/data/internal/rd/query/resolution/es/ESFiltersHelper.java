/*
 * Resolves one report filter into its Elasticsearch filters. The factory builds the helper from an
 * execution context, wiring together a filter property resolver, a filter extractor and the
 * resolution utilities. resolveFilter takes the filter-to-ES-filter map from the extractor. It
 * then runs every entry through pre-resolution of both operands, then operand resolution, then
 * validation, in that order.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.Filter;

import java.util.Map;

@SuppressWarnings({"java:S1602", "java:S1192" // squid issues
})
public class ESFiltersHelper {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ReportExecutionContext<ESLegacyResolvedQuery> executionContext;
    private final ESFilterExtractor esFilterExtractor;
    private final ESFiltersHelperResolutionUtils esFiltersHelperResolutionUtils;

    static class Factory {
        /**
         * The resolver runs in validation-only mode when the report content's basic info reports
         * query-only mode.
         */
        ESFiltersHelper create(ResolutionServices services, ReportExecutionContext<ESLegacyResolvedQuery> executionContext) {
            ESFilterPropertyReferenceResolver esFilterPropertyReferenceResolver =
                    new ESFilterPropertyReferenceResolver(executionContext.getClassIndexStructure(),
                                                          executionContext.getReportContent()
                                                                          .getBasicInfo()
                                                                          .isQueryOnlyMode());
            return new ESFiltersHelper(executionContext,
                                       new ESFilterExtractor(),
                                       new ESFiltersHelperResolutionUtils(services, executionContext, esFilterPropertyReferenceResolver));
        }
    }

    // Private, so instances come only from Factory.
    private ESFiltersHelper(ReportExecutionContext<ESLegacyResolvedQuery> executionContext, ESFilterExtractor esFilterExtractor,
            ESFiltersHelperResolutionUtils esFiltersHelperResolutionUtils) {
        this.esFilterExtractor = esFilterExtractor;
        this.esFiltersHelperResolutionUtils = esFiltersHelperResolutionUtils;
        this.executionContext = executionContext;
    }

    public Map<Filter, ESFilter> resolveFilter(Filter f) {
        // The map pairs each report filter with its ES filter, and its contents come from the
        // extractor.
        Map<Filter, ESFilter> filters = esFilterExtractor.getOrAttachFilter(f, executionContext);

        filters.forEach((key, value) -> {
            // Both pre-resolve calls come first because resolveLeftOperand, resolveRightOperand
            // and validateFilter read the reference types and property references they set.
            esFiltersHelperResolutionUtils.preResolveOperand(value, key.getLeftOperand(), value.getLeftOperand());
            esFiltersHelperResolutionUtils.preResolveOperand(value, key.getRightOperand(), value.getRightOperand());
            esFiltersHelperResolutionUtils.resolveLeftOperand(value);
            esFiltersHelperResolutionUtils.resolveRightOperand(value);
            esFiltersHelperResolutionUtils.validateFilter(value);
        });

        // Returns the same map the extractor supplied, with its ES filters now resolved.
        return filters;
    }
}
