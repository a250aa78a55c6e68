/*
 * Routes a pulse event by its type to one of three handlers that this abstract class leaves to its
 * concrete subclasses; no event reaches more than one handler.
 */
package com.lanritec.platform.executor.jobscheduler.internal.eventservice;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.PulseEvent;

/**
 * Hands each pulse event of the async executor to the processing of its type: a created or
 * updated job, a cancelled job, or a change of the ruleset context.
 */
public abstract class AsyncExecutorPulseEventProcessor implements EventProcessor, PulseEventProcessor {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public void process(PulseEvent event) {
        switch (event.getEventType()) {
            case CREATE_OR_UPDATE_JOB:
                processCreateOrUpdateEvent(event);
                break;
            case CANCEL_JOB:
                processDeleteEvent(event);
                break;
            case RULESET_CONTEXT_CHANGE:
                processRulesetContextChange(event);
                break;
            default:
                // A type outside the three is rejected rather than ignored, so a new event type
                // fails loudly until it is routed here; a null type makes the switch throw
                // NullPointerException.
                throw new IllegalArgumentException("Unknown pulse event type " + event.getEventType());
        }
    }
}
