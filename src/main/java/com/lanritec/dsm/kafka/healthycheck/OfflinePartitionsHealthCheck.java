/*
 * Reports healthy only when the offline partition count is zero, and unhealthy for any other
 * count.
 */
package com.lanritec.dsm.kafka.healthycheck;

import com.lanritec.dsm.dnode.metric.MetricHealthCheck;

public class OfflinePartitionsHealthCheck extends MetricHealthCheck {
   public static String NAME = "OfflinePartitionsCheck";

   public OfflinePartitionsHealthCheck() {
      super(NAME);
   }

   @Override
   public Result check(Object offlinePartitionsCount) {
      // The argument must be a non-null Integer, since it is unboxed for the comparison.
      Integer count = (Integer) offlinePartitionsCount;

      if (count == 0) {
         return Result.healthy();
      }
      else {
         return Result.unhealthy("Offline partitions are not available for reading and writing.");
      }
   }
}
