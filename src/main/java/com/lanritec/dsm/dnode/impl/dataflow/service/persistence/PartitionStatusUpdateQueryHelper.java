/*
 * Wraps a partition update so that a listener sees the partitions both before and after it. Each
 * execute call builds a PartitionStatusUpdateQuery. That query reloads the given partitions
 * through refreshPartitions, runs the caller's query and reloads them again. The helper then
 * passes both snapshots, the run id and the EventDescription to the PartitionsChangedListener. Its
 * only state is the two collaborators fixed at construction, so calls do not share per-update
 * data.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.persistence;

import com.google.common.collect.ImmutableList;
import com.lanritec.dsm.dnode.impl.dataflow.message.EventDescription;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

public class PartitionStatusUpdateQueryHelper {

    /**
     * Receives immutable copies of the two snapshots, taken for the same run id and partitions.
     */
    public interface PartitionsChangedListener {
        void onChange(String runId, ImmutableList<Partition> before, ImmutableList<Partition> after, EventDescription eventDescription);
    }

    private final PartitionPersistence partitionPersistence;
    private final PartitionsChangedListener partitionsChangedListener;

    public PartitionStatusUpdateQueryHelper(PartitionPersistence partitionPersistence, PartitionsChangedListener partitionsChangedListener) {
        this.partitionPersistence = partitionPersistence;
        this.partitionsChangedListener = partitionsChangedListener;
    }

    /**
     * The result of the Runnable is discarded. If the query throws, the exception leaves
     * executeQuery before onChange, so the listener is not told.
     */
    public void executeUpdate(PublicAPI tools, Runnable query, String runId, EventDescription eventDescription, Partition... partitions) {
        PartitionStatusUpdateQuery statusQuery = new PartitionStatusUpdateQuery(runId, query, partitions);
        statusQuery.executeQuery(tools, partitionPersistence);
        partitionsChangedListener.onChange(runId, ImmutableList.copyOf(statusQuery.getStateBefore()), ImmutableList.copyOf(statusQuery.getStateAfter()), eventDescription);
    }

    /**
     * The listener is notified before the result is checked. A query that supplies null still
     * reports the change and only then throws IllegalStateException.
     */
    public int executeUpdateWithResult(PublicAPI tools, Supplier<Integer> query, String runId, EventDescription eventDescription, Partition... partitions) {
        PartitionStatusUpdateQuery statusQuery = new PartitionStatusUpdateQuery(runId, query, partitions);
        Optional<Integer> queryResult = statusQuery.executeQuery(tools, partitionPersistence);
        partitionsChangedListener.onChange(runId, ImmutableList.copyOf(statusQuery.getStateBefore()), ImmutableList.copyOf(statusQuery.getStateAfter()), eventDescription);
        return queryResult.orElseThrow(() -> new IllegalStateException("No result returned from query: " + eventDescription + " for run " + runId));
    }

    /**
     * Holds one update's query and its two snapshots, and is used once per execute call.
     */
    private static class PartitionStatusUpdateQuery {
        private final String runId;

        private final Partition[] partitions;
        /**
         * Both snapshots stay null until executeQuery runs, so the getters return null before
         * then.
         */
        private List<Partition> stateBefore;
        private List<Partition> stateAfter;
        private final Supplier<Integer> query;

        /**
         * Adapts a Runnable into a Supplier that returns null, which makes executeQuery yield an
         * empty Optional.
         */
        PartitionStatusUpdateQuery(String runId, Runnable query, Partition... partitions) {
            this(runId, (() -> {
                query.run();
                return null;
            }), partitions);
        }

        PartitionStatusUpdateQuery(String runId, Supplier<Integer> query, Partition... partitions) {
            this.runId = runId;
            this.query = query;
            this.partitions = partitions;
        }

        /**
         * Order matters: the before snapshot is read ahead of query.get() and the after snapshot
         * follows it, both for the same run id and partitions. Reordering would make the
         * listener's before and after views identical.
         */
        Optional<Integer> executeQuery(PublicAPI tools, PartitionPersistence partitionPersistence) {
            stateBefore = partitionPersistence.refreshPartitions(runId, partitions).await(tools);
            Integer queryResult = query.get();
            stateAfter = partitionPersistence.refreshPartitions(runId, partitions).await(tools);
            return Optional.ofNullable(queryResult);
        }

        private List<Partition> getStateBefore() {
            return stateBefore;
        }

        private List<Partition> getStateAfter() {
            return stateAfter;
        }
    }
}
