/*
 * Queue event carrying one error and the subscriber it belongs to, so that the error reaches that
 * subscriber in queue order when the executor processes its events.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * The error event of the queue based executor: hands the error to the subscriber it is for.
 */
final class DataFlowExecutorQueueBasedDataFlowExecutorClosure4 implements DataFlowExecutor.QueueEvent {

    private final Throwable error;
    private final DataSubscriber<?> subscriber;

    DataFlowExecutorQueueBasedDataFlowExecutorClosure4(DataFlowExecutor.QueueBasedDataFlowExecutor executor, Throwable error,
            DataSubscriber<?> subscriber) {
        this.error = error;
        this.subscriber = subscriber;
    }

    @Override
    public void process(PublicAPI tools) {
        // Delivered with the tools given at processing time; the executor passed to the
        // constructor is not kept.
        subscriber.onError(tools, error);
    }

    @Override
    public String toString() {
        return "error " + error;
    }
}
