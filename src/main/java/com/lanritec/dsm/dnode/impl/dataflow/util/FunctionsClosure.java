/*
 * A Guava Function that copies one source partition, with its position, into a run partition bound
 * to the run id given at construction. It keeps no other state, so one instance can map every
 * partition of a run.
 */
package com.lanritec.dsm.dnode.impl.dataflow.util;

import com.google.common.base.Function;
import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.metrics.JobStatus;
import com.lanritec.dsm.dnode.impl.dataflow.model.Partition;

/**
 * Turns a partition of a data flow's source into a new partition of the run, to be read from the
 * partition's starting position.
 */
class FunctionsClosure implements Function<DataFlow.PartitionWithPosition, Partition> {

    private final String runId;

    FunctionsClosure(String runId) {
        this.runId = runId;
    }

    @Override
    public Partition apply(DataFlow.PartitionWithPosition source) {
        String values = source.getPartition().asString();
        // A null description selects the two-argument builder instead of passing null on.
        Partition.PartitionBuilder builder = source.getDescription() == null
                ? Partition.builder(runId, values)
                : Partition.builder(runId, values, source.getDescription());
        // A null position leaves the last ids null; every partition built here starts in status
        // NEW.
        return builder
                .withLastIds(source.getPosition() == null ? null : source.getPosition().asString())
                .withStatus(JobStatus.NEW)
                .build();
    }
}
