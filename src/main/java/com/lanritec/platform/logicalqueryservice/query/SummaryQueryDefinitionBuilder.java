package com.lanritec.platform.logicalqueryservice.query;

import com.lanritec.platform.datastore.query.SummaryQueryDefinition;

/**
 * Builder of a summary (aggregate) query, returned by the aggregate steps of ListQueryDefinitionBuilder.
 */
public interface SummaryQueryDefinitionBuilder
{
    /**
     * Builds summary query definition.
     *
     * @return {@link SummaryQueryDefinition}
     */
    SummaryQueryDefinition build();
}
