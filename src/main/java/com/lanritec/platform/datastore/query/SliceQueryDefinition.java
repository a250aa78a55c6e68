package com.lanritec.platform.datastore.query;

/**
 * Represents a slice query
 */
public interface SliceQueryDefinition extends QueryDefinition {
}
