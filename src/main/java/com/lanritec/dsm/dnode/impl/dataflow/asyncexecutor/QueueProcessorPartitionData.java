/*
 * Caches one PartitionOffsetInfo per thread. get loads it through the DAO on the first call and
 * then returns the cached value, ignoring qpName and tools, until clearPartitionInfo removes it.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

final class QueueProcessorPartitionData {
  private static final String VERSION = ModuleVersion.register("$Id: $");

  private static ThreadLocal<PartitionOffsetInfo<PartitionState>> partitionOffsetInfo = new ThreadLocal<>();

  static PartitionOffsetInfo<PartitionState> get(String qpName, PublicAPI tools, QueueProcessorPartitionDAO qpPartitionDAO) {
    PartitionOffsetInfo<PartitionState> info = partitionOffsetInfo.get();
    
    // A null here means this thread has no cached value yet, or it was cleared.
    if (info == null) {
      info = qpPartitionDAO.getPartitionOffsetInfo(tools, qpName);
      partitionOffsetInfo.set(info);
    }

    return info;
  }

  static void clearPartitionInfo() {
    partitionOffsetInfo.remove();
  }

  private QueueProcessorPartitionData() {

  }
}
