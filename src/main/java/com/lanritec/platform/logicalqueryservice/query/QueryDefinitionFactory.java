package com.lanritec.platform.logicalqueryservice.query;

import com.lanritec.platform.datastore.query.ListQueryDefinition;
import com.lanritec.platform.datastore.query.SummaryQueryDefinition;

import java.util.Set;

/**
 * For internal use only.
 */
public interface QueryDefinitionFactory {

    /**
     *
     * @return This factory instance allows define query conditions.
     */
    QueryConditionFactory getConditionFactory();

    /**
     *
     * @return This factory instance allows definition of query values.
     */
    QueryValueFactory getValueFactory();

    /**
     * Defines query from existing list query definition.
     *
     * Use to narrow query.
     *
     * @param aListQuery List Query built by configured {@link ListQueryDefinitionBuilder}
     * @return {@link ListQueryDefinitionBuilder}
     */
    ListQueryDefinitionBuilder from(ListQueryDefinition aListQuery);

    /**
     * Defines query from given pega class.
     *
     * @param className Pega class name.
     * @return {@link ListQueryDefinitionBuilder}
     */
    ListQueryDefinitionBuilder fromClass(String className);

    /**
     * Defines query from given pega class. Additionally defines which columns should be
     * read from persistence.
     *
     * @param className Pega class name.
     * @param columns Columns which should be read by persistence engine.
     * @return {@link ListQueryDefinitionBuilder}
     */
    ListQueryDefinitionBuilder fromClass(String className, Set<String> columns);

    /**
     * Defines a slice query from given list query. Slice query allow to query for a given number of records
     * starting at specific position from result set.
     *
     * @param aListQuery Query to base from on.
     * @return {@link SliceQueryDefinitionBuilder}
     */
    SliceQueryDefinitionBuilder sliceFrom(ListQueryDefinition aListQuery);

    /**
     * Defines a slice query from given summary query. Slice query allow to query for a given number of records
     * starting at specific position from result set.
     *
     * @param aQuery Query to base from on.
     * @return {@link SliceQueryDefinitionBuilder}
     */
    SliceQueryDefinitionBuilder sliceFrom(SummaryQueryDefinition aQuery);

}
