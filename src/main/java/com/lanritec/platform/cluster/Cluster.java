/*
 * Gives callers the cluster's manager and remote executor. A deprecated raw handle to the
 * underlying clustering object is also still offered, and new code goes through the other two.
 */
package com.lanritec.platform.cluster;

import com.lanritec.platform.cluster.management.ClusterManager;

/**
 * Entry point to the cluster: its manager and the executor that runs tasks on its members.
 */
public interface Cluster
{
  /**
   * The object of the underlying clustering technology.
   *
   * @deprecated callers should go through the manager and the remote executor instead.
   */
  @Deprecated
  Object getClusteringTechnologyInstance();

  ClusterRemoteExecutor getClusterRemoteExecutor();

  ClusterManager getClusterManager();
}
