package com.lanritec.platform.executor.jobscheduler.scheduler;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown when the scheduler has been shut down; its no-argument constructor always supplies the
 * same message.
 */
public class SchedulerShutdownException extends SchedulerException
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public SchedulerShutdownException()
    {
        super("The Scheduler has been shutdown.");
    }
}
