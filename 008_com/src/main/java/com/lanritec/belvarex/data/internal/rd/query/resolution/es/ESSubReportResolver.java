/*
 * Blocks ES query generation for any report whose legacy content has sub-reports. When it has
 * them, it sends a not-supported-feature alert through the context's alert observer and returns
 * false. A report without sub-reports gets true and no alert.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Resolves if the query should be generated with ES based on whether there
 * are sub-reports on a report.
 */
@SuppressWarnings("PMD.CommentRequired")
class ESSubReportResolver extends Resolver<ESLegacyResolvedQuery> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    static final String SUB_REPORT_DETECTED_ES_FALLS_BACK = "Sub-report detected. ES falls back.";

    @Override
    public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
        ReportQueryDefinition queryDefinition = context.getDefinition();
        ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
        // Only an empty sub-report list passes: a report with a single sub-report makes this true
        // and the result false.
        boolean isSubReportDefined = !queryDefinition.getLegacyStructure(ReportContent.class).getSubreports().isEmpty();
        if (isSubReportDefined) {
            // The alert names the resolved query's applying class and carries the definition.
            context.getQueryAlertObserver().onNext(new ESNotSupportedFeatureAlert(SUB_REPORT_DETECTED_ES_FALLS_BACK,
                    resolvedQuery.getApplyingClass(), queryDefinition));
        }
        return !isSubReportDefined;
    }
}
