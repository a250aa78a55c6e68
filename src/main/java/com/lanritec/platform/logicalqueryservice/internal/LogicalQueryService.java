/*
 * Bundles the injected query definition factory with a LogicalQueryExecutor built over the
 * injected datastore executors. It creates context builders on request and declares QueryService
 * as the type it is registered under.
 */
package com.lanritec.platform.logicalqueryservice.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.logicalqueryservice.DatastoreQueryExecutor;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContextBuilder;
import com.lanritec.platform.logicalqueryservice.QueryService;
import com.lanritec.platform.logicalqueryservice.query.QueryDefinitionFactory;

import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

public class LogicalQueryService implements QueryService {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @VisibleForTesting
    static final String EXECUTORS_SET_IS_EMPTY = "Executors set is empty.";

    private final QueryDefinitionFactory queryDefinitionFactory;
    private final LogicalQueryExecutor executor;

    @Inject
    public LogicalQueryService(QueryDefinitionFactory queryFactory, Set<DatastoreQueryExecutor> executors) {
        this.queryDefinitionFactory = Objects.requireNonNull(queryFactory);
        // An empty set throws IllegalStateException with EXECUTORS_SET_IS_EMPTY, and a null set
        // throws NullPointerException on isEmpty. The executor below therefore always starts with
        // at least one candidate.
        Preconditions.checkState(!executors.isEmpty(), EXECUTORS_SET_IS_EMPTY);
        this.executor = new LogicalQueryExecutor(executors);
    }

    @Override
    public QueryDefinitionFactory getQueryFactory() {
        return queryDefinitionFactory;
    }

    @Override
    public LogicalQueryExecutor getExecutor() {
        return executor;
    }

    @Override
    public QueryRuntimeContextBuilder createContextBuilder() {
        // Each call returns a new builder, so callers never share context-building state.
        return new LogicalQueryContextBuilder();
    }

    @Override
    public Class<? extends QueryService> getRegistrationType() {
        // QueryServiceProviderImpl files the service under this key, and getQueryService looks up
        // exactly this key.
        return QueryService.class;
    }
}
