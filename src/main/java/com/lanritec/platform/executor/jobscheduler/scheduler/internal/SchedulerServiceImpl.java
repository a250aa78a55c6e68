/*
 * Turns submitted jobs into runnable job objects, records them in the job store and queues them on
 * the scheduled service, both reached through the resource adapter. Each public scheduling call
 * first wraps the job: recurring jobs in a ScheduledJobDecorator, cluster jobs additionally in a
 * ClusterJobDecorator, and startup jobs in a StartupJobDecorator. All non-adhoc paths then meet in
 * schedule(JobRunTime, RecurrencePattern), which works out the delay and picks either a direct
 * path or a per-job locked path. Cancelling, rescheduling and lookups all find the job in the job
 * store by id. A volatile shutdown flag, once set, makes scheduling and cancelling throw
 * SchedulerException, while notify forwards events to the dispatcher and logs any failures instead
 * of rethrowing them.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import static com.lanritec.platform.executor.jobscheduler.scheduler.JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEvent;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventListener;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventType;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.runtime.JobRuntimeDetailsProvider;
import com.lanritec.platform.executor.jobscheduler.scheduler.Job;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobStatus;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerException;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;
import com.lanritec.platform.executor.jobscheduler.util.CleanUpJobSchedulerStore;
import com.lanritec.platform.executor.jobscheduler.util.CleanupClusterLevelSchedulers;
import com.lanritec.platform.executor.jobscheduler.util.ClusterUtilities;
import com.lanritec.platform.executor.jobscheduler.util.Time;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class SchedulerServiceImpl implements SchedulerService, JobRuntimeDetailsProvider {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final SchedulerResourcesAdapter resourceAdapter; 

    private final Timer timer;

    /**
     * Written by both shutdown methods and read by isShutdown, possibly from other threads.
     * Nothing in this class sets it back to false, so a shut-down service keeps rejecting work.
     */
    private volatile boolean shutdown;
    
    private final ClusterUtilities cluster;

    private EventDispatcher dispatcher;
    
    /**
     * The same instance goes to every ScheduledJobDecorator built here and is also used by
     * scheduledDeffered, so they all draw per-job locks from one source.
     */
    private LockSpportUtil lockSpportUtil = new LockSpportUtil();
    
    @Inject
    public SchedulerServiceImpl(final ClusterUtilities cluster,final Timer timer,
            final SchedulerResourcesAdapter schedulerResource,EventDispatcher eventDispatcher)
    {
        this.resourceAdapter = schedulerResource;
        this.timer = timer;
        this.cluster = cluster;
        this.dispatcher = eventDispatcher;
        // Registered in the constructor, so cleanup of cluster-level schedulers and job store
        // entries is wired up before any job is scheduled.
        cluster.addMembershipListener(new CleanupClusterLevelSchedulers(cluster));
        cluster.addMembershipListener(new CleanUpJobSchedulerStore(resourceAdapter.getJobStore()));
        JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Jobscheduler created ");
    }

    @Override
    public void scheduleOneTimeRun(final Job job)
    {
        JOBSCHEDULER_LIFECYCLE_LOGGER.trace("About to adhoc-job schedule\n%s", job);
        final JobExecutionTemplate simpleJob = createSimpleJob(job);
        scheduleAdhocRun(simpleJob);
        JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Adhoc job scheduled to run\n%s", simpleJob);
    }

    @Override
    public JobRunTime scheduleAtStartup(final Job job)
    {
        JOBSCHEDULER_LIFECYCLE_LOGGER.trace("About to startup-job schedule\n%s", job);
        // Scheduled with a null pattern, so resolveNextRunTime yields the current time and the
        // delay is close to zero. The decorator gets this service so it can emit the startup start
        // and completion events.
        final JobRunTime simpleJob = new StartupJobDecorator(createSimpleJob(job), this);
        schedule(simpleJob, null);
        JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Startup job scheduled to run\n%s", simpleJob);
        return simpleJob;
    }

    @Override
    public JobRunTime schedule(final Job job, final RecurrencePattern recurrencePattern)
    {
        JOBSCHEDULER_LIFECYCLE_LOGGER.trace("About to node-job schedule\n%s\n%s", job, recurrencePattern);
        final JobExecutionTemplate scheduledJob = createScheduledJob(job, recurrencePattern);
        schedule(scheduledJob, recurrencePattern);
        JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Job scheduled at node level\n%s", scheduledJob);
        return scheduledJob;
    }
    
    @Override
    public JobRunTime scheduleAtClusterLevel(final Job job, final RecurrencePattern recurrencePattern)
    {
        JOBSCHEDULER_LIFECYCLE_LOGGER.trace("About to cluster-job schedule\n%s\n%s", job, recurrencePattern);
        final JobExecutionTemplate clusterScheduledJob = createClusterScheduledJob(job, recurrencePattern);
        schedule(clusterScheduledJob, recurrencePattern);
        JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Job scheduled at cluster level\n%s", clusterScheduledJob);
        return clusterScheduledJob;
    }

    private JobExecutionTemplate createClusterScheduledJob(final Job job, final RecurrencePattern recurrencePattern) {
        final JobExecutionTemplate scheduledJob = createScheduledJob(job, recurrencePattern);
        // Wrapping order is ClusterJobDecorator around ScheduledJobDecorator around
        // JobRunTimeImpl.
        return new ClusterJobDecorator(scheduledJob, recurrencePattern, timer, cluster);
    }

	private JobExecutionTemplate createScheduledJob(final Job job, RecurrencePattern recurrencePattern) {
		final JobExecutionTemplate simpleJob = createSimpleJob(job);
		return new ScheduledJobDecorator(simpleJob, recurrencePattern, this,resourceAdapter.getJobStore(),lockSpportUtil);
	}
    private JobRunTimeImpl createSimpleJob(final Job job) {
		return new JobRunTimeImpl(job, timer);
	}

	private void scheduleAdhocRun(final JobRunTime scheduledJob) {
        if (!isShutdown())
        {
            // Adhoc runs skip the job store and the delay calculation and go straight to the
            // scheduled service.
            resourceAdapter.getScheduledService().scheduleAdhocRun(scheduledJob);
            JOBSCHEDULER_LIFECYCLE_LOGGER.info("Scheduling job [%s] for adhoc run.", scheduledJob.getJobId());
        }
        else throw new SchedulerException("Cannot schedule Job with Job ID" + scheduledJob.getJobId()
                + ", as the executor service has been shutdown.");
    }
    
    @VisibleForTesting
	public void schedule(JobRunTime scheduledJob, RecurrencePattern recurrencePattern) {

		if (!isShutdown()) {
			final Time nextRunTime = resolveNextRunTime(recurrencePattern);
			// The delay is the time left until nextRunTime as reported against the timer. For
			// example, a next run 5000 ms from now gives 5000.
			final long delay = nextRunTime.getTimeLeft(timer, TimeUnit.MILLISECONDS);
			// A job takes the direct path when the store holds nothing under its id or the stored
			// copy is NEW. Any other stored status goes through the locked deferred path.
			if(isNewJobOrreScheduledExistingJob(scheduledJob.getJobId())){
				boolean isScheduled =resourceAdapter.getJobStore().storeJob(scheduledJob, recurrencePattern);
				// When storeJob returns false the job is never queued and only a warning is
				// logged.
				if(isScheduled) {
					resourceAdapter.getScheduledService().schedule(scheduledJob, delay, MILLISECONDS);
					JOBSCHEDULER_LIFECYCLE_LOGGER.info("Scheduling job [%s] for next run at %s, with a delay of %d milli seconds.", scheduledJob.getJobId(), nextRunTime.toString(), delay);
				}else {
					JOBSCHEDULER_LIFECYCLE_LOGGER.warn("Ski job [%s] schedule.\n%s", scheduledJob.getJobId(), scheduledJob);
				}
				
			}else{
				// Under the per-job lock, nothing is stored or queued if the job is RUNNING or
				// SCHEDULED. The info line below is logged in either case.
				scheduledDeffered(scheduledJob, recurrencePattern,delay);
				JOBSCHEDULER_LIFECYCLE_LOGGER.info("Scheduling job [%s] for next run at %s, with a delay of %d milli seconds.", scheduledJob.getJobId(), nextRunTime.toString(), delay);
			}
			
		} else
			throw new SchedulerException("Cannot schedule Job with Job ID" + scheduledJob.getJobId()
					+ ", as the executor service has been shutdown.");
	}

    @Override
    public void reSchedule(final String jobID, final RecurrencePattern recurrencePattern)
    {
        JOBSCHEDULER_LIFECYCLE_LOGGER.trace("About to reschedule job  %s\n%s", jobID, recurrencePattern);
        JobRunTime simpleJob = getJobRunTimeByJobId(jobID);
        // Reuses the stored JobRunTime instance with the new pattern, so it runs through the same
        // new-or-existing check as a fresh schedule.
        if (simpleJob != null) schedule(simpleJob, recurrencePattern);
        else {
            JOBSCHEDULER_LIFECYCLE_LOGGER.warn("Not able to retrieve job with %s to schedule. It might be cancelled.", jobID);
        }
    }

    @Override
    public void cancelJob(final String jobId)
    {
        JOBSCHEDULER_LIFECYCLE_LOGGER.trace("About to cancel job %s", jobId);
        JobRunTime simpleJob = getJobRunTimeByJobId(jobId);
        if (simpleJob != null) {
            cancel(simpleJob);
        } else {
            JOBSCHEDULER_LIFECYCLE_LOGGER.error("No job with jobId: '%s' found to be cancelled.", jobId);
        }
    }
    
    @VisibleForTesting
    public void cancel(final JobRunTime scheduledJob) {
        if (!isShutdown())
        {
            // The job is marked cancelled first. It is only removed from the store and the queue
            // when its status is no longer RUNNING or SCHEDULED; otherwise both entries stay and a
            // warning is logged.
            scheduledJob.cancel();
            if(!isJobRunning(scheduledJob)){
            	resourceAdapter.getJobStore().removeJob(scheduledJob);
            	resourceAdapter.getScheduledService().remove(scheduledJob);
            	JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Removing job [%s] from queue.\n%s", scheduledJob.getJobId(), scheduledJob); 
            }else{
                JOBSCHEDULER_LIFECYCLE_LOGGER.warn("Job cancellation has failed. Job is still running.\n%s", scheduledJob);
            }
        }
        else throw new SchedulerException("Cannot remove Job with Job ID" + scheduledJob.getJobId()
                + ", as the executor service has been shutdown.");

    }

    @Override
    public void shutDown() {
        // The flag is set before the adapter shuts down, so requests arriving during shutdown are
        // already rejected. The awaiting variant differs only by passing true.
        shutdown = true;
        resourceAdapter.shutDown(false);
    }

    @Override
    public void awaitTerminationAfterShutdown() {
        shutdown = true;
        resourceAdapter.shutDown(true);
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }
   
	@Override
	public JobRunTime getJobRunTimeByJobId(final String aJobID) {
		return resourceAdapter.getJobStore().retrieveJobByJobId(aJobID);
	}

    public Timer getTimer()
    {
        return timer;
    }
    
    @Override
    public void registerListener(JobSchedulerEventType type, JobSchedulerEventListener handler){
        dispatcher.subscribe(type,handler);
    }
    @Override
    public Map<String,List<String>> getAllScheduledJobWithNodeId()
    {
        return resourceAdapter.getJobStore().getAllScheduledJobWithNodeId();
    }
    
    @Override
    public JobRunTime getJobRunTimeOfANode(String aJobId, String aNodeId) {
    		return resourceAdapter.getJobStore().getscheduledInfoFor(aJobId, aNodeId);
    }
    
    @Override
    public int getCountOfScheduledJobsOnCurrentNode() {
        return resourceAdapter.getJobStore().getCountOfScheduledJobsOnCurrentNode();
    }
    
    public void notify(final JobSchedulerEvent event){
        try{
            // A JobSchedulerNotificationException carries every listener failure. The summary is
            // logged first, then each collected exception is logged with the event type, and the
            // caller continues.
            dispatcher.notify(event);
        }catch(JobSchedulerNotificationException e){
            JOBSCHEDULER_LIFECYCLE_LOGGER.error("Event processing failed ",e);
            for (Exception current : e.getExceptions()) {
            	JOBSCHEDULER_LIFECYCLE_LOGGER.error(event.getType()+ " Event processing failed with following exceptions ",current);
			}
        }
    }

	private boolean isJobRunning(JobRunTime value) {
		// A null job counts as not running. Both RUNNING and SCHEDULED count as active, which
		// blocks cancellation removal and deferred rescheduling.
		return value != null && (JobStatus.RUNNING == value.getStatus() || JobStatus.SCHEDULED == value.getStatus());
	}
	
	// Stores and schedules an existing job under a per-job lock, unless it is currently running or scheduled
	private void scheduledDeffered(JobRunTime scheduledJob, RecurrencePattern recurrencePattern, final long delay){
		// The lock is keyed by job id and closed in the finally block, even when storeJob or
		// schedule throws.
		LockSpportUtil.LockObject lock =lockSpportUtil.LockFor(scheduledJob.getJobId());
		try{
			synchronized(lock){
				if(!isJobRunning(scheduledJob)){
					 if(resourceAdapter.getJobStore().storeJob(scheduledJob, recurrencePattern)){
						 resourceAdapter.getScheduledService().schedule(scheduledJob,delay, MILLISECONDS);	
					 }
				}
			}
		}finally{
			lock.close();
		}
	}
    private boolean isNewJobOrreScheduledExistingJob(String jobId){
    	JobRunTime  simpleJob=getJobRunTimeByJobId(jobId);
    	return simpleJob== null || JobStatus.NEW==simpleJob.getStatus();
    }
    private Time resolveNextRunTime(RecurrencePattern recurrencePattern){
    	// A null pattern means run now, as seen by this service's timer.
    	return null == recurrencePattern ? Time.getCurrentTime(getTimer()) : Time.valueOf(recurrencePattern.getNextRunTime());
    }
}
