/*
 * Wraps a browse operation in an observable that subscribes again after non-record failures,
 * tracking the last emitted record in a per-subscription context so each retry resumes from there.
 * Record failures are forwarded without stopping the loop, and every successful record resets the
 * retry count, so the policy sees consecutive failures without progress.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience.retry;

import com.lanritec.dsm.dnode.api.dataset.operation.BrowseOperation;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Browses the primary source with retries: when the browse fails, the policy decides; on a retry
 * the browse starts again, after the policy's wait, from the last position read (for sources that
 * can resume; others start over). A failure of one record is passed on without a retry; a record
 * read successfully starts the retry count anew.
 */
public class RetryableBrowse {

    private final RetryPolicy retryPolicy;

    public RetryableBrowse(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public <T> DataObservable<T> browseWithRetries(BrowseOperation<T> operation) {
        return DataObservables.create((DataEmitter<T>) (tools, subscriber) -> {
            // A new context per subscription, so retry count and position are never shared between
            // subscribers.
            RetryContext.RecordTrackingRetryContext<T> context = new RetryContext.RecordTrackingRetryContext<>(operation);
            BrowseOperation<T> current = operation;
            while (subscriber.isSubscribed()) {
                // The check below reads the context as soon as subscribe returns, so it relies on
                // the browse having ended by then.
                current.browse().subscribe(tools, new DataSubscriber<T>() {
                    @Override
                    public void onNext(PublicAPI tools, T next) {
                        context.recordPosition(next);
                        // Example: two failures, then a record, then a failure give counts 1, 2
                        // and then 1 again.
                        context.resetRetryCount();
                        subscriber.onNext(tools, next);
                    }

                    @Override
                    public void onError(PublicAPI tools, Throwable t) {
                        if (RetryPolicy.isRecordFailure(t)) {
                            subscriber.onError(tools, t);
                        } else {
                            context.setThrowable(t);
                        }
                    }

                    @Override
                    public void onCompleted(PublicAPI tools) {
                        // completion is told below, once no retry is needed
                    }
                });
                if (!context.hasError()) {
                    subscriber.onCompleted(tools);
                    return;
                }
                // Counted before asking the policy, so the first failure is reported as count 1
                // and waits timeToWait(1).
                context.incrementRetryCount();
                Throwable error = context.getError();
                if (retryPolicy.onFailure(context.getRetryCount(), error) != RetryDecision.RETRY) {
                    subscriber.onError(tools, error);
                    return;
                }
                Thread.sleep(retryPolicy.timeToWait(context.getRetryCount()));
                // Resumes from the original operation, not the previously resumed one; when the
                // subscriber unsubscribes, the loop ends with neither completion nor error.
                current = context.resumeFromLastKnownPosition(operation);
            }
        });
    }
}
