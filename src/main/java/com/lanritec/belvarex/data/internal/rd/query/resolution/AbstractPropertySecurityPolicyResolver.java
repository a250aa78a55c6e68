/*
 * Base for property security policy resolvers. The nested scope only forwards the report execution
 * context to AbstractProcessingScope, so subclasses implement resolve with its definition,
 * content, thread and resolved-query accessors and may post alerts through addAlert.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution;

import com.lanritec.belvarex.data.internal.rd.query.resolution.es.ESLegacyResolvedQuery;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

/**
 * Abstract parent for Property Security Policy Resolver
 */
public abstract class AbstractPropertySecurityPolicyResolver<T extends ResolvedQuery> extends AbstractResolver<T> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    protected AbstractPropertySecurityPolicyResolver() {

    }

    public static abstract class AbstractPropertySecurityPolicyResolverScope<T extends ResolvedQuery> extends AbstractProcessingScope<T> {

        protected AbstractPropertySecurityPolicyResolverScope(ReportExecutionContext<ESLegacyResolvedQuery> context) {
            super(context);
        }
    }
}
