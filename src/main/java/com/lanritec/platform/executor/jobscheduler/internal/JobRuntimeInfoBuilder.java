/*
 * Collects a job's run-time fields through chained setters, and build() turns them into a
 * JobRunTime record. existingJobruntimeInfoBuilder copies an existing record into a fresh builder,
 * so a caller can change a few fields and build a replacement. The record clones every Calendar
 * when it is built and again whenever a getter returns one, so no caller shares its times. After
 * construction, only cancel() changes the record, and only its status and cancelled flag.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobStatus;

import java.io.Serializable;
import java.util.Calendar;

public class JobRuntimeInfoBuilder implements Serializable {
    private  static final String VERSION =ModuleVersion.register("$Id:$");
    private final static long serialVersionUID = 1L;

    private String jobName;
    /**
     * startTime and endTime receive the values given to lastRunStart and lastRunEnd, and become
     * the built record's getLastRunStart and getLastRunEnd.
     */
    private Calendar startTime;
    private Calendar endTime;
    private Calendar nextRunStart;
    private Throwable exceptionTrace;
    private JobStatus status;
    private String batchrequestorIdForTracing;
    private boolean isTraceNow;
    private boolean isJobRunning;
    private Calendar currentRunStart;
    private boolean cancelled;
    private boolean inErroneousState;

    /**
     * Does not read this builder's own fields: it starts a new builder and copies all twelve
     * properties of info into it. A null info throws IllegalArgumentException instead of returning
     * an empty builder. When info is a cancelled JobRuntimeImpl, its getNextRunStart returns null,
     * so the copy's nextRunStart is null as well.
     */
    public JobRuntimeInfoBuilder existingJobruntimeInfoBuilder(JobRunTime info) {
        if(info != null)
        {
            return new JobRuntimeInfoBuilder()
                    .jobName(info.getJobId())
                    .lastRunStart(info.getLastRunStart())
                    .lastRunEnd(info.getLastRunEnd())
                    .nextRunStart(info.getNextRunStart())
                    .status(info.getStatus())
                    .exceptionTrace(info.getLastRunException()).
                            batchRequestorIdForTracing(info.getBatchRequestorIdForTracing()).
                            isTraceNow(info.isTraceNow()).
                            isJobRunning(info.isJobRunning()).
                            currentRunStart(info.getCurrentRunStart()).
                            iscancelled(info.isCancelled()).
                            inErroneousState(info.isInErroneousState());
        }
        else
        {
            throw new IllegalArgumentException("Existing JobRunTimeInfo must not be null!");
        }
    }

    /**
     * Each setter overwrites one field and returns this so calls can chain. References are stored
     * as given; Calendars are cloned only later, in the record's constructor.
     */
    public JobRuntimeInfoBuilder jobName(String jobName)
    {
        this.jobName = jobName;
        return this;
    }

    public JobRuntimeInfoBuilder lastRunStart(Calendar lastRunStart)
    {
        this.startTime = lastRunStart;
        return this;
    }

    public JobRuntimeInfoBuilder lastRunEnd(Calendar lastRunEnd)
    {
        this.endTime = lastRunEnd;
        return this;
    }

    public JobRuntimeInfoBuilder nextRunStart(Calendar nextRunStart)
    {
        this.nextRunStart = nextRunStart;
        return this;
    }

    public JobRuntimeInfoBuilder status(JobStatus status)
    {
        this.status = status;
        return this;
    }

    public JobRuntimeInfoBuilder exceptionTrace(Throwable exceptionTrace)
    {
        this.exceptionTrace = exceptionTrace;
        return this;
    }
    public JobRuntimeInfoBuilder batchRequestorIdForTracing(String batchrequestorIdForTracing)
    {
        this.batchrequestorIdForTracing = batchrequestorIdForTracing;
        return this;
    }

    public JobRuntimeInfoBuilder isTraceNow(boolean isTraceNow)
    {
        this.isTraceNow = isTraceNow;
        return this;
    }

    public JobRuntimeInfoBuilder isJobRunning(boolean isJobRunning)
    {
        this.isJobRunning = isJobRunning;
        return this;
    }

    public JobRuntimeInfoBuilder currentRunStart(Calendar currentRunStart)
    {
        this.currentRunStart = currentRunStart;
        return this;
    }
    public JobRuntimeInfoBuilder iscancelled(boolean iscancelled)
    {
        this.cancelled = iscancelled;
        return this;
    }
    public JobRuntimeInfoBuilder inErroneousState(boolean isInErroneousState)
    {
        this.inErroneousState = isInErroneousState;
        return this;
    }

    /**
     * Each call makes a separate record from the current fields, so a builder can be reused.
     * Changing a field and building again leaves earlier records as they were for Calendars and
     * primitives, though the same Throwable object is shared.
     */
    public JobRunTime build()
    {
        return new JobRuntimeImpl(this,this);
    }

    /**
     * The run time of a job as the builder held it when built: a record of the job's runs, kept
     * in the distributed runtime map or handed to callers asking about a job of another node. It
     * runs nothing itself; cancelling it marks the record cancelled.
     */
    static final class JobRuntimeImpl implements JobRunTime {
        private static final long serialVersionUID = 1L;

        private final String jobName;
        private final Calendar startTime;
        private final Calendar endTime;
        private final Calendar nextRunStart;
        private final Throwable exceptionTrace;
        /**
         * cancel() changes status and cancelled after construction; volatile makes that change
         * visible to other threads reading the same record.
         */
        private volatile JobStatus status;
        private final String batchrequestorIdForTracing;
        private final boolean isTraceNow;
        private final boolean isJobRunning;
        private final Calendar currentRunStart;
        private volatile boolean cancelled;
        private volatile boolean inErroneousState;

        /** The first builder is the one building, the second the one whose fields are taken. */
        JobRuntimeImpl(JobRuntimeInfoBuilder owner, JobRuntimeInfoBuilder builder) {
            this.jobName = builder.jobName;
            // A null Calendar stays null; any other is cloned, so later changes to the builder's
            // Calendar do not reach the record.
            this.startTime = copy(builder.startTime);
            this.endTime = copy(builder.endTime);
            this.nextRunStart = copy(builder.nextRunStart);
            this.exceptionTrace = builder.exceptionTrace;
            this.status = builder.status;
            this.batchrequestorIdForTracing = builder.batchrequestorIdForTracing;
            this.isTraceNow = builder.isTraceNow;
            this.isJobRunning = builder.isJobRunning;
            this.currentRunStart = copy(builder.currentRunStart);
            this.cancelled = builder.cancelled;
            this.inErroneousState = builder.inErroneousState;
        }

        private static Calendar copy(Calendar calendar) {
            return calendar == null ? null : (Calendar) calendar.clone();
        }

        @Override
        public void run() {
            // a record of a job's run time: the job itself runs in the scheduler that owns it
        }

        @Override
        public String getJobId() {
            return jobName;
        }

        @Override
        public Calendar getLastRunStart() {
            // Returns a fresh clone each time, so a caller that changes the result leaves the
            // record's time untouched.
            return copy(startTime);
        }

        @Override
        public Calendar getLastRunEnd() {
            return copy(endTime);
        }

        @Override
        public Calendar getCurrentRunStart() {
            return copy(currentRunStart);
        }

        @Override
        public Throwable getLastRunException() {
            return exceptionTrace;
        }

        @Override
        public JobStatus getStatus() {
            return status;
        }

        /**
         * Sets both fields together so that isCancelled and getStatus agree; afterwards
         * getNextRunStart returns null. A second call has the same effect as the first.
         */
        @Override
        public void cancel() {
            cancelled = true;
            status = JobStatus.CANCELLED;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean isInErroneousState() {
            return inErroneousState;
        }

        @Override
        public Calendar getNextRunStart() {
            // A cancelled record reports no next run, whatever nextRunStart it was built with.
            return cancelled ? null : copy(nextRunStart);
        }

        @Override
        public String getBatchRequestorIdForTracing() {
            return batchrequestorIdForTracing;
        }

        @Override
        public boolean isTraceNow() {
            return isTraceNow;
        }

        @Override
        public boolean isJobRunning() {
            return isJobRunning;
        }

        @Override
        public String toString() {
            // For a job named Cleanup with status CANCELLED, this gives JobRunTime[Cleanup,
            // CANCELLED].
            return "JobRunTime[" + jobName + ", " + status + "]";
        }
    }
}
