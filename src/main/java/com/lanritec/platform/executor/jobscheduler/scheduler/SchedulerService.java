package com.lanritec.platform.executor.jobscheduler.scheduler;

import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventListener;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventType;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;

/**
 * Schedules jobs for execution on this node or across the cluster, and manages their cancellation and shutdown.
 */
public interface SchedulerService
{

    /**
     * Schedule the job at start up
     */
    JobRunTime scheduleAtStartup(Job job);

    /**
     * Schedules job for execution on non-cluster aware node. Serves as plain old schedule, there is no cluster logic
     * involved.
     * 
     * @param recurrencePattern
     *            recurrence pattern used in calculation of delay period.
     */
    JobRunTime schedule(Job job, RecurrencePattern recurrencePattern);

    /**
     * Re-schedules existing job.
     */
    void reSchedule(String jobId, RecurrencePattern recurrencePattern);

    /**
     * Run this job once and then discard it.
     */
    void scheduleOneTimeRun(Job job);

    /**
     * Schedules job for execution on this node and other nodes in the cluster. Applies cluster logic. A job scheduled
     * with this method can be invoked by other nodes in cluster in case this node goes down.
     * 
     * @param recurrencePattern
     *            recurrence pattern used in calculation of delay period.
     */
    JobRunTime scheduleAtClusterLevel(Job job, RecurrencePattern recurrencePattern);

    /**
     * Cancels job with matching id.
     */
    void cancelJob(String jobId);

    /**
     * Signals job scheduler to start shutting down process. Disables future new task requests from being submitted.
     */
    void shutDown();

    /**
     * Waits for all running jobs to finish their run before returning.
     */
    void awaitTerminationAfterShutdown();

    /**
     * @return true - if job scheduler has been shut down, false - otherwise.
     */
    boolean isShutdown();

    /**
     * Registers listener for the specified notification type. The listener will be notified for all events by publisher.
     * Implementations should guarantee that a notification is only delivered to a client when both registration and
     * publication finished.
     */
    void registerListener(JobSchedulerEventType notificationId, JobSchedulerEventListener handler);
}
