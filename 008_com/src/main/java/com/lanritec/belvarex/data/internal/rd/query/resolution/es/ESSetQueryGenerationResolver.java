/*
 * Decides whether a report query may be generated for ES by checking the report's legacy content
 * for set queries. When the report has any, it sends a not-supported-feature alert to the
 * context's alert observer and returns false, so resolution falls back. Otherwise it returns true
 * and sends no alert. It reads the resolved query and the definition that are already stored in
 * the context.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Resolves if the query should be generated with ES based on whether there
 * are set queries on a report.
 */
@SuppressWarnings("PMD.CommentRequired")
class ESSetQueryGenerationResolver extends Resolver<ESLegacyResolvedQuery> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    static final String SET_QUERIES_REPORT_DETECTED_FALLBACK_MSG = "Set queries report detected. Fallback.";

    @Override
    public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
        ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
        ReportQueryDefinition queryDefinition = context.getDefinition();
        // Only an empty set-query list counts as none: one set query is enough to make this true
        // and the method return false.
        boolean isSetQueriesDefined = !queryDefinition.getLegacyStructure(ReportContent.class).getSetQueries().isEmpty();
        if (isSetQueriesDefined) {
            // The alert carries the fallback message, the resolved query's class name and the
            // definition, so the listener can tell which report caused the fallback.
            context.getQueryAlertObserver().onNext(new ESNotSupportedFeatureAlert(SET_QUERIES_REPORT_DETECTED_FALLBACK_MSG,
                    resolvedQuery.getClassName(), queryDefinition));

        }

        return !isSetQueriesDefined;
    }
}
