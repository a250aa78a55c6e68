package com.lanritec.platform.executor.jobscheduler.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.cluster.Cluster;
import com.lanritec.platform.datagrid.map.DistributedMapController;
import com.lanritec.platform.executor.jobscheduler.operations.JobTraceOpertations;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobExecutionException;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;

import javax.inject.Inject;

/**
 * <p>This class implements the {@link JobTraceOpertations} which provide locking services in addition to job tracing and
 * job running attribute updates. It makes use of {@link JobRuntimeInfoManager} for the underlying storage and locking.
 */
public class JobTraceOpertationsImpl implements JobTraceOpertations {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper("JobSchedulerLifecycle");
    private Cluster prCluster;

    /**
     * Instantiates a new job info utils impl.
     *
     * @param iCluster
     *            the cluster
     * @param iDistributedMapController
     *            the distributed map controller
     */
    @Inject
    public JobTraceOpertationsImpl(Cluster iCluster, DistributedMapController iDistributedMapController) {
        // The constructor sets static state on JobRuntimeInfoManager, so the last instance built
        // decides the cluster and map controller for all callers.
        prCluster = iCluster;
        JobRuntimeInfoManager.setCluster(prCluster);
        JobRuntimeInfoManager.setDistributedMapController(iDistributedMapController);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean scheduleTracingForJob(String ijobId, String iCurrentNodeId) {
        // Clear the requestorId and set traceNow under the lock
        boolean tracingScheduled = false;
        // If the lock cannot be taken, nothing changes and false is returned.
        if (acquireLock(ijobId, iCurrentNodeId)) {
            try {
                JobRunTime jobRuntimeInfo = getJobRuntimeInfo(ijobId, iCurrentNodeId);
                // A trace that is already scheduled is not overwritten, so a second request while
                // one is pending returns false.
                if (traceSessionNotInProgress(jobRuntimeInfo)) {
                    // Update the requestor ID as null and add a trace indicator for this job
                    tracingScheduled = updateTracingFieldInJobRunTimeInfo(jobRuntimeInfo, iCurrentNodeId, true);
                }
            } finally {
                releaseLock(ijobId, iCurrentNodeId);
            }
        }
        return tracingScheduled;
    }

    /**
     * To check if trace session is not already running i.e, to make sure traceNow flag is not set to be 'true'.
     *
     * @param jobRuntimeInfo
     *            the job run time info
     * @return true, id jobRuntimeInfo is not null and indicator to trace is set to false.
     */
    private boolean traceSessionNotInProgress(JobRunTime jobRuntimeInfo) {

        return jobRuntimeInfo != null && !jobRuntimeInfo.isTraceNow();
    }


    /**
     * To release the lock on the runtime info of this job.
     *
     * @param ijobId
     *            the job ID.
     * @param iCurrentNodeId
     *            the node id of current JVM.
     */
    private void releaseLock(String ijobId, String iCurrentNodeId) {

        JobRuntimeInfoManager.releaseLockOnJobRuntimeInfo(ijobId, iCurrentNodeId);
    }

    /**
     * To acquire a lock on the runtime info of this job for the given node.
     *
     * @param ijobId
     *            the job ID.
     * @param iCurrentNodeId
     *            the node id of current JVM.
     * @return true, if the lock can be acquired successfully.
     */
    private boolean acquireLock(String ijobId, String iCurrentNodeId) {

        return JobRuntimeInfoManager.acquireLockOnJobRuntimeInfo(ijobId, iCurrentNodeId);
    }

    /**
     * These overloads lock by job ID only and are used for the running status; the node-aware ones
     * guard the tracing fields.
     */
    private void releaseLock(String ijobId) {
        JobRuntimeInfoManager.releaseLockOnJobRuntimeInfo(ijobId);

    }
    private boolean acquireLock(String ijobId) {
        return JobRuntimeInfoManager.acquireLockOnJobRuntimeInfo(ijobId);

    }


    /**
     * To update the trace indicator field in the job run time info and also clear the requestor ID for the job.
     *
     * @param jobruntimeInfo
     *            the current job run time information which needs to be updated.
     * @param iCurrentNodeId
     *            the current node id where trace schedule command was issued.
     * @param isTraceNow
     *            the trace indictaor value to be set.
     * @return true, once the information has been updated.
     */
    private boolean updateTracingFieldInJobRunTimeInfo(JobRunTime jobruntimeInfo, String iCurrentNodeId, boolean isTraceNow) {

        JobRuntimeInfoBuilder jobRunTimeInfoBuilder = getJobRunTimeInfoBuilder(jobruntimeInfo);
        // The old requestor ID is cleared so that the next run records its own requestor for the
        // tracer to attach to.
        jobRunTimeInfoBuilder.batchRequestorIdForTracing(null);
        jobRunTimeInfoBuilder.isTraceNow(isTraceNow);
        JobRuntimeInfoManager.setJobRuntimeInfo(jobRunTimeInfoBuilder.build(), iCurrentNodeId);
        return true;
    }

    /**
     * To update just the requestor ID in the job runtime information, if an entry exists for the job.
     *
     * @param ijobId
     *            the job ID whose runtime entry we would be updating.
     * @param iCurrentNodeId
     *            the ID of the current node in which this job owner is being executed.
     * @param iRequestorId
     *            the Requestor ID of the batch requestor.
     */
    public void updateRequestorIdInJobTraceInfo(String ijobId, String iCurrentNodeId, String iRequestorId) {

        JobRunTime jobruntimeInfo = getJobRuntimeInfo(ijobId, iCurrentNodeId);
        // Does nothing when no entry exists for the job on this node.
        if (jobruntimeInfo != null) {
            JobRuntimeInfoBuilder jobRunTimeInfoBuilder = getJobRunTimeInfoBuilder(jobruntimeInfo);
            jobRunTimeInfoBuilder.batchRequestorIdForTracing(iRequestorId);
            JobRuntimeInfoManager.setJobRuntimeInfo(jobRunTimeInfoBuilder.build(), iCurrentNodeId);
        }

    }

    /**
     * To get the builder for the job runtime information to update it with further changes.
     *
     * @param jobruntimeInfo
     *            the job runtime information which needs to be modified.
     * @return the job run time info builder.
     */
    private JobRuntimeInfoBuilder getJobRunTimeInfoBuilder(JobRunTime jobruntimeInfo) {

        return new JobRuntimeInfoBuilder().existingJobruntimeInfoBuilder(jobruntimeInfo);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetTracingForJob(String iJobId, String iCurrentNodeId) {
        // Checks the flag before locking to avoid taking the lock on the usual path where no trace
        // is scheduled; if the lock fails the flag stays set.
        if (isTracingScheduled(iJobId, iCurrentNodeId) && acquireLock(iJobId, iCurrentNodeId)) {
            try {
                resetTracingFieldsInJobRuntimeInfo(iJobId, iCurrentNodeId);
            } finally {
                releaseLock(iJobId, iCurrentNodeId);
            }
        }
    }

    /**
     * To reset the fields which are modified for scheduling the job for tracing.
     *
     * @param iJobId
     *      the jobID.
     * @param iCurrentNodeId
     *      the current node ID.
     */
    private void resetTracingFieldsInJobRuntimeInfo(String iJobId, String iCurrentNodeId) {
        JobRunTime jobruntimeInfo = getJobRuntimeInfo(iJobId, iCurrentNodeId);
        if (jobruntimeInfo != null) {
            JobRuntimeInfoBuilder jobRunTimeInfoBuilder = getJobRunTimeInfoBuilder(jobruntimeInfo);
            jobRunTimeInfoBuilder.batchRequestorIdForTracing(null);
            jobRunTimeInfoBuilder.isTraceNow(false);
            JobRuntimeInfoManager.setJobRuntimeInfo(jobRunTimeInfoBuilder.build(), iCurrentNodeId);
        }
    }

    /**
     * To check if a tracing session is scheduled for this job.
     *
     * @param iJobId
     *            the jobID.
     * @param iCurrentNodeId
     *            the current node ID.
     * @return true, if an entry exist for this job and has tracing schedule set to true.
     */
    public boolean isTracingScheduled(String iJobId, String iCurrentNodeId) {

        JobRunTime jobRunTimeInfo = getJobRuntimeInfo(iJobId, iCurrentNodeId);
        if (jobRunTimeInfo != null) {
            return jobRunTimeInfo.isTraceNow();
        }
        return false;
    }

    /**
     * To find if tracer session has been registered for the current run of this job.
     *
     * @param waitTimeInSeconds
     *            the wait time in seconds before giving up.
     * @param requestorId
     *            the requestor ID.
     * @return true if a tracer session was found for the requestor ID or else return false.
     * @throws InterruptedException
     *             when the sleep nethos gets interrupted in between waiting.
     */
    public boolean isTracerAvailable(int waitTimeInSeconds, String requestorId) throws InterruptedException {

        boolean isTracing = false;
        // Polls once a second, so the wait limit in seconds is about the number of polls; 60 gives
        // roughly one minute. Zero or less returns false at once.
        for (int i = 0; i < waitTimeInSeconds; i++) {
            if (PREngineProvider.getMon().getTracerSessionRack().isTracing(requestorId)) {
                logDebugMessage("Found tracer session for the requestor " + requestorId);
                isTracing = true;
                // After a tracer session is found it waits 5 seconds more before the run goes on.
                Thread.sleep(5000);
                break;
            } else {
                Thread.sleep(1000);
            }
        }
        return isTracing;
    }

    /**
     * To get the job run time information from the job runtime info manager.
     *
     * @param jobId
     *            the job ID
     * @param nodeId
     *            the system id
     * @return the job runtime information.
     */
    public JobRunTime getJobRuntimeInfo(String jobId, String nodeId) {

        return JobRuntimeInfoManager.getJobRuntimeInfo(jobId, nodeId);
    }

    /**
     * To capture the running status of the job and store it in the backing map.
     *
     * @param ijobId
     *            the id that uniquely identifies a job.
     * @param isJobRunning
     *            the run status of the job.
     * @return true, if the information has been added or updated.
     */
    public boolean updateInMemoryJobRunningStatus(String ijobId, boolean isJobRunning) {

        return addOrUpdateJobRunningInfo(ijobId, isJobRunning);
    }

    /**
     * To add or update the running status of the current job. An entry is created if none exists; otherwise it is updated
     * when the running status changes.
     *
     * @param ijobId
     *            the job id.
     * @param isJobRunning
     *            the value of the job run status.
     * @return true, if the entry was added or updated.
     */
    private boolean addOrUpdateJobRunningInfo(String ijobId, boolean isJobRunning) {

        // Uses the lookup without a node ID, unlike the tracing methods.
        JobRunTime jobruntimeInfo = getJobRuntimeInfo(ijobId);
        // A new entry is written without taking the lock.
        if (jobruntimeInfo == null)
            return addJobRunningInfo(ijobId, isJobRunning);
        // Unchanged status returns false, so repeated calls with the same value do not write or
        // lock.
        if (isJobRunningStateAltered(isJobRunning, jobruntimeInfo))
            return updateJobRunningInfo(jobruntimeInfo, isJobRunning);
        return false;

    }

    /**
     * To check if the stored job run status of current job is different from the current update.
     *
     * @param isJobRunning
     *            the job running info from current update.
     * @param jobruntimeInfo
     *            the stored job runtime information.
     * @return true, if jobrunning values are different.
     */
    private boolean isJobRunningStateAltered(boolean isJobRunning, JobRunTime jobruntimeInfo) {

        return jobruntimeInfo.isJobRunning() != isJobRunning;
    }

    /**
     * Updates the job running info of the job.
     *
     * @param jobruntimeInfo
     *            the stored job runtime information.
     * @param isJobRunning
     *            the job running status.
     * @return true, if locking and update is successful.
     */
    private boolean updateJobRunningInfo(JobRunTime jobruntimeInfo, boolean isJobRunning) {

        if (acquireLock(jobruntimeInfo.getJobId())) {
            try {
                updateJobRunningFieldInJobRuntimeInfo(jobruntimeInfo, isJobRunning);
                return true;

            } finally {
                releaseLock(jobruntimeInfo.getJobId());
            }
        }
        // Returns false when the lock is held elsewhere; the change is then dropped, not retried.
        return false;

    }

    /**
     * To add an entry when no runtime information exists for the job.
     *
     * @param ijobId
     *            the job ID which needs to be added.
     * @param isJobRunning
     *            the isJobRunning job run time attribute.
     * @return true, once the entry has been added.
     */
    private boolean addJobRunningInfo(String ijobId, boolean isJobRunning) {

        JobRuntimeInfoManager.setJobRuntimeInfo(prepareJobRuntimeInfo(ijobId, isJobRunning));
        return true;
    }

    /**
     * To prepare the jobRuntimeInfo object with all entries added.
     *
     * @param iJobId
     *            the job id
     * @param iIsJobRunning
     *            the is job running
     * @return the job run time
     */
    private JobRunTime prepareJobRuntimeInfo(String iJobId, boolean iIsJobRunning) {

        JobRuntimeInfoBuilder jobRuntimeInfoBuilder = new JobRuntimeInfoBuilder();
        // The job ID is stored as the job name of the new entry.
        jobRuntimeInfoBuilder.jobName(iJobId);
        jobRuntimeInfoBuilder.isJobRunning(iIsJobRunning);
        return jobRuntimeInfoBuilder.build();
    }

    /**
     * To update the stored job running status.
     *
     * @param jobruntimeInfo
     *            the job runtime information which needs to be updated.
     * @param isJobRunning
     *            the job running status.
     * @return true, once the information has been updated.
     */
    private boolean updateJobRunningFieldInJobRuntimeInfo(JobRunTime jobruntimeInfo, boolean isJobRunning) {

        JobRuntimeInfoBuilder jobRunTimeInfoBuilder = getJobRunTimeInfoBuilder(jobruntimeInfo);
        jobRunTimeInfoBuilder.isJobRunning(isJobRunning);
        JobRuntimeInfoManager.setJobRuntimeInfo(jobRunTimeInfoBuilder.build());
        return true;
    }

    /**
     * To get the job runtime info with out specifying a node ID.
     *
     * @param ijobId
     *            the job id.
     * @return the JobRunTime object from the job runtime info manager.
     */
    private JobRunTime getJobRuntimeInfo(String ijobId) {

        return JobRuntimeInfoManager.getJobRuntimeInfo(ijobId);

    }

    /**
     * To write the log message for debug enabled loggers.
     *
     * @param iMessage
     *            the message.
     */
    private void logDebugMessage(String iMessage) {

        if (oLog.isDebugEnabled())
            oLog.debug(iMessage);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldProceedJobRun(PRThread iPrThread, String iJobId, String iCurrentNodeId) {

        if (isTracingScheduled(iJobId, iCurrentNodeId)) {
            logDebugMessage("Attemptimg to execute an adhoc run for job: " + iJobId);
            String requestorId = iPrThread.getRequestor().getId();
            // The requestor ID is stored before waiting so that a tracer session can find this
            // run's requestor.
            updateRequestorIdInJobTraceInfo(iJobId, iCurrentNodeId, requestorId);
            return canTrace(iJobId, requestorId);
        }
        return true;

    }


    /**
     * To check if the run can be traced for this job and allow it to continue further.
     *
     * @param iJobId
     *            the job ID.
     * @param requestorId
     *            the requestor ID.
     * @return true, if can trace.
     */
    private boolean canTrace(String iJobId, String requestorId) {

        boolean canRunProceed = false;
        try {
            // Waits up to 60 seconds for a tracer; if none is found the run is skipped, not
            // failed.
            if (isTracerAvailable(60, requestorId)) {
                canRunProceed = true;
            } else {
                oLog.error("Terminating this run for job '" + iJobId
                        + "', since this is an adhoc run and no tracer session was found");
                canRunProceed = false;
            }
        } catch (InterruptedException e) {
            oLog.error("Terminating this run for job '" + iJobId + "', since this is an adhoc run and no tracer session was found");
            // An interrupt ends the wait and fails the run with an exception, unlike a timeout,
            // which only skips it.
            throw new JobExecutionException("The tracer session could not be retrieved for the adhoc run.", e);
        }
        return canRunProceed;

    }


}
