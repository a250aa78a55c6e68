/*
 * Rejects Elasticsearch resolution of a report whose legacy report content defines any set
 * queries. When set queries are present it sends a not-supported-feature alert, built from the
 * resolved query's class name and the query definition, to the context's query alert observer and
 * returns false. Otherwise it returns true with no side effects.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Reports containing a set query are not supported by Elasticsearch.
 */
class ESSetQueryGenerationResolver extends Resolver<ESLegacyResolvedQuery> {

    /*
     * Module Version information
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Package-visible constant used as the alert message.
     */
    static final String SET_QUERIES_REPORT_DETECTED_FALLBACK_MSG = "Set queries report detected. Fallback.";

    @Override
    public boolean resolve(final ReportExecutionContext<ESLegacyResolvedQuery> context) {
        final ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();
        final ReportQueryDefinition queryDefinition = context.getDefinition();

        // Even one entry in the set-query collection marks the report as unsupported.
        boolean isSetQueriesDefined = !queryDefinition
                .getLegacyStructure(ReportContent.class)
                .getSetQueries()
                .isEmpty();

        if (isSetQueriesDefined) {
            context.getQueryAlertObserver().onNext(new ESNotSupportedFeatureAlert(SET_QUERIES_REPORT_DETECTED_FALLBACK_MSG,
                    resolvedQuery.getClassName(),
                    queryDefinition));
        }
        // The inverted flag is the resolver's result, so a report with set queries yields false.
        return !isSetQueriesDefined;
    }
}
