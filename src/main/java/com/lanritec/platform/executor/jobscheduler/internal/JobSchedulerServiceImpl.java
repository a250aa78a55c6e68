package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.JobSchedulerService;
import com.lanritec.platform.executor.jobscheduler.runtime.JobRuntimeDetailsProvider;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;

/**
 *<p> This class is the implementation of JobSchedularService.</p>
 */
 public class JobSchedulerServiceImpl implements JobSchedulerService{

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Both collaborators are set once by injection and returned without change.
     */
    private SchedulerService schedulerService;
    private JobRuntimeDetailsProvider jobRuntimeDetailsProvider;

    /**
     * <p> 
     * Creates a new {@code JobSchedulerServiceImpl} with the given schedulerService and jobRuntimeDetailsProvider.</p>
     * 
     * @param iSchedulerService
     *      instance of SchedulerService.
     * @param iJobRuntimeDetailsProvider
     *             instance of JobRuntimeDetailsProvider.
     */
    @Inject
    public JobSchedulerServiceImpl(SchedulerService iSchedulerService, JobRuntimeDetailsProvider iJobRuntimeDetailsProvider) {

        schedulerService = iSchedulerService;
        jobRuntimeDetailsProvider = iJobRuntimeDetailsProvider;
    }

    @Override
    public SchedulerService getSchedulerService() {
        return schedulerService;
    }

    @Override
    public JobRuntimeDetailsProvider getJobRuntimeDetailsProvider() {
        return jobRuntimeDetailsProvider;
    }
}
