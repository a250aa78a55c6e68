/*
 * Reports network processors as unhealthy when their rounded idle fraction falls outside [0,1] or
 * below 0.3.
 */
package com.lanritec.dsm.kafka.healthycheck;

import com.lanritec.dsm.dnode.metric.MetricHealthCheck;

public class NetworkProcessorIdleHealthCheck extends MetricHealthCheck {
   public static String NAME = "NetworkProcessorsIdleCheck";

   public NetworkProcessorIdleHealthCheck() {
      super(NAME);
   }

   @Override
   public Result check(Object fractionOfTime) {
      // Rounds to one decimal, so 0.27 becomes 0.3 and passes while 0.24 becomes 0.2 and fails.
      // The argument must be a Double.
      double fraction = Math.round(((Double) fractionOfTime) * 10.0) / 10.0f;
      if (fraction < 0 || fraction > 1) {
         return Result.unhealthy(String.format("The average fraction of time the network processors are idle has abnormal value as %f not in expected range [0;1]", fraction));
      }
      else if (fraction < 0.3) {
         return Result.unhealthy(String.format("The average fraction of time the network processors are idle is too los %f", fraction));
      }
      else {
         return Result.healthy();
      }
   }
}
