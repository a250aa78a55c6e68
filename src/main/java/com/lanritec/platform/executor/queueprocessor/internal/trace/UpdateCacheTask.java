/*
 * A remote task that, when called on a node, stores the tracer key in TraceRequestRegistrar's
 * local cache and reports TRUE.
 */
package com.lanritec.platform.executor.queueprocessor.internal.trace;

import com.lanritec.platform.remoteexecution.Task;

/**
 * Run on every node: puts a trace request's key into the node's local cache of trace requests, so
 * that the node whose queue processor takes the traced item answers the request.
 */
class UpdateCacheTask implements Task<String, Boolean> {

    private static final long serialVersionUID = 1L;

    private final String tracerKey;

    UpdateCacheTask(String tracerKey) {
        this.tracerKey = tracerKey;
    }

    @Override
    public Boolean call() {
        // Key and value are the same string, so running the task twice on a node leaves the same
        // single entry.
        TraceRequestRegistrar.getLocalCache().put(tracerKey, tracerKey);
        return Boolean.TRUE;
    }

    @Override
    public String getClassName() {
        return UpdateCacheTask.class.getName();
    }

    @Override
    public String getJobData() {
        // The tracer key is the only job data the task carries.
        return tracerKey;
    }
}
