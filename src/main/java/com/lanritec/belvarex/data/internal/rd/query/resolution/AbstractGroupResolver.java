/*
 * Group stage of the resolver hierarchy. Its nested scope adds nothing beyond
 * AbstractProcessingScope and only forwards the execution context, so concrete group scopes get
 * definition, content, thread and resolved-query access and must implement resolve.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution;

import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESLegacyResolvedQuery;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

/**
 * Abstract parent for Group Resolver
 */
public abstract class AbstractGroupResolver<T extends ResolvedQuery> extends AbstractResolver<T> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public static abstract class AbstractGroupProcessingScope<T extends ResolvedQuery> extends AbstractProcessingScope<T> {

        protected AbstractGroupProcessingScope(ReportExecutionContext<ESLegacyResolvedQuery> context) {
            super(context);
        }
    }
}
