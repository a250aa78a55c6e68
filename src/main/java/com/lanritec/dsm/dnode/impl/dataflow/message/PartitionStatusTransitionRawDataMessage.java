/*
 * Variant of the partition transition message that carries before-and-after snapshots of partition
 * states instead of a single status pair. The constructor turns each Partition list into a sorted,
 * immutable set of TrimmedPartitionData, keeping only the partition value string and the status.
 * canLog returns false, so message logging leaves it out, and its type label differs from the
 * parent's fixed one.
 */
package com.lanritec.dsm.dnode.impl.dataflow.message;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableSortedSet;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This variant of the {@link PartitionStatusTransitionMessage} contains raw data about the {@link Partition}
 * states.
 * This message is suppressed from message logging output.
 */
public class PartitionStatusTransitionRawDataMessage extends PartitionStatusTransitionMessage {
    private static final long serialVersionUID = 1L;
    private final ImmutableSortedSet<TrimmedPartitionData> oldPartitionState;
    private final ImmutableSortedSet<TrimmedPartitionData> newPartitionState;

    public PartitionStatusTransitionRawDataMessage(final String runId,
                                                   final String originator,
                                                   final String reason,
                                                   final List<Partition> oldPartitionState,
                                                   final List<Partition> newPartitionState) {
        // The parent's three-argument constructor leaves oldStatus, newStatus and partitionIds
        // null.
        super(runId, originator, reason);
        // Both lists must be non-null, since each is streamed.
        this.oldPartitionState = createSortedTrimmedPartitionSet(oldPartitionState);
        this.newPartitionState = createSortedTrimmedPartitionSet(newPartitionState);
    }

    private ImmutableSortedSet<TrimmedPartitionData> createSortedTrimmedPartitionSet(final List<Partition> partitions) {
        // Each partition is reduced to its value string, with the blank fallback of
        // getValuesOrBlank, and its status. ImmutableSortedSet.copyOf then orders the entries by
        // compareTo and drops any that compare equal. For example, entries a/S, b/S, a/S become
        // the two-element set a/S, b/S.
        return partitions
                .stream()
                .map(partition -> new TrimmedPartitionData(partition.getValuesOrBlank(), partition.getStatus()))
                .collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableSortedSet::copyOf));
    }

    /**
     * The current partition states
     */
    public ImmutableSortedSet<TrimmedPartitionData> getNewPartitionState() {
        return newPartitionState;
    }

    /**
     * The previous partition states
     */
    public ImmutableSortedSet<TrimmedPartitionData> getOldPartitionState() {
        return oldPartitionState;
    }

    @Override
    public String getMessageType() {
        // Distinct label from the parent's TYPE, so the raw-data variant can be told apart.
        return "Partition status changed data message";
    }

    @Override
    public boolean canLog() {
        // Suppresses logging of this message and its full partition snapshots.
        return false;
    }

    /**
     * Represents a {@link Partition} containing only its id and status
     */
    public static class TrimmedPartitionData implements Serializable, Comparable<TrimmedPartitionData> {
        private static final long serialVersionUID = 1L;
        private final String partitionId;
        private final JobStatus status;

        TrimmedPartitionData(String partitionId, JobStatus status) {
            this.partitionId = partitionId;
            this.status = status;
        }

        public JobStatus getStatus() {
            return status;
        }

        public String getPartitionId() {
            return partitionId;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof TrimmedPartitionData)) {
                return false;
            }
            final TrimmedPartitionData other = (TrimmedPartitionData) o;
            return other.getPartitionId().equals(getPartitionId()) && other.getStatus().equals(getStatus());
        }

        @Override
        public int hashCode() {
            return status.hashCode() + partitionId.hashCode();
        }

        @Override
        public int compareTo(final TrimmedPartitionData otherTrimmedPartitionData) {
            // Orders by partition id string first and compares status only for equal ids, so ids a
            // and b sort a before b whatever their statuses.
            return ComparisonChain.start().compare(partitionId, otherTrimmedPartitionData.partitionId)
                    .compare(status, otherTrimmedPartitionData.status)
                    .result();
        }
    }
}
