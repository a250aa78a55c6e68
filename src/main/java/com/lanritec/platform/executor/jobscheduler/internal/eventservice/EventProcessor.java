package com.lanritec.platform.executor.jobscheduler.internal.eventservice;

import com.lanritec.platform.executor.PulseEvent;

/**
 * The event processor interface to be registered to JobSchedulerPulseListener
 */
public interface EventProcessor {

    /**
     * process the event concrete implementation
     *
     * @param event
     */
    void process(PulseEvent event);

}
