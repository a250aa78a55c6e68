package com.lanritec.belvarex.data.internal.rd.query.resolution;

import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESLegacyResolvedQuery;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

import java.util.Optional;

/**
 * This class will be extended by Resolver classes
 */
abstract class AbstractResolver<T extends ResolvedQuery> extends Resolver<T> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    protected AbstractResolver() {
    }

    /**
     * Each scope wraps one execution context, and all accessors read through it on every call, so
     * nothing is cached.
     */
    protected static abstract class AbstractProcessingScope<T extends ResolvedQuery> {

        private final ReportExecutionContext<ESLegacyResolvedQuery> context;

        /**
         * Returns empty when this resolver produces no resolved query.
         */
        public abstract Optional<T> resolve();

        protected AbstractProcessingScope(ReportExecutionContext<ESLegacyResolvedQuery> context) {
            this.context = context;
        }

        /**
         * Access the underlying context for scope.
         * <p>This is used for extensions to AbstractProcessingScope so they can access context
         * object to perform operations required. This implementation should not be leveraged by
         * extensions outside of this classpath.</p>
         * @return the context for processing
         */
        public ReportExecutionContext<ESLegacyResolvedQuery> getContext() {
            return context;
        }

        /**
         * Get the Report Content for created query
         *
         * @return ReportContent legacy structure for query
         */
        final protected ReportContent getContent() {
            return getDefinition().getLegacyStructure(ReportContent.class);
        }

        final protected BasicInfo getBasicInfo() {
            return getContent().getBasicInfo();
        }

        final protected ReportQueryDefinition getDefinition() {
            return context.getDefinition();
        }

        final protected T getResolvedQuery() {
            // Unchecked cast: the context is typed for the legacy resolved query, and a scope
            // declared with another T would fail only where the value is used.
            return (T) context.getResolvedQuery();
        }

        final protected PRThread getThread() {
            return context.getPRThread();
        }

        protected void addAlert(QueryExecutionAlert alert) {
            // Alerts are pushed straight to the observer and are not buffered.
            getContext().getQueryAlertObserver().onNext(alert);
        }
    }
}
