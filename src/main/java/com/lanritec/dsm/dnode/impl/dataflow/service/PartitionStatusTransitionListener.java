/*
 * Turns a raw before-and-after snapshot of a run's partition statuses into grouped status
 * transition messages. Only raw data messages are handled; the old and new sorted sets are walked
 * in step, partitions whose status changed are grouped by their (from, to) status pair, and one
 * message is built per pair with the run id, originator, reason and the affected partition ids. A
 * non-empty result is handed to the data flow event listener for asynchronous handling inside a
 * PRPC context; any other message type is ignored.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.impl.dataflow.listener.DataFlowEventListener;
import com.lanritec.dsm.dnode.impl.dataflow.listener.Listener;
import com.lanritec.dsm.dnode.impl.dataflow.message.PartitionStatusTransitionMessage;
import com.lanritec.dsm.dnode.impl.dataflow.message.PartitionStatusTransitionRawDataMessage;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartitionStatusTransitionListener implements Listener<PartitionStatusTransitionMessage> {

    private static Logger log = LoggerFactory.getLogger(PartitionStatusTransitionListener.class);
    private final DataFlowEventListener dataFlowEventListener;

    @Inject
    public PartitionStatusTransitionListener(DataFlowEventListener dataFlowEventListener) {
        this.dataFlowEventListener = dataFlowEventListener;
    }

    @Override
    public void eventHappened(PartitionStatusTransitionMessage message) {
        if (message instanceof PartitionStatusTransitionRawDataMessage) {
            List<PartitionStatusTransitionMessage> messages = calculateStatusChangeMessageNeedsToBeSend((PartitionStatusTransitionRawDataMessage) message);
            if (!messages.isEmpty()) {
                tryToSendStatusTransitionMessages(messages);
            }
        }
    }

    /**
     * Example: old p1=A, p2=A, p3=B and new p1=B, p2=B, p3=B give one message [A -> B] for p1 and
     * p2, while p3 is dropped as unchanged.
     */
    List<PartitionStatusTransitionMessage> calculateStatusChangeMessageNeedsToBeSend(PartitionStatusTransitionRawDataMessage statusTransitionMessage) {
        SortedSet<PartitionStatusTransitionRawDataMessage.TrimmedPartitionData> oldPartitionState = statusTransitionMessage.getOldPartitionState();
        SortedSet<PartitionStatusTransitionRawDataMessage.TrimmedPartitionData> newPartitionState = statusTransitionMessage.getNewPartitionState();

        // Equal sizes let the paired walk consume both sets together; a mismatch throws before any
        // message is built.
        if (oldPartitionState.size() != newPartitionState.size()) {
            throw new IllegalStateException("Retrieved list after update is not the same size as original list");
        }

        ListMultimap<JobStatusTransition, PartitionStatusTransitionRawDataMessage.TrimmedPartitionData> statusTransitionMap =
            aggregateStatusTransitionAndPartitions(oldPartitionState, newPartitionState);
        return aggregatePartitionValues(statusTransitionMap, statusTransitionMessage.getRunId(), statusTransitionMessage.getOriginator(),
            statusTransitionMessage.getReason());
    }

    private void tryToSendStatusTransitionMessages(final List<PartitionStatusTransitionMessage> partitionStatusChanges) {
        // The returned true is not used by this class.
        ServiceHelper.executeInPrpcContext(new PrpcRunnable<Boolean>() {
            @Override
            public Boolean run(PublicAPI tools) {
                for (PartitionStatusTransitionMessage message : partitionStatusChanges) {
                    dataFlowEventListener.handleEventAsync(message);
                }
                return true;
            }
        });
    }

    /**
     * Called with the old state as the first argument and the new state as the second, regardless
     * of the parameter names.
     */
    private ListMultimap<JobStatusTransition, PartitionStatusTransitionRawDataMessage.TrimmedPartitionData>
    aggregateStatusTransitionAndPartitions(
        SortedSet<PartitionStatusTransitionRawDataMessage.TrimmedPartitionData> updatedPartitionList,
        SortedSet<PartitionStatusTransitionRawDataMessage.TrimmedPartitionData> partitionsWithStatusChanges
    ) {

        ListMultimap<JobStatusTransition, PartitionStatusTransitionRawDataMessage.TrimmedPartitionData> multimap = ArrayListMultimap.create();

        // Assume that the lists are sorted so we need to deal with them as with two pointers
        Iterator<PartitionStatusTransitionRawDataMessage.TrimmedPartitionData> partitionIteratorBefore = updatedPartitionList.iterator();
        // Pairing relies on both sets iterating in the same partition order; a differing id at any
        // step throws IllegalStateException.
        Iterator<PartitionStatusTransitionRawDataMessage.TrimmedPartitionData> partitionIteratorAfter = partitionsWithStatusChanges.iterator();
        // In case of any wrong order of sorting of the sets we can fail here, but this is ok because it is the programming error
        while (partitionIteratorBefore.hasNext() && partitionIteratorAfter.hasNext()) {
            PartitionStatusTransitionRawDataMessage.TrimmedPartitionData partitionBefore = partitionIteratorBefore.next();
            PartitionStatusTransitionRawDataMessage.TrimmedPartitionData partitionAfter = partitionIteratorAfter.next();

            if (!partitionBefore.getPartitionId().equals(partitionAfter.getPartitionId())) {
                throw new IllegalStateException(String.format("Partition status update resulted into non-equal partition values [%s -> %s]",
                    partitionBefore, partitionAfter));
            }

            JobStatus statusBefore = partitionBefore.getStatus();
            JobStatus statusAfter = partitionAfter.getStatus();

            if (statusBefore != statusAfter) {
                // Stores the old entry; ArrayListMultimap keeps insertion order per key, so ids in
                // each group follow the sorted set order.
                multimap.get(new JobStatusTransition(statusBefore, statusAfter)).add(partitionBefore);
            }
        }

        // Empty when no partition changed status, which eventHappened treats as nothing to send.
        return multimap;
    }

    private List<PartitionStatusTransitionMessage> aggregatePartitionValues(
        ListMultimap<JobStatusTransition, PartitionStatusTransitionRawDataMessage.TrimmedPartitionData> partitionStatusTransitions,
        String runId, String originator, String reason) {

        List<PartitionStatusTransitionMessage> partitionStatusChangeMessages = new ArrayList<>();

        for (Map.Entry<JobStatusTransition, Collection<PartitionStatusTransitionRawDataMessage.TrimmedPartitionData>>
            entry : partitionStatusTransitions.asMap().entrySet()) {

            // Each group becomes one array of partition ids for a single transition message.
            String[] partitionIds = entry.getValue().stream()
                .map(PartitionStatusTransitionRawDataMessage.TrimmedPartitionData::getPartitionId)
                .toArray(String[]::new);

            JobStatusTransition transition = entry.getKey();
            partitionStatusChangeMessages.add(PartitionStatusTransitionMessage.Factory.createStatusTransitionMessage(runId, originator,
                reason, transition.getStatusFrom(), transition.getStatusTo(), partitionIds));
        }
        return partitionStatusChangeMessages;
    }

    /**
     * Multimap key for a status change; two transitions are equal only when both statuses match
     * with ==.
     */
    static class JobStatusTransition {

        final JobStatus from;
        final JobStatus to;

        JobStatusTransition(JobStatus from, JobStatus to) {
            this.from = from;
            this.to = to;
        }

        JobStatus getStatusFrom() {
            return from;
        }

        JobStatus getStatusTo() {
            return to;
        }

        @Override
        public boolean equals(Object o) {

            if (!(o instanceof JobStatusTransition)) {
                return false;
            }

            JobStatusTransition transition = (JobStatusTransition) o;

            return (transition.from == this.from) && (transition.to == this.to);
        }

        @Override
        public int hashCode() {
            // Different weights for the two statuses usually give (A, B) and (B, A) different
            // hashes.
            return 7 * from.hashCode() + 31 * to.hashCode();
        }

        @Override
        public String toString() {
            return String.format("[%s -> %s]", from, to);
        }
    }

}
