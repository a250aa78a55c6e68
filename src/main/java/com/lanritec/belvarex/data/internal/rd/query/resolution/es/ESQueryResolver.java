/*
 * Resolves legacy Elasticsearch queries by running the resolver list that the provider supplies
 * for a given index-mappings cache. Each context it creates gets an observer, so alerts raised by
 * any resolver are stored on the resolved query.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.internal.rd.query.resolution.BaseReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.QueryResolver;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.alert.QueryAlertObserver;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

public class ESQueryResolver extends QueryResolver<ESLegacyResolvedQuery> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public ESQueryResolver(final ReportingResolverProvider reportingResolverProvider,
            final ESLegacyResolvedQuery resolvedQuery, final ESIndexMappingsCache cache) {
        // The resolver list depends on the cache passed in; the list and the resolved query go to
        // the base class.
        this(resolvedQuery, reportingResolverProvider.getReportingResolvers(cache));
    }

    /**
     * For tests.
     */
    @VisibleForTesting
    ESQueryResolver(final ESLegacyResolvedQuery resolvedQuery,
            final List<Resolver<ESLegacyResolvedQuery>> resolvers) {
        super(resolvedQuery, resolvers);
    }

    @Override
    protected BaseReportExecutionContext<ESLegacyResolvedQuery> createContext(final ReportQueryDefinition queryDefinition,
            final ParameterPage parameters, final PRThread thread) {
        // The method reference is read lazily, so each alert goes to whatever resolved query the
        // context holds when the alert is raised.
        final BaseReportExecutionContext<ESLegacyResolvedQuery> ctx = super.createContext(queryDefinition, parameters, thread);
        // Alerts raised during resolution are collected on the resolved query.
        ctx.setAlertObserver(new AlertObserver(ctx::getResolvedQuery));
        return ctx;
    }

    /**
     * Simple alerts observer that adds every alert to the resolved query, if one is present.
     */
    @VisibleForTesting
    static class AlertObserver implements QueryAlertObserver {

        /**
         * Read at every alert, not once at construction.
         */
        private final Supplier<ESLegacyResolvedQuery> supplier;

        AlertObserver(final Supplier<ESLegacyResolvedQuery> supplier) {
            this.supplier = Objects.requireNonNull(supplier);
        }

        @Override
        public void onNext(final QueryExecutionAlert alert) {
            // If the supplier returns null, the alert is dropped without error.
            Optional.ofNullable(supplier.get())
                    .ifPresent(resolved -> resolved.addAlert(alert));
        }
    }
}
