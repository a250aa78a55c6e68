/*
 * Exposes a pulse task that asks DataFlowThreadContext to check for stale data flow threads,
 * passing the current PublicAPI through. getInterval tells the pulse how often to run it. The
 * execution tracker from TaskParameters goes to the base class with the task name.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.servicepulse;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowThreadContext;
import com.lanritec.dsm.dnode.impl.dataflow.service.PulseTask;
import com.lanritec.dsm.dnode.impl.dataflow.service.TaskParameters;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.time.Duration;

/**
 * Run every 5 minutes and find stale data flow threads
 */
public class StaleDataFlowThreadCheckTask extends PulseTask.BasicPulseTask {

    public static final String NAME = "StaleDataFlowThreadsCheck";
    public static final Duration INTERVAL = Duration.ofMinutes(5L);

    @Inject
    StaleDataFlowThreadCheckTask(TaskParameters parameters) {
        // Only the execution tracker is taken from the parameters; nothing else is kept.
        super(NAME, parameters.getExecutionTracker());
    }

    @Override
    public void execute(PublicAPI tools) {
        // The check itself and what counts as stale live entirely in DataFlowThreadContext.
        DataFlowThreadContext.performStaleThreadCheck(tools);
    }

    @Override
    public Duration getInterval() {
        return INTERVAL;
    }
}
