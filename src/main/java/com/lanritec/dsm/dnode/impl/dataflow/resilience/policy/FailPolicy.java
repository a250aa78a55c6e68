package com.lanritec.dsm.dnode.impl.dataflow.resilience.policy;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Checks, based on the error counts, if a run should be failed.
 */
public interface FailPolicy {

  /**
   * Checks if a run should be failed.
   *
   * @param tools tier 3 IF methods
   * @param runId run id
   * @return fail policy result
   */
  FailPolicyResult checkRun(PublicAPI tools, String runId);
}
