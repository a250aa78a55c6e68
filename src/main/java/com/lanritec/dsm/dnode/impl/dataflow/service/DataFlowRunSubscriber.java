/*
 * Subscribes to the stream of a named data flow task. On failure it only logs the error with the
 * task name and does not call the dispatcher. On successful completion it calls
 * taskDispatcher.dispatch().
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataFlowRunSubscriber<T> extends DataSubscriber<T> {

    private static final Logger log = LoggerFactory.getLogger(DataFlowRunSubscriber.class);

    private final String taskName;
    private final TaskDispatcher taskDispatcher;

    public DataFlowRunSubscriber(String taskName, TaskDispatcher taskDispatcher) {
        super();
        this.taskName = taskName;
        this.taskDispatcher = taskDispatcher;
    }

    @Override
    public void onError(PublicAPI tools, Throwable t) {
        // Because the Throwable is the last argument after the placeholders are filled, SLF4J logs
        // it with its stack trace rather than treating it as a value.
        log.error("Error occurred while executing [{}] task", taskName, t);
    }

    @Override
    public void onCompleted(PublicAPI tools) {
        // Dispatch runs only on normal completion. A task that ends through onError triggers no
        // dispatch from this subscriber.
        taskDispatcher.dispatch();
    }
}
