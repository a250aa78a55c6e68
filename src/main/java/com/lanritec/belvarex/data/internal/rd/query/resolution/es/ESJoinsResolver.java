/*
 * Stops legacy search resolution for reports that define joins, associations or indexes by sending
 * an unsupported-feature alert to the context's observer and returning false; every other report
 * passes with true.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;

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
                    queryDefinition));
        }

        // The result is the inverse of the detection, so the alert is always paired with a false
        // result and never sent when true is returned.
        return !isJoinDefined;
    }

    /**
     * True when any one of the three lists in the legacy report content is non-empty; a report
     * with a single association and no joins is enough to raise the alert.
     */
    private boolean joinsDefined(ReportContent reportContent) {
        return !reportContent.getJoins().isEmpty() || !reportContent.getAssociations().isEmpty() || !reportContent.getIndexes().isEmpty();
    }
}
