/*
 * Queue event that, when processed, makes the queue based executor it holds notify its flush
 * listeners.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * The flush event of the queue based executor: tells its flush listeners.
 */
final class DataFlowExecutorQueueBasedDataFlowExecutorClosure3 implements DataFlowExecutor.QueueEvent {

    private final DataFlowExecutor.QueueBasedDataFlowExecutor executor;

    DataFlowExecutorQueueBasedDataFlowExecutorClosure3(DataFlowExecutor.QueueBasedDataFlowExecutor executor) {
        this.executor = executor;
    }

    @Override
    public void process(PublicAPI tools) {
        // The work is done by the executor's access$200, with the tools of the processing call
        // rather than any tools present when the event was queued.
        DataFlowExecutor.QueueBasedDataFlowExecutor.access$200(executor, tools);
    }

    @Override
    public String toString() {
        return "flush";
    }
}
