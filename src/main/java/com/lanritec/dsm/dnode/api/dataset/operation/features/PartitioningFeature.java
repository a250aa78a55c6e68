/*
 * Abstract partitioning support for records of type T: subclasses build partitions from strings or
 * records, derive copies with a chosen selection, and stream the partitions available. Two shared
 * sentinel partitions, for all records and for empty, compare by identity, since neither class
 * overrides equals.
 */
package com.lanritec.dsm.dnode.api.dataset.operation.features;

import com.google.common.base.Optional;
import com.lanritec.dsm.dnode.api.stream.DataObservable;

import java.util.Collections;
import java.util.List;

public abstract class PartitioningFeature<T> implements Feature {

    public static final Partition ALL_RECORDS = new AllPartitions();
    public static final Partition EMPTY_PARTITION = new EmptyPartition();

    /**
     * Final, so every subclass reports PartitioningFeature.class as its kind, whatever its own
     * class.
     */
    @Override
    public final Class<? extends Feature> featureClass() {
        return PartitioningFeature.class;
    }

    public abstract Partition all();

    public abstract Partition partition(String partition);

    public abstract Optional<Partition> partition(T record);

    public abstract PartitioningFeature<T> withPartitions(Partition... partitions);

    public abstract DataObservable<? extends Partition> getAvailablePartitions(int requestedAmount);

    /**
     * Base version has no selection; subclasses that keep one override this.
     */
    public List<? extends Partition> getSelectedPartitions() {
        return Collections.emptyList();
    }

    /**
     * Partition which will not represent any data, but it's useful when initializing empty datasets
     *
     * @return partition
     * @see PartitioningFeature#EMPTY_PARTITION
     */
    public Partition empty() {
        return EMPTY_PARTITION;
    }

    /**
     * Renders as <all>; a separate class from EmptyPartition, so the two sentinels never compare
     * equal.
     */
    private static class AllPartitions implements Partition {

        @Override
        public String asString() {
            return "<all>";
        }
    }

    private static class EmptyPartition implements Partition {

        private static final String EMPTY = "<empty>";

        @Override
        public String asString() {
            return EMPTY;
        }
    }

    public interface Partition {

        String asString();
    }
}
