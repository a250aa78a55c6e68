/*
 * Maps a cluster member to the metrics lock name that member takes for the run, so the names of
 * all members can be collected and waited on.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.base.Function;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.servicediscovery.internal.Member;

/**
 * The name of the metrics lock of the run that a node takes, from the node's cluster member (whose
 * name is the node id).
 */
final class SingleCaseDataFlowLocksClosure5 implements Function<Member, String> {

  private final SingleCaseDFKey key;

  SingleCaseDataFlowLocksClosure5(SingleCaseDFKey key) {
    this.key = key;
  }

  @Override
  public String apply(Member member) {
    // The member's NAME attribute is combined with the run's key, so each node has its own metrics
    // lock name for the same run.
    return SingleCaseDataFlowLocks.access$600(member.getAttribute(ClusterMember.Attribute.NAME), key);
  }
}
