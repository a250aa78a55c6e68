/*
 * Guava callback attached to an asynchronous Cassandra query. Both outcomes release the
 * ParallelRequestsSemaphore permit taken for the request, so a failed query never leaves its
 * permit held.
 */
package com.lanritec.dsm.dnode.api.dds.service;

import com.datastax.driver.core.ResultSet;
import com.google.common.util.concurrent.FutureCallback;

/**
 * Gives back the permit of an asynchronous request once it has finished, however it finished.
 */
final class CassandraSessionCacheSessionProxyClosure implements FutureCallback<ResultSet> {

    private final CassandraSessionCache.SessionProxy sessionProxy;
    private final ParallelRequestsSemaphore.Permit permit;

    CassandraSessionCacheSessionProxyClosure(CassandraSessionCache.SessionProxy sessionProxy, ParallelRequestsSemaphore.Permit permit) {
        this.sessionProxy = sessionProxy;
        this.permit = permit;
    }

    @Override
    public void onSuccess(ResultSet result) {
        // The result set is not read; only the permit matters here.
        permit.release();
    }

    @Override
    public void onFailure(Throwable t) {
        // Releasing on failure as well keeps failed requests from permanently using up the limit
        // of parallel requests.
        permit.release();
    }
}
