/*
 * Turns a recovery handler into an observable that buffers each attempt's records and record
 * failures, and releases them only when the attempt ends without a non-record error. Failed
 * attempts are discarded and the handler is asked for records again after the policy's wait, until
 * the policy stops retrying or the subscriber leaves.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience.retry;

import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a stage's reads or saves with retries kept in memory: the records of an attempt are held
 * back until it has succeeded, so a failed attempt gives nothing and the recovery handler produces
 * the records again after the policy's wait. A failure of one record is passed on without a retry.
 */
public final class RetryingDataObservableDecorator {

    /**
     * Only the static method is used, so no instances are made.
     */
    private RetryingDataObservableDecorator() {
    }

    public static <T> DataObservable<T> performWithRetriesInMemory(RetryPolicy retryPolicy, StageRecoveryHandler<T> recoveryHandler) {
        return DataObservables.create((DataEmitter<T>) (tools, subscriber) -> {
            RetryContext context = new RetryContext();
            while (subscriber.isSubscribed()) {
                // Fresh buffers for each attempt, so records of a failed attempt are never
                // emitted.
                List<T> records = new ArrayList<>();
                List<Throwable> recordFailures = new ArrayList<>();
                // Called before every attempt, the first one included.
                context.prepareForRetry();
                recoveryHandler.produceRecords().subscribe(tools, new DataSubscriber<T>() {
                    @Override
                    public void onNext(PublicAPI tools, T next) {
                        records.add(next);
                    }

                    @Override
                    public void onError(PublicAPI tools, Throwable t) {
                        if (RetryPolicy.isRecordFailure(t)) {
                            recordFailures.add(t);
                        } else {
                            context.setThrowable(t);
                        }
                    }
                });
                if (!context.hasError()) {
                    for (T record : records) {
                        subscriber.onNext(tools, record);
                    }
                    // Record failures go out after all records, so their order relative to the
                    // records is not kept.
                    for (Throwable failure : recordFailures) {
                        subscriber.onError(tools, failure);
                    }
                    subscriber.onCompleted(tools);
                    return;
                }
                // The count is never reset here, so it counts every failed attempt: the third
                // failed attempt reaches the policy as 3.
                context.incrementRetryCount();
                Throwable error = context.getError();
                if (retryPolicy.onFailure(context.getRetryCount(), error) != RetryDecision.RETRY) {
                    subscriber.onError(tools, error);
                    return;
                }
                Thread.sleep(retryPolicy.timeToWait(context.getRetryCount()));
            }
        });
    }
}
