package com.lanritec.platform.cluster.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.cluster.ClusterMember;
import com.lanritec.platform.cluster.ClusterMemberHealthStatus;
import com.lanritec.platform.cluster.internal.util.ClusterLifecycle;
import com.lanritec.platform.cluster.internal.util.ClusterMembershipManager;

/**
 * Contract for a clustering backend: start, shutdown, local member info and access to the raw
 * instance.
 */
public interface ClusterProvider {
  /**
   * Source version.
   */
  String VERSION = ModuleVersion.register("$Id: ClusterInternal.java 203443 2016-07-14 09:34:06Z jsmith $");

  /**
   * Starts the cluster.
   *
   * @param clusterConfig a {@link ClusterConfiguration}
   */
  void start(final ClusterConfiguration clusterConfig);

  /**
   * Shutdown the cluster.
   */
  void shutdown();

  /**
   * Return the description of the {@link ClusterMember local member}.
   * 
   * @return a {@link ClusterMember object}.
   */
  ClusterMember getLocalMember();

  /**
   * @return the membership manager
   */
  ClusterMembershipManager getMembershipManager();

  /**
   * Returns raw internal representation of the clustering technology instance.
   * 
   * @return a raw instance.
   */
  <T> T getClusterObject();

  /**
   * Access to the lifecycle helper of the running cluster.
   */
  ClusterLifecycle getClusterLifecycle();

  ClusterConfiguration getConfiguration();

  /**
   * Implementations may ignore the name when the cluster is not running.
   */
  void setNameForLocalMember(String aName);
  
  /**
   * Implementations may throw UnsupportedOperationException.
   */
  public ClusterMemberHealthStatus getLocalMemberHealthStatus();
}
