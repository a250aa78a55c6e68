/*
 * Provides two small adapters for data flow code. One is a Guava function that turns positioned
 * partitions into Partition models for a given run id. The other is a DataObservable that streams
 * the clipboard pages a browser query returns.
 */
package com.lanritec.dsm.dnode.impl.dataflow.util;

import com.google.common.base.Function;
import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.core.PegaObjectBrowser;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Utility class for useful functions
 */
public final class Functions {

    private Functions(){
    }

    /**
     * Each call returns a new FunctionsClosure bound to the given run id.
     */
    public static Function<DataFlow.PartitionWithPosition, Partition> toPartition(String runId) {
        return new FunctionsClosure(runId);
    }

    public static DataObservable<ClipboardPage> observable(final PegaObjectBrowser browser) {
        return DataObservables.create(new DataEmitter<ClipboardPage>() {
            @Override
            public void emit(PublicAPI tools, DataSubscriber<ClipboardPage> subscriber) {
                // The browser query runs once per emit. Iteration stops as soon as the subscriber
                // unsubscribes, yet onCompleted is sent whether the loop ended early or not.
                for (ClipboardPage next : browser.execute(tools)) {
                    if (subscriber.isSubscribed()) {
                        subscriber.onNext(tools, next);
                    } else {
                        break; // we are done here, no need to query anymore
                    }
                }
                subscriber.onCompleted(tools);
            }
        });
    }
}
