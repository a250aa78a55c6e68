package com.lanritec.platform.logicalqueryservice.query;

import com.lanritec.platform.datastore.query.ListQueryDefinition;
import com.lanritec.platform.datastore.query.QueryCondition;
import com.lanritec.platform.datastore.query.model.SortType;

/**
 * For internal use only.
 */
public interface ListQueryDefinitionBuilder {

    /**
     * Defines query conditions to be used.
     *
     * @see QueryConditionFactory
     *
     * @param aCondition query condition to apply.
     * @return {@link ListQueryDefinitionBuilder}
     */
    ListQueryDefinitionBuilder filter(QueryCondition aCondition);

    /**
     * Defines property to be projected. To project more than 1 property repeat this step as many times as needed.
     *
     * @param column Property to project
     * @return {@link ListQueryDefinitionBuilder}
     */
    ListQueryDefinitionBuilder project(String column);

    /**
     * Defines order in which projected data should be presented. To sort using more than 1 column repeat this step as many times as needed.
     *
     * @param column Property to sort by
     * @param sortOrder sort order (ascending/descending).
     * @return {@link ListQueryDefinitionBuilder}
     */
    ListQueryDefinitionBuilder order(String column, SortType sortOrder);

    /**
     * Defines order in which projected data should be presented. To sort using more than 1 column repeat this step as many times as needed.
     *
     * If {@linkplain SortType} is ommited, SortType.ASC is used.
     *
     * @param column Property to sort by
     * @return {@link ListQueryDefinitionBuilder}
     */
    default ListQueryDefinitionBuilder order(String column) {
        // The one-argument overload always sorts ascending; implementations only need to provide
        // the two-argument form, and callers chaining several order calls get one sort key per
        // call.
        return order(column, SortType.ASC);
    }

    /**
     * Defines count aggregate function on given property.
     *
     * @param column Property to perform count aggregate function on
     * @param alias Name that should be used in result page to access count result
     * @return {@link SummaryQueryDefinitionBuilder}
     */
    SummaryQueryDefinitionBuilder count(String column, String alias);

    /**
     * Defines count aggregate function on given property.
     *
     * @param column Property to perform count aggregate function on
     * @return {@link SummaryQueryDefinitionBuilder}
     */
    SummaryQueryDefinitionBuilder count(String column);

    /**
     * Defines count distinct aggregate function on given property.
     *
     * @param column Property to perform count distinct aggregate function on
     * @param alias Name that should be used in result page to access count distinct result
     * @return {@link SummaryQueryDefinitionBuilder}
     */
    SummaryQueryDefinitionBuilder countDistinct(String column, String alias);

    /**
     * Defines maximum aggregate function on given property.
     *
     * @param column Property to perform maximum aggregate function on
     * @param alias Name that should be used in result page to access maximum result
     * @return {@link SummaryQueryDefinitionBuilder}
     */
    SummaryQueryDefinitionBuilder maximum(String column, String alias);

    /**
     * Defines minimum aggregate function on given property.
     *
     * @param column Property to perform minimum aggregate function on
     * @param alias Name that should be used in result page to access minimum result
     * @return {@link SummaryQueryDefinitionBuilder}
     */
    SummaryQueryDefinitionBuilder minimum(String column, String alias);

    /**
     * Defines average aggregate function on given property.
     *
     * @param column Property to perform average aggregate function on
     * @param alias Name that should be used in result page to access average result
     * @return {@link SummaryQueryDefinitionBuilder}
     */
    SummaryQueryDefinitionBuilder average(String column, String alias);

    /**
     * Defines sum aggregate function on given property.
     *
     * @param column Property to perform sum aggregate function on
     * @param alias Name that should be used in result page to access sum result
     * @return {@link SummaryQueryDefinitionBuilder}
     */
    SummaryQueryDefinitionBuilder sum(String column, String alias);

    /**
     * Triggers build of configured list query to identify records.
     */
    ListQueryDefinition build();

}
