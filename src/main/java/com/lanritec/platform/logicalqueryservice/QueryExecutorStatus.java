package com.lanritec.platform.logicalqueryservice;

/**
 * Result of DatastoreQueryExecutor.getStatus for a given QueryServiceInfo.
 */
public enum QueryExecutorStatus {
    /**
     * Datastore executor is available and can handle queries.
     */
    AVAILABLE,
    /**
     * Datastore executor is unavailable.
     */
    UNAVAILABLE
}
