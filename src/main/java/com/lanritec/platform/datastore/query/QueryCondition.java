package com.lanritec.platform.datastore.query;

/**
 * Represents a Query Condition which could be nested
 */
public interface QueryCondition extends QueryElement {

    /**
     * Combines this condition with another so both must hold.
     */
    QueryCondition and(QueryCondition otherCondition);

    QueryCondition or(QueryCondition otherCondition);

    QueryCondition not();
}
