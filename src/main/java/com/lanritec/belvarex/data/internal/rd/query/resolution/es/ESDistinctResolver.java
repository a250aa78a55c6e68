/*
 * Stops search-index resolution for reports that ask for distinct rows, emitting an alert instead.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;

class ESDistinctResolver extends Resolver<ESLegacyResolvedQuery> {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    static final String DISTINCT_DETECTED_ES_RESOLUTION_FALLS_BACK = "Distinct detected. ES resolution falls back";

    @Override
    public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
        ReportQueryDefinition queryDefinition = context.getDefinition();
        ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();

        // Read from the report's basic info in its legacy content structure.
        boolean isDistinct = queryDefinition.getLegacyStructure(ReportContent.class).getBasicInfo().isDistinctRows();
        if (isDistinct) {
            // The alert goes to the observer, not thrown; it carries the applying class and
            // definition.
            context.getQueryAlertObserver().onNext(new ESNotSupportedFeatureAlert(DISTINCT_DETECTED_ES_RESOLUTION_FALLS_BACK,
                    resolvedQuery.getApplyingClass(), queryDefinition));
        }
        // False for distinct reports, which makes QueryResolver stop with an IllegalStateException
        // naming this resolver.
        return !isDistinct;
    }
}
