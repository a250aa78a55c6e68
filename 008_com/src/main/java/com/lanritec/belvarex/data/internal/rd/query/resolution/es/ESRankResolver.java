package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Blocks Elasticsearch execution for rank reports by raising a not-supported alert, leading to a
 * fallback.
 */
class ESRankResolver extends Resolver<ESLegacyResolvedQuery> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    static final String RANK_REPORT_DETECTED_FALLBACK = "Rank report detected. Fallback.";

    /**
     * Resolves a report definition for rank report.
     *
     * @param context the context for the execution of a report
     * @return boolean represents if query can be forwarded to ES DB. TRUE if not rank and FALSE if rank.
     */
    @Override
    public boolean resolve(final ReportExecutionContext<ESLegacyResolvedQuery> context) {
        final ReportQueryDefinition queryDefinition = context.getDefinition();
        final ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();

        // A rank counts as defined only when rank info exists and its row count is non-zero. Null
        // rank info or zero rows means not a rank report.
        boolean isRankDefined = queryDefinition.getLegacyStructure(ReportContent.class)
                .getRankInfo() != null && (queryDefinition.getLegacyStructure(ReportContent.class)
                        .getRankInfo()
                        .getRows() != 0);

        if (isRankDefined) {
            // Alerts through the observer rather than by throwing, so resolution continues and the
            // caller decides the fallback from the false result.
            context.getQueryAlertObserver()
                    .onNext(new ESNotSupportedFeatureAlert(RANK_REPORT_DETECTED_FALLBACK,
                            resolvedQuery.getApplyingClass(), queryDefinition));
        }

        return !isRankDefined;
    }
}
