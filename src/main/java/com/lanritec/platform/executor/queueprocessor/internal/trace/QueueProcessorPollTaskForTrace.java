/*
 * Serves as the polled task for one trace request: poll asks the registrar for the trace info
 * under tracerKey, and cancel stops that polling. poll stores its calling thread before it checks
 * the cancelled flag, and cancel sets the flag before it reads the stored thread, so either the
 * poll sees the flag or cancel sees the thread and interrupts it. cancelFinished releases a cancel
 * that is waiting on the latch.
 */
package com.lanritec.platform.executor.queueprocessor.internal.trace;

import com.lanritec.belvarex.pub.PollForUpdate;
import com.lanritec.platform.executor.queueprocessor.IQueueProcessorTraceInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Polls the trace map for the answer to one trace request (the node and requestor that took the
 * queue item). Cancelling it interrupts the thread that polls, which ends the poll loop, and waits
 * until the request is deregistered.
 */
class QueueProcessorPollTaskForTrace implements PollForUpdate.CancelableTask<IQueueProcessorTraceInfo> {

    private final String tracerKey;
    private final TraceRequestRegistrar registrar;
    /**
     * Counted down by cancelFinished; cancel waits on it for at most the given time and returns
     * without error when that runs out.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    private volatile boolean cancelled;
    private volatile Thread pollingThread;

    QueueProcessorPollTaskForTrace(String tracerKey, TraceRequestRegistrar registrar) {
        this.tracerKey = tracerKey;
        this.registrar = registrar;
    }

    @Override
    public IQueueProcessorTraceInfo poll() {
        pollingThread = Thread.currentThread();
        if (cancelled) {
            return null;
        }
        return registrar.pollDMapForUpdate(tracerKey);
    }

    @Override
    public void cancel(long expired, TimeUnit unit) throws InterruptedException {
        cancelled = true;
        Thread thread = pollingThread;
        if (thread != null) {
            thread.interrupt();
        }
        finished.await(expired, unit);
    }

    @Override
    public void cancelFinished() {
        finished.countDown();
    }
}
