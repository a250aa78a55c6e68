/*
 * Builds query definitions by passing each request to an injected builder factory, and hands out
 * the injected condition and value factories unchanged. The fromClass and from methods return list
 * builders. The sliceFrom overloads return slice builders for list or summary definitions. No
 * state is held beyond the three collaborators set at construction.
 */
package com.lanritec.platform.logicalqueryservice.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.ListQueryDefinition;
import com.lanritec.platform.datastore.query.SummaryQueryDefinition;
import com.lanritec.platform.logicalqueryservice.query.ListQueryDefinitionBuilder;
import com.lanritec.platform.logicalqueryservice.query.QueryConditionFactory;
import com.lanritec.platform.logicalqueryservice.query.QueryDefinitionBuilderFactory;
import com.lanritec.platform.logicalqueryservice.query.QueryDefinitionFactory;
import com.lanritec.platform.logicalqueryservice.query.QueryValueFactory;
import com.lanritec.platform.logicalqueryservice.query.SliceQueryDefinitionBuilder;

import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

public class LogicalQueryDefinitionFactory implements QueryDefinitionFactory {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final QueryDefinitionBuilderFactory queryFactory;
    private final QueryConditionFactory conditionFactory;
    private final QueryValueFactory valueFactory;

    @Inject
    public LogicalQueryDefinitionFactory(QueryDefinitionBuilderFactory queryFactory,
                                         QueryConditionFactory conditionFactory,
                                         QueryValueFactory valueFactory) {
        // All three collaborators are required; a null argument throws NullPointerException here,
        // so no method below needs its own null check.
        this.queryFactory = Objects.requireNonNull(queryFactory);
        this.conditionFactory = Objects.requireNonNull(conditionFactory);
        this.valueFactory = Objects.requireNonNull(valueFactory);
    }

    @Override
    public ListQueryDefinitionBuilder fromClass(String className) {
        return queryFactory.fromClass(className);
    }

    @Override
    public ListQueryDefinitionBuilder fromClass(String className, Set<String> associations) {
        // The associations set goes to the builder factory as is; no copy or validation happens at
        // this level.
        return queryFactory.fromClass(className, associations);
    }

    @Override
    public SliceQueryDefinitionBuilder sliceFrom(ListQueryDefinition definition) {
        // Both sliceFrom overloads call a builder method named slice, and the argument's static
        // type picks which slice overload runs.
        return queryFactory.slice(definition);
    }

    @Override
    public SliceQueryDefinitionBuilder sliceFrom(SummaryQueryDefinition definition) {
        return queryFactory.slice(definition);
    }

    @Override
    public QueryConditionFactory getConditionFactory() {
        // Returns the same instance on every call, so all callers share one condition factory.
        return conditionFactory;
    }

    @Override
    public QueryValueFactory getValueFactory() {
        return valueFactory;
    }

    @Override
    public ListQueryDefinitionBuilder from(ListQueryDefinition definition) {
        return queryFactory.from(definition);
    }
}
