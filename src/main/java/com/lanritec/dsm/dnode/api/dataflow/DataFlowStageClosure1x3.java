/*
 * Wraps the subscriber of a keyed read so records pass through untouched while errors are
 * rewrapped. A failure that RetryPolicy counts as a record failure is forwarded as it is; any
 * other becomes a DataFlowException naming every key set of the read.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.lanritec.dsm.dnode.api.data.LookupKeys;
import com.lanritec.dsm.dnode.api.dataset.operation.BrowseByKeysOperation;
import com.lanritec.dsm.dnode.api.stream.DataOperator;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.retry.RetryPolicy;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;

/**
 * Names the keys in a failure of a read by keys; a failure of one record already names its
 * record and is passed on as it is.
 */
final class DataFlowStageClosure1x3 extends DataOperator<ClipboardPage, ClipboardPage> {

    private final BrowseByKeysOperation operation;
    private final Collection<LookupKeys> multipleKeys;

    DataFlowStageClosure1x3(BrowseByKeysOperation operation, Collection<LookupKeys> multipleKeys) {
        this.operation = operation;
        this.multipleKeys = multipleKeys;
    }

    @Override
    public DataSubscriber<ClipboardPage> apply(final DataSubscriber<ClipboardPage> subscriber) {
        return new DataSubscriber<ClipboardPage>(subscriber) {
            @Override
            public void onNext(PublicAPI tools, ClipboardPage next) {
                // Records are forwarded unchanged; only the error path differs from the wrapped
                // subscriber.
                subscriber.onNext(tools, next);
            }

            @Override
            public void onError(PublicAPI tools, Throwable t) {
                // The message shows the key sets as the collection's toString prints them, and the
                // original failure stays attached as the cause.
                subscriber.onError(tools, RetryPolicy.isRecordFailure(t) ? t
                        : new DataFlowException(String.format("Reading by keys %s failed", multipleKeys), t));
            }
        };
    }
}
