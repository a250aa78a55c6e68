/*
 * Reports healthy only when the under-replicated partition count is zero, and unhealthy for any
 * other count.
 */
package com.lanritec.dsm.kafka.healthycheck;

import com.lanritec.dsm.dnode.metric.MetricHealthCheck;

public class UnderReplicatedPartitionsHealthCheck extends MetricHealthCheck {
   public static String NAME = "UnderReplicatedPartitionsCheck";

   public UnderReplicatedPartitionsHealthCheck() {
      super(NAME);
   }

   @Override
   public Result check(Object underReplicatedPartitionsCount) {
      // The argument must be a non-null Integer, since it is unboxed for the comparison.
      Integer count = (Integer) underReplicatedPartitionsCount;

      if (count == 0) {
         return Result.healthy();
      }
      else {
         return Result.unhealthy("Exist under replicated partitions.");
      }
   }
}
