package com.lanritec.platform.executor.jobscheduler.scheduler;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Abstraction for job.
 */
public interface Job
{
    /**
     * Registers the module version at interface initialization; jobs use getId as their identity.
     */
    static String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Uniquely identifies a job instance.
     */
    String getId();

    /**
     * Implements the job logic.
     */
    void execute();
}
