/*
 * Implements a cluster provider for a node that runs alone. initialize marks the local member info
 * as active, not a client, and bound to the local port, then creates a membership manager whose
 * only member is that local info. Shutting down the clustering technology does nothing but mark
 * the local member inactive, because getClusteringTechnologyInstance has nothing to stop. Asking
 * for member health status always throws.
 */
package com.lanritec.platform.cluster.internal;

import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMemberHealthStatus;
import com.lanritec.platform.diagnostic.Diagnostic;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import javax.inject.Inject;

/**
 * The provider of a node that runs on its own: the cluster is this node alone, with no clustering
 * technology behind it.
 */
public class StandaloneClusterProvider extends AbstractClusterProvider
{
  @Inject
  public StandaloneClusterProvider(Diagnostic aDiagnostic)
  {
    super(aDiagnostic);
  }

  @Override
  protected void initialize()
  {
    mLocalMemberInfo.setClientMode(false);
    mLocalMemberInfo.setPortNumber(mLocalPort);
    mLocalMemberInfo.setActiveState(true);
    // An existing manager is kept, so running initialize again updates the local member info but
    // does not replace the manager.
    if (mClusterMembershipManager == null)
    {
      mClusterMembershipManager = new StandaloneMembershipManager(this, mLocalMemberInfo);
    }
  }

  /**
   * A standalone node has no clustering technology instance.
   */
  @Override
  protected Object getClusteringTechnologyInstance()
  {
    return null;
  }

  @Override
  protected void shutdownClusteringTechnologyInstance()
  {
    mLocalMemberInfo.setActiveState(false);
  }

  @Override
  public ClusterMemberHealthStatus getLocalMemberHealthStatus()
  {
    // Every call throws, so code shared with clustered providers must not ask a standalone
    // provider for health status.
    throw new UnsupportedOperationException("A standalone node keeps no member health status");
  }

  /**
   * The members of a standalone cluster: the local member only.
   */
  static class StandaloneMembershipManager extends AbstractClusterMembershipManager
  {
    StandaloneMembershipManager(ClusterProvider aProvider, ClusterMember theLocalMember)
    {
      super(aProvider, theLocalMember);
    }

    @Override
    protected Collection<ClusterMember> getActiveClusterMembers()
    {
      // Returns a fresh mutable set on each call, so a caller that changes the result leaves the
      // local member untouched.
      return new java.util.HashSet<>(Collections.singleton(getLocalMember()));
    }

    @Override
    protected ClusterMember findMemberWithUUID(UUID uuid)
    {
      ClusterMember local = getLocalMember();
      // Any UUID other than the local member's, null included, gives null.
      return local.getUUID().equals(uuid) ? local : null;
    }
  }
}
