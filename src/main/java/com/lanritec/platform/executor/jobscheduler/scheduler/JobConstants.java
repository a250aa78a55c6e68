/*
 * Holds the job scheduler lifecycle logger name and one shared LogHelper built from it, so callers
 * log under the same name. The private constructor prevents instantiation.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public final class JobConstants
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private JobConstants()
    {
    }

    public static final String JOB_SCHEDULER_LIFECYCLE = "JobSchedulerLifecycle";

    public static final LogHelper JOBSCHEDULER_LIFECYCLE_LOGGER = new LogHelper(JOB_SCHEDULER_LIFECYCLE);

}
