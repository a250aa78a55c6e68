/*
 * Partition state that adds a processed-record count to the ID and offset held by PartitionState.
 * Equality, hashing and toString are all extended to include the count.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

class DataFlowPartitionState extends PartitionState {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final long recordsProcessed;

  DataFlowPartitionState(int partitionId, long recordsProcessed, long partitionOffset) {
    super(partitionId, partitionOffset);
    this.recordsProcessed = recordsProcessed;
  }

  public long getRecordsProcessed() {
    return recordsProcessed;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The exact class and the ID and offset must match before the count is compared, so states
    // that differ only in count are unequal.
    if (!super.equals(o)) {
      return false;
    }
    DataFlowPartitionState that = (DataFlowPartitionState) o;
    return recordsProcessed == that.recordsProcessed;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), recordsProcessed);
  }

  /**
   * Appends the count after the base fields, e.g. DataFlowPartitionState{id=3, offset=1500,
   * records-processed=42}.
   */
  @Override
  protected MoreObjects.ToStringHelper createToStringHelper() {
    return super.createToStringHelper()
                .add("records-processed", recordsProcessed);
  }
}
