package com.lanritec.platform.logicalqueryservice.query;

/**
 * Builder of a summary (aggregate) query, returned by the aggregate steps of ListQueryDefinitionBuilder; no caller goes on from it yet.
 */
public interface SummaryQueryDefinitionBuilder
{
}
