/*
 * The contract between a cluster provider and its components: the provider moves the state through
 * ClusterLifecycleState values, and an implementation passes each change on to the registered
 * components.
 */
package com.lanritec.platform.cluster.internal.util;

/**
 * The lifecycle of a cluster provider. Components registered with it are initialized when the
 * provider has started and shut down when it begins to shut down.
 */
public interface ClusterLifecycle
{
  ClusterLifecycleState getState();

  /**
   * Moves the lifecycle to the given state and tells the registered components.
   */
  void setLifecycleState(ClusterLifecycleState aState);

  /**
   * @return true while the provider is started
   */
  boolean hasStarted();

  /**
   * Registers a component; one registered while the provider is started is initialized at once.
   */
  void register(AbstractClusterComponent aComponent);
}
