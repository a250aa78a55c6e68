/*
 * Keeps the latest job instance and its recurrence pattern in two concurrent maps keyed by the
 * upper-cased job id. When a cluster and a map controller are both present, it also mirrors each
 * stored job into a shared distributed map under the key "JOBID:NODEID". storeJob and removeJob
 * update the local maps and this node's distributed entry together, while clearAll wipes the local
 * maps and only this node's distributed entries. The distributed map is fetched again on every
 * call, and when it is unavailable the distributed-side methods return null, false or nothing.
 */
package com.lanritec.platform.executor.jobscheduler.scheduler.internal;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.cluster.Cluster;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapController;
import com.lanritec.platform.executor.jobscheduler.pattern.RecurrencePattern;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobConstants;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobRunTime;
import com.lanritec.platform.executor.jobscheduler.scheduler.JobStatus;
import com.lanritec.platform.executor.util.map.updater.DistributedMapUpdater;
import com.lanritec.platform.executor.util.map.updater.cleaner.RemoveDistributedMapEntryCleaner;
import com.lanritec.platform.executor.util.map.updater.extractor.NodeIdFromEntryExtractor;
import com.lanritec.platform.executor.util.map.updater.filter.IgnoreCaseMembershipFilter;
import com.lanritec.platform.servicediscovery.internal.Member;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

/**
 * This class holds the information about all scheduled job and their recurrence pattern.
 *
 */
public class InMemoryJobStore implements JobStore {

    /**
     * Flags this class to be registered
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final long serialVersionUID = 1L;

    /**
     * Name passed to getOrCreateDistributedMap, so every store instance using the same controller
     * reads and writes the same shared map.
     */
    static final String DISTRIBUTED_JOB_INFO = "default";

    /**
     * Joins job id and node id in distributed keys, so "JOBA" on node "N1" is stored as "JOBA:N1".
     * Splitting on it gives the job at index 0 and the node at index 1.
     */
    private static final String DELIMITERSEPARATOR = ":";
    /**
     * Holds one entry per upper-cased job id, so "jobA" and "JOBA" address the same slot and a
     * later store replaces the earlier instance.
     */
    private final ConcurrentMap<String, JobRunTime> scheduledJobs = new ConcurrentHashMap<>();

    /**
     * Gets entries only for recurring jobs, because storeJob skips the put when the pattern is
     * null.
     */
    private final ConcurrentMap<String, RecurrencePattern> recurrencePatternMap = new ConcurrentHashMap<>();


    private final Cluster prCluster;

    private final ServiceDiscovery serviceDescovery;

    private final DistributedMapController distributedMapController;

    /**
     * Creates the store; the distributed map is only used when both cluster and map controller are present.
     *
     * @param prCluster
     * @param serviceDescovery
     * @param distributedMapController
     */
    @Inject
    public InMemoryJobStore(Cluster prCluster, ServiceDiscovery serviceDescovery, DistributedMapController distributedMapController) {
        this.prCluster = prCluster;
        this.serviceDescovery = serviceDescovery;
        this.distributedMapController = distributedMapController;
    }

    /**
     * Stores the job and marks it as scheduled unless its previous instance is still scheduled or running.
     *
     * @param recurrencePattern can be null if this is a transient job
     * @return true if the job was marked as scheduled
     */
    @Override
    public boolean storeJob(JobRunTime aNewJob, RecurrencePattern recurrencePattern) {
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("[JobStore]About to store job\n%s\n%s", aNewJob, recurrencePattern);
        // The replaced instance is returned and drives the running check below. The new job is
        // stored even when that check later refuses to schedule it.
        JobRunTime value = scheduledJobs.put(aNewJob.getJobId().toUpperCase(), aNewJob);
        // Written before the status check, so the distributed entry is updated even when the
        // previous run blocks scheduling. Its next run time is null for transient jobs.
        storeToDistributedMap(aNewJob, getNextRunTime(recurrencePattern));
        if (recurrencePattern != null) {
            recurrencePatternMap.put(aNewJob.getJobId().toUpperCase(), recurrencePattern);
        }
        // A null previous value means the id is new, so scheduling proceeds.
        boolean isNotRunning = !isJobIsRunning(value);
        if (isNotRunning) {
            // This can still yield false when the new job's own status does not allow moving to
            // SCHEDULED, so the return value reflects both checks.
            isNotRunning = markJobStatusToSchedule(aNewJob);
        } else {
            JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.warn("[JobStore]Job is still running\n%s", value);
        }
        dumpState();
        return isNotRunning;

    }


    private Calendar getNextRunTime(RecurrencePattern recurrencePattern) {
        Calendar nextRuntime = null;
        if (recurrencePattern != null) nextRuntime = recurrencePattern.getNextRunTime();
        return nextRuntime;
    }

    private static boolean markJobStatusToSchedule(JobRunTime aNewJob) {
        // storeJob passes every job here, so any JobRunTime handed to storeJob must be a
        // JobExecutionTemplate or this cast throws ClassCastException.
        JobExecutionTemplate executionTemplate = (JobExecutionTemplate) aNewJob;
        return executionTemplate.markJobStatusScheduled();
    }

    /**
     * Example: a previous instance in COMPLETED or FAILED returns false here and lets the new job
     * be scheduled, while SCHEDULED or RUNNING blocks it.
     */
    private boolean isJobIsRunning(JobRunTime value) {
        if (value == null)
            return false;
        else {
            JobStatus status = value.getStatus();
            return JobStatus.SCHEDULED == status || JobStatus.RUNNING == status;
        }
    }

    /**
     * Removes the job from store, if present.
     */
    @Override
    public boolean removeJob(JobRunTime aRuntimeJob) {
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("[JobStore]About to remove job\n%s", aRuntimeJob);
        // The result reflects only the local map. The pattern and this node's distributed entry
        // are removed whether or not the job was present.
        JobRunTime value = scheduledJobs.remove(aRuntimeJob.getJobId().toUpperCase());
        recurrencePatternMap.remove(aRuntimeJob.getJobId().toUpperCase());
        removeFromDistributedMap(aRuntimeJob);
        dumpState();
        return value != null;
    }

    /**
     * Retrieves the job that matched aJobId passed as argument
     */
    @Override
    public JobRunTime retrieveJobByJobId(String aJobId) {
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("[JobStore]About to retrieve job %s", aJobId);
        // The id must be non-null. A miss logs a warning and dumps the whole state at trace level
        // to help find the mismatch.
        JobRunTime job = scheduledJobs.get(aJobId.toUpperCase());
        if (null == job) {
            JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.warn("[JobStore]Requested job is missing %s", aJobId);
            dumpState();
        } else {
            JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("[JobStore]Requested job is present %s", job);
        }
        return job;
    }

    /**
     * Removes all scheduled jobs, including this node's entries in the distributed map.
     */
    @Override
    public void clearAll() {
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("[JobStore]About to clearAll");
        scheduledJobs.clear();
        recurrencePatternMap.clear();
        // Only this node's distributed entries are removed, so entries other nodes wrote for the
        // same jobs stay in the shared map.
        clearAllScheduledJobsOfNode(getNodeId());
        dumpState();
    }

    @Override
    public void clearAllScheduledJobsOfNode(String aNodeId) {
        DistributedMap<String, JobRunTime> jobsInfoMap = getDistributedMap();
        if (jobsInfoMap == null)
            return;
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug("Clearing Scheduled JobInfo of node %s. Before cleaning map state: %s.", aNodeId, jobsInfoMap);
        // Builds a filter from a node-id extractor that splits each key on ":" and takes index 1,
        // matched against a one-element list holding aNodeId. The updater then applies the
        // removing cleaner to the entries the filter selects.
        Predicate<Map.Entry<String, JobRunTime>> filter = new IgnoreCaseMembershipFilter<>(new NodeIdFromEntryExtractor<>(JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER, DELIMITERSEPARATOR, 1), () -> ImmutableList.of(aNodeId));
        new DistributedMapUpdater<>(filter, new RemoveDistributedMapEntryCleaner(JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER), JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER).accept(jobsInfoMap);
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.debug("After cleaning map state: %s.", jobsInfoMap);
    }

    @Override
    public Map<String, List<String>> getAllScheduledJobWithNodeId() {
        DistributedMap<String, JobRunTime> jobsInfoMap = getDistributedMap();
        if (jobsInfoMap == null) {
            // Callers get null rather than an empty map when clustering is unavailable, so they
            // must tell "no distributed map" apart from "no jobs".
            return null;
        }
        Map<String, List<String>> scheduledJobsWithNodeId = new HashMap<>();
        Set<String> keySet = jobsInfoMap.keySet();
        for (String key : keySet) {
            // Example: keys "JOBA:N1", "JOBA:N2" and "JOBB:N1" produce {JOBA=[N1, N2], JOBB=[N1]},
            // in upper case because generateKey upper-cases.
            addScheduledJobsWithNodeIds(scheduledJobsWithNodeId, key);
        }

        return scheduledJobsWithNodeId;

    }

    @Override
    public boolean isJobTemporarilyDisabled(String jobId) {
        DistributedMap<String, JobRunTime> jobsInfoMap = getDistributedMap();
        if (jobsInfoMap == null) {
            return false;
        }
        // Looks up the key built from the job id alone, without a node suffix.
        JobRunTime jobRunTimeInfo = jobsInfoMap.get(generateKey(jobId));
        if (jobRunTimeInfo == null) {
            return false;
        }

        // A present entry counts as temporarily disabled exactly when it reports that the job is
        // not running.
        return !jobRunTimeInfo.isJobRunning();
    }

    private void addScheduledJobsWithNodeIds(Map<String, List<String>> scheduledJobsWithNodeId, String key) {
        // Keys without the separator are ignored and contribute no job name.
        if (key.contains(DELIMITERSEPARATOR)) {
            String[] split = key.split(DELIMITERSEPARATOR);
            String jobName = split[0];
            String nodeId = split[1];
            addScheduledJobIfNotPresent(scheduledJobsWithNodeId, jobName);
            scheduledJobsWithNodeId.get(jobName).add(nodeId);
        }
    }

    private void addScheduledJobIfNotPresent(Map<String, List<String>> scheduledJobsWithNodeId, String jobName) {
        if (!scheduledJobsWithNodeId.containsKey(jobName)) {
            List<String> emptyList = new ArrayList<>();
            scheduledJobsWithNodeId.put(jobName, emptyList);
        }
    }

    @Override
    public JobRunTime getscheduledInfoFor(String aJobId, String aNodeId) {
        DistributedMap<String, JobRunTime> jobsInfoMap = getDistributedMap();
        if (jobsInfoMap == null)
            return null;
        // Both parts are joined and upper-cased, so lookups are case-insensitive as long as
        // writers also go through generateKey.
        return jobsInfoMap.get(generateKey(aJobId, aNodeId));
    }

    @Override
    public Optional<DistributedMap<String, JobRunTime>> findDistributedMap() {
        return Optional.ofNullable(getDistributedMap());
    }

    private DistributedMap<String, JobRunTime> getDistributedMap() {
        if (prCluster != null && distributedMapController != null) {
            // Called on every access and never cached. Either dependency being null disables all
            // distributed behaviour, but serviceDescovery is not checked here.
            return this.distributedMapController.getOrCreateDistributedMap(DISTRIBUTED_JOB_INFO, JobRunTime.class, -1);
        }
        return null;
    }

    private String getNodeId() {
        // The node id is the NAME attribute of the local member found under a fixed service name.
        // It is used both when writing and when removing distributed entries, so both use the same
        // key.
        Member localMemberByServiceName = (Member) serviceDescovery.getLocalMemberByServiceName("pega");
        return localMemberByServiceName.getAttribute(ClusterMember.Attribute.NAME);
    }

    private void storeToDistributedMap(JobRunTime aNewJob, Calendar nextRunTime) {
        DistributedMap<String, JobRunTime> jobsInfoMap = getDistributedMap();
        if (jobsInfoMap != null) {
            // The shared entry carries only the job name and next run start, not the job instance
            // itself.
            JobRunTime jobRunTimeInfo = buildJobRunTimeInfo(aNewJob, nextRunTime);
            jobsInfoMap.put(generateKey(aNewJob.getJobId(), getNodeId()), jobRunTimeInfo);
        }
    }

    private JobRunTime buildJobRunTimeInfo(JobRunTime aNewJob, Calendar nextRunTime) {
        JobRuntimeInfoBuilder builder = new JobRuntimeInfoBuilder()
                .jobName(aNewJob.getJobId())
                .nextRunStart(nextRunTime);

        return builder.build();
    }

    private void removeFromDistributedMap(JobRunTime job) {
        DistributedMap<String, JobRunTime> jobsInfoMap = getDistributedMap();
        if (jobsInfoMap == null) return;
        jobsInfoMap.remove(generateKey(job.getJobId(), getNodeId()));
    }

    private String generateKey(String jobId) {
        // Single-argument form: the key is just the upper-cased job id.
        return StringUtils.toUpperCase(null, jobId);
    }

    private String generateKey(String jobId, String nodeId) {
        return StringUtils.toUpperCase(null, jobId + DELIMITERSEPARATOR + nodeId);
    }

    /**
     * Retrieves the {@code RecurrencePattern} associated with the job Id
     *
     * @return The {@code RecurrencePattern} associated with the job Id. Will be always null for a transient job
     */
    @Override
    public RecurrencePattern getRecurrencePattern(String jobId) {
        // Upper-cases the lookup to match the keys written in storeJob, and returns null for
        // transient or unknown jobs.
        return recurrencePatternMap.get(jobId.toUpperCase());
    }


    @Override
    public int getCountOfScheduledJobsOnCurrentNode() {
        // Counts local entries, which include jobs stored while a previous instance blocked their
        // scheduling.
        return scheduledJobs.size();
    }

    @Override
    public String toString() {
        // Printed by dumpState. It covers only the local maps, not the distributed map.
        return MoreObjects.toStringHelper(this).
                add("jobs", scheduledJobs).
                add("patterns", recurrencePatternMap).toString();
    }

    private void dumpState() {
        JobConstants.JOBSCHEDULER_LIFECYCLE_LOGGER.trace("[JobStore] State:\n%s", this);
    }

}
