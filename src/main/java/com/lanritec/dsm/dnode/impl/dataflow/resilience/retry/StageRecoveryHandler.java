/*
 * The in-memory retry calls produceRecords once per attempt and subscribes to the result.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience.retry;

import com.lanritec.dsm.dnode.api.stream.DataObservable;

/**
 * Produces a stage's records again after a failure: each call gives the records to read anew.
 *
 * @param <T> the records
 */
public interface StageRecoveryHandler<T> {

    DataObservable<T> produceRecords();
}
