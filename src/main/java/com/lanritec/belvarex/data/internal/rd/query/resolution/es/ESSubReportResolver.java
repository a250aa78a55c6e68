/*
 * Rejects Elasticsearch resolution of a report whose legacy report content lists any sub-reports.
 * In that case it publishes a not-supported-feature alert, carrying the applying class and the
 * query definition, and returns false. Reports without sub-reports pass with true and no alert.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Reports containing a sub report are not supported by Elasticsearch.
 */
class ESSubReportResolver extends Resolver<ESLegacyResolvedQuery> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    static final String SUB_REPORT_DETECTED_ES_FALLS_BACK = "Sub-report detected. ES falls back.";

    @Override
    public boolean resolve(final ReportExecutionContext<ESLegacyResolvedQuery> context) {
        final ReportQueryDefinition queryDefinition = context.getDefinition();
        final ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
        // A single sub-report is enough to make this true.
        final boolean isSubReportDefined = !queryDefinition
                .getLegacyStructure(ReportContent.class)
                .getSubreports()
                .isEmpty();

        if (isSubReportDefined) {
            context.getQueryAlertObserver().onNext(new ESNotSupportedFeatureAlert(SUB_REPORT_DETECTED_ES_FALLS_BACK,
                    resolvedQuery.getApplyingClass(),
                    queryDefinition));
        }

        // Returning false means this report cannot be resolved here, in line with the fallback
        // message.
        return !isSubReportDefined;
    }
}
