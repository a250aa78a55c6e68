/*
 * Immutable pair of partition ID and offset, used as the base type for states kept in
 * PartitionOffsetInfo. equals compares the exact runtime class, so a base instance never equals a
 * subclass instance with the same fields. toString goes through createToStringHelper, which
 * subclasses override to append fields.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

class PartitionState {
  private static final String VERSION = ModuleVersion.register("$Id: $");

  private final int partitionID;
  private final long paritionOffset;

  PartitionState(int partitionID, long paritionOffset) {
    this.partitionID = partitionID;
    this.paritionOffset = paritionOffset;
  }

  public int getPartitionID() {
    return partitionID;
  }

  public long getParitionOffset() {
    return paritionOffset;
  }

  @Override
  public String toString() {
    return createToStringHelper().toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PartitionState that = (PartitionState) o;
    return partitionID == that.partitionID &&
            paritionOffset == that.paritionOffset;
  }

  @Override
  public int hashCode() {
    return Objects.hash(partitionID, paritionOffset);
  }

  /**
   * The helper uses the simple class name, so a base instance prints as PartitionState{id=3,
   * offset=1500}.
   */
  protected MoreObjects.ToStringHelper createToStringHelper() {
    return MoreObjects.toStringHelper(this)
                .add("id", partitionID)
                .add("offset", paritionOffset);
  }
}
