/*
 * Run message recording that partitions moved from one JobStatus to another, with originator and
 * reason. Instances come from the nested Factory. The status variant fills the old status, the new
 * status and the partition ids. The raw-data variant goes through the package constructor and its
 * subclass, leaving those three fields null. toString skips nulls, so each variant prints only the
 * fields it carries.
 */
package com.lanritec.dsm.dnode.impl.dataflow.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.MoreObjects;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Represents the change of status of one or more {@link Partition} in a data flow run.
 */
public class PartitionStatusTransitionMessage extends DataFlowRunMessage {
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "Partition status changed";
    private final String runId;
    private final String originator;
    private final String reason;
    /**
     * Not final because the package constructor leaves these three null for the raw-data subclass,
     * which holds full partition snapshots instead.
     */
    private JobStatus oldStatus;
    private JobStatus newStatus;
    private String[] partitionIds;

    @JsonCreator // Constructor for Jackson deserialization ONLY
    private PartitionStatusTransitionMessage() {
        // Delegates to the package constructor, so every field starts null.
        this(null, null, null);
    }

    /**
     * Used by PartitionStatusTransitionRawDataMessage; statuses and partition ids stay null here.
     */
    PartitionStatusTransitionMessage(String runId, String originator, String reason) {
        this.runId = runId;
        this.originator = originator;
        this.reason = reason;
    }

    /**
     * Reached through Factory.createStatusTransitionMessage; the varargs array is stored as
     * passed, and a call with no ids gives an empty array, not null.
     */
    private PartitionStatusTransitionMessage(String runId, String originator, String reason,
                                             JobStatus oldStatus, JobStatus newStatus, String... partitionIds) {
        this.runId = runId;
        this.originator = originator;
        this.reason = reason;
        this.oldStatus = oldStatus;
        this.newStatus = newStatus;
        this.partitionIds = partitionIds;
    }

    @Override
    public String getRunId() {
        return runId;
    }

    @Override
    public String getMessageType() {
        // The raw-data subclass overrides this with its own label.
        return TYPE;
    }

    public JobStatus getOldStatus() {
        return oldStatus;
    }

    public JobStatus getNewStatus() {
        return newStatus;
    }

    public String getOriginator() { return originator; }

    public String getReason() { return reason; }

    public String[] getPartitionIds() {
        return partitionIds;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("runId", runId)
                .add("originator", originator)
                .add("reason", reason)
                .add("senderNodeId", getSenderNodeId())
                .add("oldStatus", oldStatus)
                .add("newStatus", newStatus)
                .add("partitions", partitionIds)
                .add("timestamp", getTimestamp())
                .omitNullValues()
                .toString();
    }

    public static class Factory {
        /**
         * Private so Factory serves only as a holder of static methods.
         */
        private Factory() {}

        /**
         * This variant of the message contains raw data about {@link Partition} states.
         * This message is suppressed from message logging output.
         */
        public static PartitionStatusTransitionRawDataMessage createRawDataMessage(final String runId,
                                                                                  final Class<?> originator,
                                                                                  final String reason,
                                                                                  final List<Partition> oldPartitionState, final List<Partition> newPartitionState) {
            // Same naming rule as EventDescription: an anonymous class, whose simple name is
            // empty, is shown by its full binary name.
            final String originatorClassName = StringUtils.isBlank(originator.getSimpleName()) ? originator.getName() : originator.getSimpleName();
            return new PartitionStatusTransitionRawDataMessage(runId, originatorClassName, reason, oldPartitionState, newPartitionState);
        }

        /**
         * This variant of the message is the default and contains only basic info about partition status change
         */
        public static PartitionStatusTransitionMessage createStatusTransitionMessage(final String runId,
                                                                                    final String originator,
                                                                                    final String reason,
                                                                                    final JobStatus oldStatus,
                                                                                    final JobStatus newStatus,
                                                                                    final String... partitionValues) {
            return new PartitionStatusTransitionMessage(runId, originator, reason, oldStatus, newStatus, partitionValues);
        }
    }
}
