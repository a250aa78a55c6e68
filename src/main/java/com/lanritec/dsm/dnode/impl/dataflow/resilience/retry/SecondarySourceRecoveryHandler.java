/*
 * Supplies the same key-read observable on every call, so each retry attempt subscribes to it
 * again and the keys are read anew.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience.retry;

import com.lanritec.dsm.dnode.api.stream.DataObservable;

/**
 * A secondary source read by keys is recovered by reading the same keys again: its observable
 * reads them each time it is subscribed to.
 *
 * @param <T> the records
 */
public class SecondarySourceRecoveryHandler<T> implements StageRecoveryHandler<T> {

    private final DataObservable<T> readByKeys;

    public SecondarySourceRecoveryHandler(DataObservable<T> readByKeys) {
        this.readByKeys = readByKeys;
    }

    @Override
    public DataObservable<T> produceRecords() {
        return readByKeys;
    }
}
