/*
 * Serves as the task that a PollForUpdate loop calls once per attempt to fetch the tracer session
 * for one key.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.pub.PollForUpdate;

/**
 * One poll for the tracer session of the key: the session once a client has established it in the
 * rack, else null so that polling goes on.
 */
final class TracerUtilsForQueueProcessorClosure implements PollForUpdate.Task<TracerSession> {

    private final TracerUtilsForQueueProcessor utils;
    private final String tracerKey;

    TracerUtilsForQueueProcessorClosure(TracerUtilsForQueueProcessor utils, String tracerKey) {
        this.utils = utils;
        this.tracerKey = tracerKey;
    }

    @Override
    public TracerSession poll() {
        // Reads the session rack field of the utils directly, with no waiting of its own; each
        // call is a single lookup.
        return utils.sessionRack.getSession(tracerKey);
    }
}
