/*
 * Serializable record of one cluster-wide job as the nodes share it: its fixed id, the time of the
 * next run, and a claim (flag, running node's UUID and id, start time) that a node sets before
 * running. processingStarted sets the claim. processingCompleted moves the run time forward and
 * then clears the claim, while reset clears it without moving the time. The copy constructor lets
 * a caller change a copy before writing it back to the map.
 */
package com.lanritec.platform.executor.jobscheduler.util;

import java.io.Serializable;

/**
 * What the cluster knows of one scheduled job, kept in a distributed map so that one node runs
 * each run: when the next run is due, and whether a node (and which) is running it now.
 */
public class ClusterLevelScheduledJobInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed for the object's life, and it is also the job id under which the shared map keys this
     * entry.
     */
    private final String jobId;
    private Time scheduledRunTime;
    private boolean beingProcessed;
    private String currentlyExecutingNodeUUID;
    private String currentlyExecutingNodeId;
    private Time processingStartTime;

    public ClusterLevelScheduledJobInfo(String jobId, Time scheduledRunTime) {
        this.jobId = jobId;
        this.scheduledRunTime = scheduledRunTime;
    }

    /**
     * Copies every field. Sharing the Time values is fine because Time is immutable.
     */
    public ClusterLevelScheduledJobInfo(ClusterLevelScheduledJobInfo other) {
        this.jobId = other.jobId;
        this.scheduledRunTime = other.scheduledRunTime;
        this.beingProcessed = other.beingProcessed;
        this.currentlyExecutingNodeUUID = other.currentlyExecutingNodeUUID;
        this.currentlyExecutingNodeId = other.currentlyExecutingNodeId;
        this.processingStartTime = other.processingStartTime;
    }

    public String getJobId() {
        return jobId;
    }

    public Time getScheduledRunTime() {
        return scheduledRunTime;
    }

    public boolean isBeingProcessed() {
        return beingProcessed;
    }

    public String getCurrentlyExecutingNodeUUID() {
        return currentlyExecutingNodeUUID;
    }

    public String getCurrentlyExecutingNodeId() {
        return currentlyExecutingNodeId;
    }

    public Time getProcessingStartTime() {
        return processingStartTime;
    }

    /**
     * The node of the UUID and id claims the run.
     */
    public void processingStarted(String nodeUUID, String nodeId) {
        beingProcessed = true;
        currentlyExecutingNodeUUID = nodeUUID;
        currentlyExecutingNodeId = nodeId;
        // The start time is read from the system clock, not from a scheduler Timer.
        processingStartTime = Time.getTime(System.currentTimeMillis());
    }

    /**
     * The run is done; the next one is due at the given time.
     */
    public void processingCompleted(Time nextRunTime) {
        scheduledRunTime = nextRunTime;
        // reset leaves scheduledRunTime alone, so the new due time set just before survives it.
        reset();
    }

    /**
     * Clears the claim, so that any node may take the run that is due.
     */
    public void reset() {
        beingProcessed = false;
        currentlyExecutingNodeUUID = null;
        currentlyExecutingNodeId = null;
        processingStartTime = null;
    }

    @Override
    public String toString() {
        return "ClusterLevelScheduledJobInfo{job=" + jobId + ", scheduledRunTime=" + scheduledRunTime + ", beingProcessed=" + beingProcessed
                + ", node=" + currentlyExecutingNodeId + " (" + currentlyExecutingNodeUUID + "), since=" + processingStartTime + '}';
    }
}
