/*
 * Decides the key property of an Elasticsearch query. A per-call processing scope adds the
 * report's row key when the report qualifies, and otherwise marks the query to skip the key check.
 * Any exception becomes an ESUnexpectedResolutionFailureAlert with an empty result, and resolve
 * turns that into false.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.internal.rd.query.resolution.AbstractKeyPropertiesResolver;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;

class ESKeyPropertiesResolver extends AbstractKeyPropertiesResolver<ESLegacyResolvedQuery> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @VisibleForTesting
    static final String EXCEPTION_LOG_MSG = "Elasticsearch report query failed on key property resolving.";

    @Override
    public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
        // A fresh scope is built for each call, so no state is kept between contexts.
        return new ESKeyPropertiesProcessingScope(context).resolve().isPresent();
    }

    private static class ESKeyPropertiesProcessingScope
            extends AbstractKeyPropertiesResolver.AbstractKeyPropertiesProcessingScope<ESLegacyResolvedQuery> {

        private ESKeyPropertiesProcessingScope(ReportExecutionContext<ESLegacyResolvedQuery> context) {
            super(context);
        }

        @Override
        public Optional<ESLegacyResolvedQuery> resolve() {
            try {
                if (shouldProcess()) {
                    addKeysForInternalTable();
                } else {
                    getResolvedQuery().setSkipKeyCheck(true);
                }
                return Optional.of(getResolvedQuery());
            } catch (Exception exception) {
                addAlert(new ESUnexpectedResolutionFailureAlert(
                        EXCEPTION_LOG_MSG,
                        getDefinition(),
                        getResolvedQuery(),
                        exception
                ));
            }
            return Optional.empty();
        }

        private void addKeysForInternalTable() {
            getContent().getRowKeys()
                    .forEach(rowKey -> getResolvedQuery().addKeyProperty(rowKey));
        }

        @Override
        protected boolean shouldProcess() {
            // Needs exactly one row key, so addKeysForInternalTable adds just that one key. Two
            // row keys would set skipKeyCheck instead.
            return super.shouldProcess()
                    && !isMappedToExternal()
                    && getContent().getRowKeys().size() == 1;
        }

        @Override
        protected boolean isSummary() {
            boolean isNotSummaryOnReport = !getBasicInfo().isSummaryOnReport();
            // Because && binds tighter than ||, this equals not-summary-on-report and (summary or
            // no row keys). For example, summary true with summary-on-report true gives false.
            return getBasicInfo().isSummary() && isNotSummaryOnReport
                    || !getDefinition().getRowKeys() && isNotSummaryOnReport;
        }
    }
}
