/*
 * Answers every executor call at once without contacting anything: node checks say no, single-node
 * calls return already-failed futures, and fan-out calls return an empty map.
 */
package com.lanritec.belvarex.cluster.internal;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ClusterExecutor;
import com.lanritec.belvarex.pub.session.Job;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The distributed executor of the PRCluster subsystem, which reaches no other node: no node can
 * be executed on, a job sent to one node fails, and a job sent to all or selected nodes runs
 * nowhere (an empty map of results).
 *
 * @deprecated
 */
@Deprecated
public class NullExecutor implements ClusterExecutor
{
  static private final String VERSION = ModuleVersion.register("$Id: NullExecutor.java $");

  @Override
  public boolean canExecuteOn(UUID aOtherNode)
  {
    // False for every node, this node included.
    return false;
  }

  @Override
  public <P extends Serializable, R extends Serializable> ListenableFuture<R> executeOnNode(
          Class<? extends Job<P, R>> aJobType, P aParameters, UUID aTargetNode)
  {
    // The future is already failed, so get throws an ExecutionException whose cause is this
    // UnsupportedOperationException, and callbacks run at once; the message names the job class
    // and node.
    return Futures.immediateFailedFuture(new UnsupportedOperationException(
            "Cannot execute " + aJobType.getName() + " on node " + aTargetNode + ": this cluster has no distributed executor"));
  }

  @Override
  public <P extends Serializable, R extends Serializable> ListenableFuture<R> startStopAgentOnNode(P aParameters, UUID aTargetNode)
  {
    return Futures.immediateFailedFuture(new UnsupportedOperationException(
            "Cannot start or stop an agent on node " + aTargetNode + ": this cluster has no distributed executor"));
  }

  @Override
  public <P extends Serializable, R extends Serializable> Map<String, ListenableFuture<R>> executeOnAllNodes(
          Class<? extends Job<P, R>> aJobType, P aParameters)
  {
    // An immutable empty map: a caller that waits on each future waits on none and finishes at
    // once, and cannot add entries.
    return Collections.emptyMap();
  }

  @Override
  public <P extends Serializable, R extends Serializable> Map<String, ListenableFuture<R>> executeOnSelectedNodes(
          Class<? extends Job<P, R>> aJobType, P aParameters, Set<UUID> aNodeIdFilter)
  {
    // The node filter is not read, even when it names nodes.
    return Collections.emptyMap();
  }
}
