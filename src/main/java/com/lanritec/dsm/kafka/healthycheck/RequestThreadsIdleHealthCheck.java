/*
 * Reports request handler threads as unhealthy when their rounded idle fraction falls outside
 * [0,1] or below 0.3.
 */
package com.lanritec.dsm.kafka.healthycheck;

import com.lanritec.dsm.dnode.metric.MetricHealthCheck;

public class RequestThreadsIdleHealthCheck extends MetricHealthCheck {
   public static String NAME = "RequestThreadsIdleCheck";

   public RequestThreadsIdleHealthCheck() {
      super(NAME);
   }

   @Override
   public Result check(Object fractionOfTime) {
      // Rounds to two decimals, so 0.296 becomes 0.3 and passes while 0.294 becomes 0.29 and
      // fails. The argument must be a Double.
      double fraction = Math.round(((Double) fractionOfTime) * 100.0) / 100.0f;
      if (fraction < 0 || fraction > 1) {
         return Result.unhealthy(String.format("The average fraction of time the request handler threads are idle has abnormal value as %f not in expected range [0;1]", fraction));
      }
      else if (fraction < 0.3) {
         return Result.unhealthy(String.format("The average fraction of time the request handler threads are idle is too low %f", fraction));
      }
      else {
         return Result.healthy();
      }
   }
}
