/*
 * Holds the latest state of each partition of one queue processor, keyed by partition ID.
 * setPartition replaces any entry with the same ID and returns the replaced one, or null.
 * getPartitions and getPartitionInfo both return new map copies, so changes to a returned map do
 * not reach this object.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.google.common.collect.Maps;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

class PartitionOffsetInfo<T extends PartitionState>  {

  private static final String VERSION = ModuleVersion.register("$Id: $");


  private final Map<Integer, T> partitionInfo = Maps.newHashMap();
  private final String queueProcessorName;


  PartitionOffsetInfo(String queueProcessorName) {
    this.queueProcessorName = queueProcessorName;
  }

  String getQueueProcessorName() {
    return queueProcessorName;
  }

  Map<Integer, T> getPartitions() {
    return Maps.newHashMap(partitionInfo);
  }

  Optional<T> getPartition(int partitionId) {
    return Optional.ofNullable(partitionInfo.get(partitionId));
  }

  T setPartition(T partition) {
    return partitionInfo.put(partition.getPartitionID(), partition);
  }

  public Map<Integer, T> getPartitionInfo() {
    return new HashMap<>(partitionInfo);
  }
}
