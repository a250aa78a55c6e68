package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEvent;
import com.lanritec.platform.executor.jobscheduler.eventservice.JobSchedulerEventType;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobStatus;
import com.lanritec.platform.executor.jobscheduler.scheduler.SchedulerService;

import java.util.Calendar;

/**
 * This class is a decorator for the JobRunTime interface. It decorates the functionality of a delegate
 * {@link JobRunTime} object with other features, for instance sending notifications.
 */
public abstract class JobRunTimeDecorator extends JobExecutionTemplate {

    /**
     * Flags this class to be registered
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * To avoid {@code InvalidClassException}
     */
    private static final long serialVersionUID = -4112811815426046532L;

    /**
     * Decorated {@link JobRunTime} object
     */
    protected JobExecutionTemplate decorator;

    /**
     * Returns the decorator object.
     *
     * @return the decorator object.
     */
    public JobExecutionTemplate getDecorator() {
        // May be null until a subclass assigns it; every delegating method below would then throw
        // NullPointerException.
        return decorator;
    }

    @Override
    @VisibleForTesting
    void beforeExecute() {
        getDecorator().beforeExecute();
    }

    @Override
    @VisibleForTesting
    boolean shouldExecute() {
        return getDecorator().shouldExecute();
    }

    @Override
    public void execute() {
        getDecorator().execute();
    }

    @Override
    public void handleException(Throwable t) {
        getDecorator().handleException(t);
    }

    @Override
    @VisibleForTesting
    void afterExecute(JobRunTime job) {
        getDecorator().afterExecute(job);
    }


    @Override
    public String getJobId() {
        return getDecorator().getJobId();
    }


    @Override
    public void cancel() {
        getDecorator().cancel();
    }


    @Override
    public boolean isCancelled() {
        return getDecorator().isCancelled();
    }


    @Override
    public boolean isInErroneousState() {
        return getDecorator().isInErroneousState();
    }

    @Override
    public Calendar getLastRunStart() {
        return getDecorator().getLastRunStart();
    }


    @Override
    public Calendar getLastRunEnd() {
        return getDecorator().getLastRunEnd();
    }


    @Override
    public Calendar getCurrentRunStart() {
        return getDecorator().getCurrentRunStart();
    }

    @Override
    public Throwable getLastRunException() {
        return getDecorator().getLastRunException();
    }

    @Override
    public JobStatus getStatus() {
        return getDecorator().getStatus();
    }

    @Override
    public void reset() {
        getDecorator().reset();
    }

    @Override
    public String getBatchRequestorIdForTracing() {
        return getDecorator().getBatchRequestorIdForTracing();
    }

    @Override
    public boolean isTraceNow() {
        return getDecorator().isTraceNow();
    }

    @Override
    public boolean isJobRunning() {
        return getDecorator().isJobRunning();
    }

    @Override
    public Calendar getNextRunStart() {
        return getDecorator().getNextRunStart();
    }

    @Override
    public boolean markJobStatusScheduled() {
        return getDecorator().markJobStatusScheduled();
    }

    /**
     * The attributes of the supplied job runtime are propagated to JobRuntimeInfoBuilder.
     *
     * @param runtimeInfo container holding jobs runtime information
     * @return builder object containing the information needed for job runtime.
     */
    protected JobRuntimeInfoBuilder prepareJobRuntimeInfo(JobRunTime runtimeInfo) {
        return new JobRuntimeInfoBuilder()
                .jobName(runtimeInfo.getJobId())
                .lastRunStart(runtimeInfo.getLastRunStart())
                .lastRunEnd(runtimeInfo.getLastRunEnd())
                .exceptionTrace(runtimeInfo.getLastRunException())
                .status(runtimeInfo.getStatus());
    }

    /**
     * If the supplied job has completed or failed, notifies the {@link SchedulerService} with a job completed event.
     *
     * @param scheduler      instance of the {@link SchedulerService} to notify.
     * @param jobRuntimeInfo job describing the job attributes.
     */
    protected void notifyJobCompleted(SchedulerService scheduler, JobRunTime jobRuntimeInfo ) {


        JobStatus status = jobRuntimeInfo.getStatus();

        // Only COMPLETED and FAILED trigger the event; RUNNING, SCHEDULED, NEW and CANCELLED are
        // ignored.
        if (JobStatus.COMPLETED == status || JobStatus.FAILED == status) {
            ((SchedulerServiceImpl) scheduler).notify(new JobSchedulerEvent(JobSchedulerEventType.JOB_COMPLETED, jobRuntimeInfo));
        }
    }

    @Override
    protected MoreObjects.ToStringHelper createStringHelper() {
        return super.createStringHelper().add("decorator", decorator);
    }

}
