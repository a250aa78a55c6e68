/*
 * Exposes the injected cluster provider, cluster manager and remote executor through the Cluster
 * interface and returns them as given. The deprecated accessor asks the provider for its raw
 * clustering object.
 */
package com.lanritec.platform.cluster.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.Cluster;
import com.lanritec.platform.cluster.ClusterRemoteExecutor;
import com.lanritec.platform.cluster.management.ClusterManager;

import javax.inject.Inject;

public class ClusterImpl implements Cluster {

  private static final String VERSION = ModuleVersion.register("$Id: $");
  private ClusterProvider clusterInternal;
  private ClusterManager clusterManager;
  private ClusterRemoteExecutor remoteExecutor;

  /**
   * All three collaborators come from injection, and nothing here checks them for null.
   */
  @Inject
  protected ClusterImpl(ClusterProvider clusterInternal, ClusterManager clusterManager, ClusterRemoteExecutor remoteExecutor) {
    this.clusterManager = clusterManager;
    this.clusterInternal = clusterInternal;
    this.remoteExecutor = remoteExecutor;
  }

  @Override
  @Deprecated
  public Object getClusteringTechnologyInstance() {
    return clusterInternal.getClusterObject();
  }

  @Override
  public ClusterRemoteExecutor getClusterRemoteExecutor() { return remoteExecutor; }

  @Override
  public ClusterManager getClusterManager() {
    return clusterManager;
  }
}
