/*
 * DefaultClusterLifecycle calls components only on STARTED and SHUTTING_DOWN.
 */
package com.lanritec.platform.cluster.internal.util;

/**
 * The states a cluster provider passes through: not started, started (joined), shutting down.
 */
public enum ClusterLifecycleState
{
  NOT_STARTED,
  STARTED,
  SHUTTING_DOWN
}
