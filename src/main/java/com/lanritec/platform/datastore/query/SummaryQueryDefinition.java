package com.lanritec.platform.datastore.query;

/**
 * Represents a summary query.
 */
public interface SummaryQueryDefinition extends QueryDefinition {
}
