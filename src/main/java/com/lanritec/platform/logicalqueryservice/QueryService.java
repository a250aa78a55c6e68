package com.lanritec.platform.logicalqueryservice;

import com.lanritec.platform.logicalqueryservice.query.QueryConditionFactory;
import com.lanritec.platform.logicalqueryservice.query.QueryDefinitionFactory;
import com.lanritec.platform.logicalqueryservice.query.QueryValueFactory;

/**
 * Factory for query service components
 */
public interface QueryService {

    /**
     * Logical query factory for query creation.
     * @return queryFactory.
     */
    QueryDefinitionFactory getQueryFactory();

    /**
     * ConditionFactory for condition creation.
     * @return conditionFactory.
     */
    default QueryConditionFactory getConditionFactory() {
        // Delegates to the query factory, so overriding getQueryFactory also changes the condition
        // factory.
        return getQueryFactory().getConditionFactory();
    }

    /**
     * Factory for value creation.
     * @return valueFactory.
     */
    default QueryValueFactory getValueFactory() {
        // Delegates to the query factory, like getConditionFactory.
        return getQueryFactory().getValueFactory();
    }

    /**
     * Query Executor
     * @return queryExecutor.
     */
    QueryExecutor getExecutor();

    /**
     * All queries have an execution context.
     * Generated from the {@link QueryService}, this builder
     * maps API methods to build the {@link QueryRuntimeContext}.
     *
     * @return contextBuilder.
     */
    QueryRuntimeContextBuilder createContextBuilder();

    /**
     * Unique register type
     * @return clazz
     */
    default Class<? extends QueryService> getRegistrationType() {
        // Defaults to the runtime class, so subclasses register under their own type unless they
        // override this.
        return getClass();
    }
}
