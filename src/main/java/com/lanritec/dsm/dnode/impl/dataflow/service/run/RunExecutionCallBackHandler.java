/*
 * Runs registered callbacks once the last thread of a run finishes, using the tracker's
 * remaining-thread count to detect it. Registration and the completion step share the instance
 * lock, so a callback registered before completion is queued and one registered after it runs at
 * once; none falls in between. close only marks the handler, so later registrations fail the state
 * check.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.base.Preconditions;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowRunTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains thread completion callbacks
 */
public class RunExecutionCallBackHandler implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(RunExecutionCallBackHandler.class);
    private final List<Runnable> allThreadsCompletedCallbacks;
    private final AtomicBoolean closed;
    private final AtomicBoolean completed;
    private final String runId;
    private final DataFlowRunTracker dataFlowRunTracker;

    RunExecutionCallBackHandler(String runId, DataFlowRunTracker dataFlowRunTracker) {
        this.runId = runId;
        this.dataFlowRunTracker = dataFlowRunTracker;
        allThreadsCompletedCallbacks = new ArrayList<>();
        completed = new AtomicBoolean(false);
        closed = new AtomicBoolean(false);
    }

    void onThreadCompletion() {
        // The tracker returns how many threads remain for the run after this one is removed; only
        // a call that sees 0 fires the callbacks.
        final int threads = dataFlowRunTracker.unregisterThreadForRun(runId);
        log.info("Finished thread for run [{}], {} threads are still active", runId, threads);

        if(threads == 0) {
            synchronized (this) {
                completed.set(true);

                allThreadsCompletedCallbacks.forEach(this::runWithExceptionHandling);
            }
        }
    }

    /**
     * Each callback's exception is logged and swallowed so the remaining callbacks still run.
     */
    private void runWithExceptionHandling(final Runnable callBack) {
        try {
            callBack.run();
        } catch (Exception e) {
            log.error("Exception occurred while running completion runnable for run [{}]", runId, e);
        }
    }

    public synchronized void registerOnCompletedCallback(final Runnable runnable) {
        Preconditions.checkState(!closed.get(), "Cannot add callback on a closed handler");
        if(completed.get()) {
            log.info("All threads already completed for run [{}], running callback directly.", runId);
            runWithExceptionHandling(runnable);
        }
        else {
            allThreadsCompletedCallbacks.add(runnable);
        }
    }

    @Override
    public void close() {
        // A second close fails the state check with an IllegalStateException.
        Preconditions.checkState(!closed.get(), "Handler already closed");
        closed.set(true);
    }
}
