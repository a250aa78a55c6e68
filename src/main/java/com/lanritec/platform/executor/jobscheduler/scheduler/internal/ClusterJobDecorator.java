package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.util.ClusterLevelScheduledJobInfo;
import com.lanritec.platform.executor.jobscheduler.util.ClusterUtilities;
import com.lanritec.platform.executor.jobscheduler.util.Time;

/**
 * Decorates job to perform cluster level job scheduling operations.
 */
public class ClusterJobDecorator extends JobRunTimeDecorator
{
    private static final long serialVersionUID = -8401804462960290724L;
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Timer timer;

    private final ClusterUtilities cluster;

    private final RecurrencePattern recurrencePattern;

    /**
     * The decorator field is inherited; each cluster check wraps the given execution template.
     */
    public ClusterJobDecorator(JobExecutionTemplate decoratorJob, RecurrencePattern recurrencePattern, Timer timer,
            ClusterUtilities cluster)
    {
        this.decorator = decoratorJob;
        this.recurrencePattern = recurrencePattern;
        this.timer = timer;
        this.cluster = cluster;
    }

    /**
     * @return true - if the component may be executed as the current node may be considered for execution. false otherwise.
     */
    @Override
    public boolean shouldExecute()
    {
        // The cluster-wide claim is made first, so the wrapped checks only run on the node that
        // won the job.
        if (shouldProceedWithCurrentRun())
        {
            return super.shouldExecute();
        }
        return false;
    }

    /**
     * This is the primary method for making a decision to process the job on this node.
     * 
     * Cluster wide job info is stored in a distributed map. Every job has a key-value pair in this distributed map. The key is the id of the
     * job and the value contains the cluster wide job information as
     * <p>
     * <ul>
     * <li>Next runtime of the job.</li>
     * <li>Flag which indicates if the job is currently processing.</li>
     * <li>UUID of the node executing the job.</li>
     * </ul>
     * </p>
     * 
     * The important job information is updated in the distributed map using a lock.
     * 
     * Job info will be present in the cluster under two scenarios:
     * <ul>
     * <li>Lazily - Creation time: One of the nodes takes the lock and populates the info for the first time or
     * <li>Gracefully - Updation time: One of the nodes which currently holds the lock, updates the next run time and other cluster level job
     * attributes</li>
     * </ul>
     * 
     * 
     * @return true if the job should be processed at current time in cluster, false otherwise.
     */
    @VisibleForTesting
    boolean shouldProceedWithCurrentRun()
    {
        // Two nodes can both find the entry missing; the lock plus the recheck in
        // createAndPutJobInfo make sure only one of them writes it.
        boolean canExecute = false;
        DistributedMap<String, ClusterLevelScheduledJobInfo> clusterLevelJobsInfo = cluster.getClusterLevelScheduledJobDetails();

        // If required, info will be created and put in the distributed map
        checkAndPutIfJobInfoIsMissing(clusterLevelJobsInfo);

        String jobId = getJobId();
        ClusterLevelScheduledJobInfo clusterLevelScheduledJobInfo = clusterLevelJobsInfo.get(jobId);

        // The entry can be missing if another node failed to take the creation lock, or if it was
        // removed by cancel, so this run is skipped.
        if (null == clusterLevelScheduledJobInfo)
        {
            if (JOBSCHEDULER_LIFECYCLE_LOGGER.isDebugEnabled())
            {
                JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Job is not present in distributed map,possible reason,job has been updated and and being executed by other instance in cluster");
            }
            return canExecute;
        }

        // The unlocked check is a cheap pre-filter; it is repeated under the lock before the job
        // is claimed.
        if (isCurrentNodeEligibleForJobExecution(clusterLevelScheduledJobInfo))
        {
            canExecute = updateJobInfoForProcessing(jobId);
        }
        return canExecute;
    }

    /**
     * Ensures that job info exists in the distributed map: if it is missing, it is created from the recurrence pattern
     * and put into the map.
     */
    private void checkAndPutIfJobInfoIsMissing(DistributedMap<String, ClusterLevelScheduledJobInfo> clusterLevelJobsInfo)
    {
        String jobId = getJobId();

        // If tryLock fails, another node is creating or updating the entry, so this node moves on
        // without waiting.
        if (!clusterLevelJobsInfo.containsKey(jobId) && clusterLevelJobsInfo.tryLock(jobId))
        {
            try
            {
                createAndPutJobInfo(clusterLevelJobsInfo, jobId);
            }
            finally
            {
                clusterLevelJobsInfo.unlock(jobId);
            }
        }
    }

    private void createAndPutJobInfo(DistributedMap<String, ClusterLevelScheduledJobInfo> clusterLevelJobsInfo,
            String jobId)
    {

        // Checked again under the lock because another node may have put the entry between the
        // first check and acquiring the lock.
        if (!clusterLevelJobsInfo.containsKey(jobId))
        {
            // The previous run time is set as the initial next run time
            ClusterLevelScheduledJobInfo clusterLevelScheduledJobInfo = new ClusterLevelScheduledJobInfo(jobId, Time
                    .valueOf(recurrencePattern.getPreviousRunTime()));
            clusterLevelJobsInfo.put(jobId, clusterLevelScheduledJobInfo);
            if (JOBSCHEDULER_LIFECYCLE_LOGGER.isDebugEnabled())
            {
                JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Putting Run clusterLevelScheduledJobInfo "
                        + clusterLevelScheduledJobInfo.toString());
            }
        }
    }

    /**
     * A job will be scheduled for a run in the current node only if it is indeed time for its next run and its still not being processed by another
     * node.
     * 
     * @param clusterLevelScheduledJobInfo
     *            the cluster wide job info for this job.
     * @return true - if it is time for this job to run in this node, false otherwise.
     */
    @VisibleForTesting
    boolean isCurrentNodeEligibleForJobExecution(ClusterLevelScheduledJobInfo clusterLevelScheduledJobInfo)
    {
        boolean itsTime = itsTime(clusterLevelScheduledJobInfo.getScheduledRunTime());
        boolean beingProcessed = clusterLevelScheduledJobInfo.isBeingProcessed();
        // Ownership is only consulted when the entry is flagged as being processed.
        boolean isThisNodeProcessing = beingProcessed ? amIProcessingTheJob(clusterLevelScheduledJobInfo) : false;
        // Runs when due and either unclaimed or claimed by this node. A claim held by another node
        // blocks the run even when it is overdue.
        boolean execute = itsTime && (!beingProcessed || isThisNodeProcessing);

        // reset changes only the object passed in; it reaches the map only when
        // updateJobInfoForProcessing puts it back.
        if (execute && isThisNodeProcessing)
        {
            // This node is still marked as processing the job although its next run is due;
            // resetting the info lets the job run again
            clusterLevelScheduledJobInfo.reset();
        }

        if (!execute && JOBSCHEDULER_LIFECYCLE_LOGGER.isDebugEnabled())
        {
            final String reason = " because itsTime " + itsTime + " beingProcessed " + beingProcessed;
            JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Skipping current Run clusterLevelScheduledJobInfo "
                    + clusterLevelScheduledJobInfo.toString() + reason);
        }

        return execute;
    }

    /**
     * A run is eligible to proceed once the current time has reached the scheduled run time.
     * 
     * @param scheduledRunTime
     *            the scheduled run time
     */
    @VisibleForTesting
    boolean itsTime(Time scheduledRunTime)
    {
        // the scheduled run time is written back to the distributed map as UTC unlike system
        // default. Hence, the current time of this node is also converted UTC

        if (JOBSCHEDULER_LIFECYCLE_LOGGER.isDebugEnabled())
        {
            JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Current runtime: " + Time.getTime(timer.now())
                    + ". Scheduled runtime: " + scheduledRunTime);
        }

        // Not before means due, so a scheduled time equal to now counts as due.
        return !Time.getTime(timer.now()).before(scheduledRunTime);
    }

    /**
     * Acquire a lock over the distributed map and update all relevant job information.
     */
    private boolean updateJobInfoForProcessing(String jobId)
    {
        boolean canExecute = false;
        DistributedMap<String, ClusterLevelScheduledJobInfo> clusterLevelJobsInfo = cluster.getClusterLevelScheduledJobDetails();

        // tryLock does not block; if another node holds the lock, this node gives up on this run.
        if (clusterLevelJobsInfo.tryLock(jobId))
        {
            try
            {
                // Read fresh under the lock, because the copy read earlier may be stale.
                ClusterLevelScheduledJobInfo clusterLevelScheduledJobInfo = clusterLevelJobsInfo.get(jobId);

                // Upon acquiring lock, lets us confirm that run is eligible
                if (clusterLevelScheduledJobInfo != null && isCurrentNodeEligibleForJobExecution(clusterLevelScheduledJobInfo))
                {

                    String uuid = cluster.getNodeUUID();
                    // The claim is stored in the map only by the put below, while the lock is
                    // still held.
                    clusterLevelScheduledJobInfo.processingStarted(uuid, cluster.getNodeIdFromUUID(uuid));

                    clusterLevelJobsInfo.put(jobId, clusterLevelScheduledJobInfo);
                    canExecute = true;
                }
            }
            finally
            {
                // Unlock information
                clusterLevelJobsInfo.unlock(jobId);
            }
        }

        if (canExecute)
        {
            if (JOBSCHEDULER_LIFECYCLE_LOGGER.isDebugEnabled())
            {
                JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Job[" + jobId + "]: Acquired lock for execution");
            }
        }

        return canExecute;
    }

    /**
     * Reset all job specific cluster wide info
     */
    @Override
    public void afterExecute(JobRunTime job)
    {
        // The cluster entry is updated before super.afterExecute, so cluster state changes ahead
        // of the local completion handling.
        String jobId = getJobId();

        try
        {
            DistributedMap<String, ClusterLevelScheduledJobInfo> clusterLevelJobsInfo = cluster.getClusterLevelScheduledJobDetails();

            // An entry removed by cancel is not recreated here.
            if (clusterLevelJobsInfo.containsKey(jobId))
            {
                resetJobInfo(clusterLevelJobsInfo, jobId);
                // Must follow resetJobInfo so the cluster time it compares against is the one just
                // written.
                updateLocalNextRunTimeIfRequired(clusterLevelJobsInfo, jobId);
            }
        }
        catch (Exception e)
        {
            // If a run has completed but updation of cluster wide job info in distributed map fails, cluster wide info
            // will contain info from the previous run. This may cause the next processing allocation decision in
            // cluster to be incorrect.
            JOBSCHEDULER_LIFECYCLE_LOGGER.error("Job[" + jobId + "]. Could not update job info in cluster.");
        }

        super.afterExecute(job);
    }

    /**
     * If there is an updation/creation of job info on cluster node, this node must update its recurrence pattern's next run time with the run time on cluster.
     * 
     * Consider nodes A, B and C for which a job was configured to execute once every hour. Assume that recurrence pattern A is the one which proceeded to
     * process the job because its current run time at that point was later than the next run time that it had stored in the distributed map. Having processed
     * the run successfully, Node A computes the next run time as 8:20 The current time of Node A was 7:20. So Node A decides that it can prepone the next
     * execution by 40 mins and then updates the info in distributed map in its next runtime in the distributed map from 9:00 to 8:20.
     * 
     * Assume that the current time of Node B was around 8:20 and In the distributed map, the job info has now been restored to having a next run time as
     * 8:20. So Node B would be eligible for running the job at 8:20 (time 8:20 is later than Node B's current time). This is obviously not the intended
     * outcome. To avoid such cases, the recurrence pattern of Node B needs to update its next run time with the next run time in cluster.
     */
    private void updateLocalNextRunTimeIfRequired(DistributedMap<String, ClusterLevelScheduledJobInfo> clusterLevelJobsInfo,
            String jobId)
    {
        // get can return null if another node removes the entry after the containsKey check, and
        // that exception is caught in afterExecute.
        Time nextRunTimeInCluster = clusterLevelJobsInfo.get(jobId).getScheduledRunTime();

        if (nextRunTimeInCluster != null)
        {
            Time nextRunTimeLocally = Time.valueOf(recurrencePattern.getNextRunTime());

            if (JOBSCHEDULER_LIFECYCLE_LOGGER.isDebugEnabled())
            {
                JOBSCHEDULER_LIFECYCLE_LOGGER
                        .debug("Job[" + jobId + "]. Next runtime at cluster: " + nextRunTimeInCluster
                                + ". Next runtime locally: " + nextRunTimeLocally);
            }

            // Only moves the local time earlier; a later cluster time never pushes this node's
            // schedule back.
            if (nextRunTimeInCluster.before(nextRunTimeLocally))
            {
                recurrencePattern.updateNextRunTime(nextRunTimeInCluster.toCalendar());
            }
        }
    }

    /**
     * Currently processing flag will be turned off by the node processing the job and the next run time is updated in the distributed map. The timestamp of
     * this update will indicate that the node has processed the run successfully.
     */
    @VisibleForTesting
    void resetJobInfo(DistributedMap<String, ClusterLevelScheduledJobInfo> clusterLevelJobsInfo, String jobId)
    {
        ClusterLevelScheduledJobInfo clusterLevelScheduledJobInfo = clusterLevelJobsInfo.get(jobId);

        // Only the owning node clears the claim, so a node that lost the claim cannot overwrite
        // another node's entry.
        if (amIProcessingTheJob(clusterLevelScheduledJobInfo))
        {

            Time nextRunTime = Time.valueOf(recurrencePattern.getNextRunTime());
            // The next run time is taken from the local pattern, which has already been advanced
            // after the run.
            clusterLevelScheduledJobInfo.processingCompleted(nextRunTime);
            clusterLevelJobsInfo.put(jobId, clusterLevelScheduledJobInfo);

            if (JOBSCHEDULER_LIFECYCLE_LOGGER.isDebugEnabled())
            {
                JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Job[" + jobId + "]: Info has been reset in cluster");
            }

        }
    }

    private boolean amIProcessingTheJob(ClusterLevelScheduledJobInfo clusterLevelScheduledJobInfo)
    {
        return cluster.getNodeUUID().equals(clusterLevelScheduledJobInfo.getCurrentlyExecutingNodeUUID());
    }

    /**
     * Cancelling the job removes its cluster wide info from the distributed map, if the lock can be acquired.
     */
    @Override
    public void cancel()
    {
        // Removal is best effort; if the lock is taken, the entry stays and the local cancel still
        // proceeds.
        DistributedMap<String, ClusterLevelScheduledJobInfo> clusterLevelJobsInfo = cluster.getClusterLevelScheduledJobDetails();
        String jobId = getJobId();
        removeJobfromDistributedMap(clusterLevelJobsInfo, jobId);
        super.cancel();
    }

    /*
     * Removing the job information entry from the map
     */
    private void removeJobfromDistributedMap(DistributedMap<String, ClusterLevelScheduledJobInfo> clusterLevelJobsInfo,
            String jobId)
    {
        if (clusterLevelJobsInfo.containsKey(jobId))
        {
            // No retry: a failed tryLock leaves the entry in the map.
            if (clusterLevelJobsInfo.tryLock(jobId))
            {
                try
                {
                    clusterLevelJobsInfo.remove(jobId);
                }
                finally
                {
                    // Unlock information
                    clusterLevelJobsInfo.unlock(jobId);
                }
            }
        }
    }

    @Override
    public String toString()
    {
        return createStringHelper().toString();
    }

    @Override
    protected MoreObjects.ToStringHelper createStringHelper()
    {
        return super.createStringHelper().add("recurrencePattern", recurrencePattern);
    }

}
