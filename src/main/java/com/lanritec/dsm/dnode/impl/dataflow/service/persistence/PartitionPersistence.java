/*
 * Declares the storage contract for a run's partitions: creating them, claiming them, changing
 * their status, counting and summing over them, resetting or failing unfinished ones and
 * resubmitting the run. Most state-changing methods take an EventDescription next to the
 * partitions they touch. Every method except refreshPartitions takes a PublicAPI.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.dataflow.model.TopRunsWithCount;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.PartitionState;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface PartitionPersistence {
    /**
     * Two ways to claim a partition exist. This one takes no EventDescription, while
     * acquirePartition below takes one; both report the outcome as a boolean.
     */
    boolean tryToAcquirePartition(PublicAPI tools, Partition partition);

    boolean acquirePartition(PublicAPI tools, Partition partition, EventDescription eventDescription);

    void update(PublicAPI tools, EventDescription eventDescription, Partition... partitions);

    void insert(PublicAPI tools, List<Partition> partitions);

    /**
     * getForRun, getAssigned and refreshPartitions return a DataObservable that the caller must
     * await. The other queries return lists, sets or counts directly.
     */
    DataObservable<Partition> getForRun(PublicAPI tools, String pzInsKey);

    /**
     * Selection is narrowed by runType and sized by numberOfPartitions.
     * getNumberOfUnassignedPartitionsForRun takes the same run key and runType to count the
     * candidates.
     */
    List<Partition> getNextUnassignedForRun(PublicAPI tools, String pzInsKey, RuntimeData.RunType runType, int numberOfPartitions);

    long getNumberOfUnassignedPartitionsForRun(PublicAPI tools, String pzInsKey, RuntimeData.RunType runType);

    Partition get(PublicAPI tools, String runId, String uniqueSessionId);

    void deleteForRun(PublicAPI tools, String runId);

    long getNumberOfPartitions(PublicAPI tools, String pzInsKey);

    long getRecordsProcessed(PublicAPI tools, String pzInsKey);

    long getTotalErrorsFor(PublicAPI tools, String pzInsKey);

    void updatePartitionStates(PublicAPI tools, String runId, Map<String, PartitionState> partitionStateMap);

    void updateWithStatusAndTime(PublicAPI tools, String pzInsKey, JobStatus status, Date timestamp, EventDescription eventDescription, Partition... partitions);

    /**
     * Returns an int, which fits executeUpdateWithResult in PartitionStatusUpdateQueryHelper,
     * whose query must supply an Integer.
     */
    int failStale(PublicAPI tools, String runId, EventDescription eventDescription, String... partitions);

    void resetUnfinished(PublicAPI tools, String runId, String nodeInstance, EventDescription eventDescription);

    void clearUnfinishedAssignedSessions(PublicAPI tools, String pzInsKey, JobStatus statusAfterClear, EventDescription eventDescription);

    void unassignSessionFromRun(PublicAPI tools, String pzInsKey, String uniqueSessionId, EventDescription eventDescription);

    int getNumberOfFailedRecords(PublicAPI tools, String pzInsKey, String uniqueSessionId);

    void updateWithErrorsCount(PublicAPI tools, String pzInsKey, String uniqueSessionId, int numberOfFailedRecords);

    DataObservable<Partition> getAssigned(PublicAPI tools, String pzInsKey, String uniqueSessionId);

    ImmutableSet<String> getAssignedRunningSessions(PublicAPI tools, String pzInsKey);

    ImmutableList<JobStatus> getDistinctStatuses(PublicAPI tools, String pzInsKey);

    void resubmitResumableRun(PublicAPI tools, String pzInsKey, EventDescription eventDescription);

    void resubmitNonResumableRun(PublicAPI tools, String pzInsKey, EventDescription eventDescription);

    /**
     * PartitionStatusUpdateQueryHelper calls this before and after each update to snapshot the
     * given partitions. Because it takes no PublicAPI, the caller passes the tools to await
     * instead.
     */
    DataObservable<Partition> refreshPartitions(String pzInsKey, Partition... partitions);

    long getRowCount(PublicAPI tools);

    List<TopRunsWithCount> getTopRunsWithMostPartitions(PublicAPI tools, int resultCount);
}
