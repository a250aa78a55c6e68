package com.lanritec.platform.logicalqueryservice;

/**
 * {@link QueryExecutor} which runs queries in a single datastore.
 */
public interface DatastoreQueryExecutor extends QueryExecutor {

    /**
     * Reports whether this executor is available.
     * @param queryServiceInfo query service info
     * @return status
     */
    QueryExecutorStatus getStatus(QueryServiceInfo queryServiceInfo);

    /**
     * Priority of this executor relative to other {@link DatastoreQueryExecutor}s.
     *
     * @return integer priority
     */
    int getPriority();
}
