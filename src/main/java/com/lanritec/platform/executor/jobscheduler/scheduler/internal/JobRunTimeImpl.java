package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.platform.executor.jobscheduler.scheduler.Job;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobStatus;
import com.lanritec.platform.executor.jobscheduler.util.Time;

import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A container class for holding Job run time information at the lowest level.
 */
public class JobRunTimeImpl extends JobExecutionTemplate {
    /**
     * To avoid {@code InvalidClassException}
     */
    private static final long serialVersionUID = 795200015161618328L;

    /**
     * Flags this class to be registered
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final transient LogHelper oLog;
    /**
     * Actual job, which needs to be executed.
     */
    private final Job job;
    private Timer timer;
    /**
     * Volatile so a cancel from another thread is seen by the running thread without locking.
     */
    private volatile boolean cancelled = false;
    /**
     * Denotes if the running of the job drove the system in to a severe state
     */
    private boolean inErroneousState;
    /**
     * Stores the latest exception thrown from the job
     */
    private Throwable lastRunException;
    private Time lastRunStart;
    private Time lastRunEnd;
    /**
     * Will be NULL unless a run of the job is in progress
     */
    private Time currentRunStart;

    /**
     * Store the status of the Job.
     */
    private final transient AtomicReference<JobStatus> status = new AtomicReference<>(JobStatus.NEW);


    public JobRunTimeImpl(Job job, Timer timer) {
        this(job, timer, JOBSCHEDULER_LIFECYCLE_LOGGER);
    }

    @VisibleForTesting
    JobRunTimeImpl(Job job, Timer timer, LogHelper oLog) {
        this.job = job;
        this.timer = timer;
        this.oLog = oLog;
    }

    /**
     * Perform work before executing the job.
     */
    @Override
    public void beforeExecute() {
        inErroneousState = false;
        lastRunException = null;
        currentRunStart = Time.getCurrentTime(getTimer());
    }

    /**
     * This method defines condition if job should be executed or not.
     *
     * @return if the job {@code execute()} method needs to be invoke.
     */
    @Override
    public boolean shouldExecute() {
        return !isCancelled();
    }

    /**
     * Executes the actual job.
     */
    @Override
    public void execute() {
        // Forced, so the job is marked RUNNING even from an unexpected state such as CANCELLED or
        // RUNNING; the mismatch is only logged.
        validateAndSetStatus(JobStatus.RUNNING, EnumSet.of(JobStatus.NEW, JobStatus.SCHEDULED, JobStatus.COMPLETED, JobStatus.FAILED), true);
        job.execute();
    }

    /**
     * Handles the exception. It should flag the error if job is running in erroneous state.
     *
     * @param ex exception thrown during job execution
     */
    @Override
    public void handleException(Throwable ex) {
        if (!canRecoverFromException(ex)) {
            setErroneousState(ex);
        }
    }

    /**
     * Perform cleanup work after executing the job.
     *
     * @param job
     */
    @Override
    public void afterExecute(JobRunTime job) {
        // If beforeExecute was never called, last run start becomes null.
        lastRunStart = currentRunStart;
        lastRunEnd = Time.getCurrentTime(getTimer());
        currentRunStart = null;
        markJobCompleted();
    }

    private void markJobCompleted() {
        // Not forced, so from NEW or an already finished state the status stays unchanged and an
        // error is logged. A cancelled job that ran moves to COMPLETED or FAILED.
        validateAndSetStatus(isInErroneousState() ? JobStatus.FAILED : JobStatus.COMPLETED, EnumSet.of(JobStatus.RUNNING, JobStatus.SCHEDULED, JobStatus.CANCELLED), false);
    }

    @Override
    public void reset() {
        // Clears cancel, status and error together but keeps last run start and end times.
        cancelled = false;
        status.set(JobStatus.NEW);
        inErroneousState = false;
        lastRunException = null;
    }

    @Override
    public String getJobId() {
        return job.getId();
    }

    @Override
    public void cancel() {
        cancelled = true;
        if (JOBSCHEDULER_LIFECYCLE_LOGGER.isDebugEnabled()) {
            JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Canceling job [" + getJobId() + "].");
        }
        if (this.getCurrentRunStart() != null) {
            if (JOBSCHEDULER_LIFECYCLE_LOGGER.isDebugEnabled()) {
                JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Current run of job [" + getJobId()
                        + "] has already started. The job will get cancelled from next run");
            }
        }
        // Set without the allowed-state check, so cancel moves any status, including RUNNING, to
        // CANCELLED.
        status.set(JobStatus.CANCELLED);
    }

    private void setErroneousState(Throwable exception) {
        inErroneousState = true;
        this.lastRunException = exception;
    }

    /**
     * Decides whether the job can recover from the exception without being flagged as erroneous.
     *
     * @param ex The Throwable that occurred
     * @return true for manual termination, interruption and out of memory errors, else false.
     */
    private boolean canRecoverFromException(Throwable ex) {
        boolean canRecover = false;

        // heuristic check for manual termination, interruption and out of memory errors
        if (ex.getCause() != null && StackTrace.getStackTrace(ex.getCause()).contains("Terminated manually")
                || ex instanceof PRInterruptedException
                || ex instanceof OutOfMemoryError) {
            canRecover = true;
        }
        return canRecover;
    }



    /**
     * Accessor for the job's erroneous state at the time the job ran.
     *
     * @return Returns true if the job ran into an erroneous state. Else, it returns false.
     */
    @Override
    public boolean isInErroneousState() {
        return inErroneousState;
    }

    /**
     * Returns the configured timer
     */
    protected Timer getTimer() {
        return timer;
    }

    @Override
    public Calendar getLastRunStart() {
        return lastRunStart != null ? lastRunStart.toCalendar() : null;
    }

    @Override
    public Calendar getLastRunEnd() {
        return lastRunEnd != null ? lastRunEnd.toCalendar() : null;

    }

    @Override
    public Calendar getCurrentRunStart() {
        return currentRunStart != null ? currentRunStart.toCalendar() : null;
    }


    @Override
    public Throwable getLastRunException() {
        return lastRunException;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }


    @Override
    public JobStatus getStatus() {
        return status.get();
    }

    @Override
    public String getBatchRequestorIdForTracing() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isTraceNow() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isJobRunning() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Calendar getNextRunStart() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean markJobStatusScheduled() {
        // Refuses SCHEDULED from RUNNING, SCHEDULED or CANCELLED, so a cancelled job must be reset
        // before it can be scheduled again.
        return validateAndSetStatus(JobStatus.SCHEDULED, EnumSet.of(JobStatus.NEW, JobStatus.COMPLETED, JobStatus.FAILED), false);
    }

    @Override
    public String toString() {
        return createStringHelper().toString();
    }

    @Override
    protected MoreObjects.ToStringHelper createStringHelper() {
        return super.createStringHelper()
                .add("job", job)
                .add("cancelled", cancelled)
                .add("inErroneousState", inErroneousState)
                .add("lastRunException", lastRunException)
                .add("lastRunStart", lastRunStart)
                .add("lastRunEnd", lastRunEnd)
                .add("currentRunStart", currentRunStart)
                .add("status", status);
    }

    private boolean validateAndSetStatus(JobStatus newStatus, Collection<JobStatus> allowedStatus, boolean forceSet) {
        AtomicReference<JobStatus> oldStatus = new AtomicReference<>();
        // accumulateAndGet may retry the function under contention; oldStatus keeps the value from
        // the last attempt, which is the one applied.
        status.accumulateAndGet(newStatus, (o, n) -> {
            oldStatus.set(o);
            if (allowedStatus.contains(o)) {
                return n;
            } else {
                oLog.error("Job[%s] has unexpected state %s <> %s. %s transition from %s to %s.", getJobId(), allowedStatus, o, forceSet ? "Force" : "Skip", o, n);
                return forceSet ? n : o;
            }
        });
        // Reports whether the transition was allowed, so a forced transition from a disallowed
        // state still returns false.
        return allowedStatus.contains(oldStatus.get());
    }
}
