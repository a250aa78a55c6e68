/*
 * Caches, per thread, the partition offsets loaded for a queue processor, so repeated lookups on
 * one thread read the database once. get loads through the DAO on first use and stores the result
 * in a ThreadLocal. clearPartitionInfo drops it so the next get reloads.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class DataFlowPartitionData {
  private DataFlowPartitionData() {

  }

  private static final String VERSION = ModuleVersion.register("$Id: $");
  private static ThreadLocal<PartitionOffsetInfo<DataFlowPartitionState>> partitionOffsetInfo = new ThreadLocal<>();

  /**
   * After the first call on a thread, the stored object is returned whatever queue processor name
   * is passed. If the DAO throws, nothing is stored and the next call loads again.
   */
  public static PartitionOffsetInfo<DataFlowPartitionState> get(String queueProcessorName, PublicAPI tools, DataFlowPartitionDAO dataFlowPartitionDAO) {
    PartitionOffsetInfo<DataFlowPartitionState> info = partitionOffsetInfo.get();
    if(null == info) {
      info = new PartitionOffsetInfo<>(queueProcessorName);
      final PartitionOffsetInfo<DataFlowPartitionState> offsetInfo = info;
      dataFlowPartitionDAO.getDataFlowPartitionState(tools, queueProcessorName)
                          .forEach(offsetInfo::setPartition);
      partitionOffsetInfo.set(info);
    }
    return info;
  }

  @VisibleForTesting
  static void clearPartitionInfo() {
    partitionOffsetInfo.remove();
  }
}
