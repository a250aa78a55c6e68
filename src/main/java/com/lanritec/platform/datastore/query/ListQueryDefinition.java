package com.lanritec.platform.datastore.query;

/**
 * Represents a list query.
 */
public interface ListQueryDefinition extends QueryDefinition {
}
