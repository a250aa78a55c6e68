/*
 * Partitions ClipboardPage records with DataPartition values, where the key-less partition stands
 * for all data and is used for both all() and empty(). A record's partition is known only when
 * exactly one partition is selected. Available partitions come from a GetPartitionsOperation
 * looked up by name on the Operational, falling back to a stream holding just the all-partition.
 * withPartitions returns new instances and leaves this one unchanged.
 */
package com.lanritec.dsm.dnode.api.dataset.operation.features;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.lanritec.dsm.dnode.api.Operational;
import com.lanritec.dsm.dnode.api.data.DataPartition;
import com.lanritec.dsm.dnode.api.dataset.operation.GetPartitionsOperation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.List;

public class LegacyPartitioningFeature extends PartitioningFeature<ClipboardPage> {

    /**
     * DataPartition with an empty map; withPartitions also treats it as meaning no selection.
     */
    private static final DataPartition ALL = new DataPartition(ImmutableMap.of());

    private final Operational operational;
    private final Partition[] partitions;

    public LegacyPartitioningFeature(Operational operational, Partition... partitions) {
        this.operational = operational;
        this.partitions = partitions;
    }

    @Override
    public Partition all() {
        return ALL;
    }

    @Override
    public Partition empty() {
        return all();
    }

    @Override
    public Partition partition(String partition) {
        return DataPartition.fromString(partition);
    }

    @Override
    public Optional<Partition> partition(ClipboardPage record) {
        // The record itself is not inspected: exactly one non-null selected partition gives that
        // partition, while zero, several, a null entry or a null array give absent.
        return partitions != null && partitions.length == 1 && partitions[0] != null ? Optional.of(partitions[0]) : Optional.absent();
    }

    @Override
    public PartitioningFeature<ClipboardPage> withPartitions(Partition... partitions) {
        // An empty argument list, or the all-partition alone, gives an instance with an empty
        // selection; for example withPartitions(ALL) then reports getSelectedPartitions() as [].
        if (partitions.length == 0 || (partitions.length == 1 && ALL.equals(partitions[0]))) {
            return new LegacyPartitioningFeature(operational);
        } else {
            return new LegacyPartitioningFeature(operational, partitions);
        }
    }

    @Override
    public DataObservable<? extends Partition> getAvailablePartitions(int requestedAmount) {
        // Looked up by this literal name; when nothing is registered under it, the fallback below
        // is used.
        GetPartitionsOperation getPartitions = (GetPartitionsOperation) operational.getOperationByName("GetPartitionsOperation");
        if (getPartitions != null) {
            return getPartitions.getPartitions();
        }
        return DataObservables.create(ALL);
    }

    @Override
    public List<DataPartition> getSelectedPartitions() {
        // Any entry that is not a DataPartition, such as PartitioningFeature.ALL_RECORDS, aborts
        // the whole call with IllegalArgumentException instead of being skipped.
        List<DataPartition> casted = new ArrayList<>(partitions.length);
        for (Partition partition : partitions) {
            if (partition instanceof DataPartition) {
                casted.add((DataPartition) partition);
            } else {
                throw new IllegalArgumentException("Only DataPartition is supported, but was " + partition.getClass());
            }
        }
        return casted;
    }

    public Operational getOperational() {
        return operational;
    }
}
