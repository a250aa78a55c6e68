/*
 * Adds an aggregate stage to the resolver hierarchy. Its nested scope only forwards the report
 * execution context to AbstractProcessingScope, whose accessors then give concrete aggregate
 * scopes the definition, content, thread and resolved query.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution;

import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESLegacyResolvedQuery;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

public abstract class AbstractAggregateResolver<T extends ResolvedQuery> extends AbstractResolver<T> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public static abstract class AbstractAggregateProcessingScope<T extends ResolvedQuery> extends AbstractProcessingScope<T> {

        /**
         * The context is typed to ESLegacyResolvedQuery whatever T is, and getResolvedQuery later
         * casts the context's resolved query to T.
         */
        protected AbstractAggregateProcessingScope(ReportExecutionContext<ESLegacyResolvedQuery> context) {
            super(context);
        }
    }
}
