package com.lanritec.platform.logicalqueryservice.datastores;

import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;

/**
 * A {@link QueryResolutionContext} is composed of an in-flight query projected into the applicable {@link ResolvedQuery} and
 * it associated LQS {@link QueryRuntimeContext}.
 */
public interface QueryResolutionContext<Q extends ResolvedQuery> extends QueryRuntimeContext {
    /**
     * Both a runtime context and a holder for the resolved query; set may be called after build,
     * so the resolved query can change during the pipeline.
     */
    String VERSION = "$Id:$";

    /**
     * Returns a query which has been processed for the targeted data store.
     *
     * @return the resolved query
     */
    Q getResolvedQuery();

    /**
     * Intake a datastore resolved query.
     *
     */
    void setResolvedQuery(Q resolvedQuery);
}
