/*
 * Stops Elasticsearch resolution for reports that define joins, associations or indexes. In that
 * case it publishes an ESNotSupportedFeatureAlert to the context's alert observer and returns
 * false; otherwise it returns true and changes nothing.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Resolver for Join reports for Elasticsearch executor.
 */
class ESJoinsResolver extends Resolver<ESLegacyResolvedQuery> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @VisibleForTesting
    static final String JOIN_REPORT_DETECTED_FALLBACK = "Join report detected. Fallback.";

    @Override
    public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
        ReportQueryDefinition queryDefinition = context.getDefinition();
        boolean isJoinDefined = joinsDefined(queryDefinition.getLegacyStructure(ReportContent.class));
        if (isJoinDefined) {
            context.getQueryAlertObserver().onNext(new ESNotSupportedFeatureAlert(
                    JOIN_REPORT_DETECTED_FALLBACK,
                    context.getResolvedQuery().getApplyingClass(),
                    queryDefinition
            ));
        }
        return !isJoinDefined;
    }

    private boolean joinsDefined(ReportContent reportContent) {
        // Any one non-empty list is enough. For example, a report with no joins but one
        // association is still treated as a join report.
        return !reportContent.getJoins().isEmpty() ||
                !reportContent.getAssociations().isEmpty() ||
                !reportContent.getIndexes().isEmpty();
    }
}
