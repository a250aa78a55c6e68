/*
 * Declares the single point from which job scheduler code obtains its collaborators. These range
 * from the scheduler service and recurrence pattern factory to statistics, mode configuration and
 * alerting.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.belvarex.monitor.external.pal.LUStatisticFactory;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.platform.executor.internal.config.ModeConfig;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerAlertService;
import com.lanritec.platform.executor.jobscheduler.operations.JobTraceOpertations;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePatternFactory;
import com.lanritec.platform.executor.jobscheduler.runtime.JobRuntimeDetailsProvider;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;

/**
 * Dependencies referenced by job scheduler.
 */
public interface JobSchedulerDependencies {

    SchedulerService getJobScheduler();

    RecurrencePatternFactory getRecurrencePatternFactory();

    JobTraceOpertations getJobOperationsUtils();

    JobSchedulerOverrideInstanceService getJobSchedulerOverrideInstanceService();

    JobSchedulerAlertLogger getAlertLogger();

    JobRuntimeDetailsProvider getRuntimeDetailsprovider();

    /**
     * The lower-case letter after "get" is part of the method name, so implementations and callers
     * must use it exactly.
     */
    RegisteredJobs getregisteredJobs();

    LUStatisticFactory getLUStatisticFactory();

    PALStatisticFinder getPALStatFinder();

    ModeConfig getModeConfig();

    JobSchedulerAlertService getAlertService();

}
