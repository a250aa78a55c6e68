package com.lanritec.platform.cluster;

/**
 * A part of the cluster machinery that is started, can tell whether it is ready, and is shut
 * down with the cluster.
 */
public interface ClusterComponent
{
  /**
   * Whether the component has been started and is ready for use.
   */
  boolean isInitialized();

  /**
   * Stops the component and releases what it holds.
   */
  void shutdown();
}
