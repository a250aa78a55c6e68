/*
 * Wraps a job so that every execution announces itself through the scheduler service. Before
 * execution it sends a STARTUP_JOB_STARTED event, and afterwards it sends STARTUP_JOB_COMPLETED
 * through notifyJobCompleted; both are delivered by casting the scheduler to SchedulerServiceImpl.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEvent;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventType;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;

public class StartupJobDecorator extends JobRunTimeDecorator {
	
	private static final long serialVersionUID = 1434687731216846712L;
    private static final String VERSION = ModuleVersion.register("$Id:$");
    
    /**
     * Not serialized with the decorator; only the constructor assigns it.
     */
    private transient SchedulerService scheduler;

     
    public StartupJobDecorator(JobExecutionTemplate decorator, SchedulerService scheduler) {
    	this.decorator = decorator;
    	this.scheduler = scheduler;
	}

	@Override
	void beforeExecute() {
		super.beforeExecute();
        if (JOBSCHEDULER_LIFECYCLE_LOGGER.isDebugEnabled()) 
        	JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Startup Job with id ["+getJobId()+"]  execution initiated.");
		((SchedulerServiceImpl) scheduler).notify(new JobSchedulerEvent(JobSchedulerEventType.STARTUP_JOB_STARTED,  prepareJobRuntimeInfo(this).build()));		
	}
	
	@Override
	void afterExecute(JobRunTime aJob) {
		super.afterExecute(aJob);
        if (JOBSCHEDULER_LIFECYCLE_LOGGER.isDebugEnabled()) 
        	JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Startup Job with id ["+getJobId()+"]  execution completed.");
		notifyJobCompleted(scheduler, prepareJobRuntimeInfo(this).build());
	}
	
	@Override
	protected void notifyJobCompleted(SchedulerService scheduler, JobRunTime jobRuntimeInfo) {
		((SchedulerServiceImpl) scheduler).notify(new JobSchedulerEvent(JobSchedulerEventType.STARTUP_JOB_COMPLETED,  jobRuntimeInfo));
		super.notifyJobCompleted(scheduler, jobRuntimeInfo);
	}

}
