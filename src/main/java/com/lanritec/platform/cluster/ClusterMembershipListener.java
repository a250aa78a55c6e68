/*
 * A pair of callbacks for membership changes, each given the member that joined or disconnected.
 */
package com.lanritec.platform.cluster;

/**
 * Told when members join or leave the cluster.
 */
public interface ClusterMembershipListener
{
  void onMemberJoin(ClusterMember aClusterMember);

  void onMemberDisconnect(ClusterMember aClusterMember);
}
