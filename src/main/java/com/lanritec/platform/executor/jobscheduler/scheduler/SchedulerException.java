/*
 * Unchecked exception the job scheduler throws with a message only; it carries no cause, so
 * whatever led to it must be put into the message text.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown by the job scheduler when a job cannot be scheduled or removed (for instance once the
 * scheduler has been shut down) or when a schedule value is out of range. Unchecked: callers
 * declare nothing.
 */
public class SchedulerException extends RuntimeException
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final long serialVersionUID = 1L;

    public SchedulerException(final String aMessage)
    {
        super(aMessage);
    }
}
