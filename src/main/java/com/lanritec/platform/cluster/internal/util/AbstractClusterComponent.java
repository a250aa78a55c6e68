/*
 * Base for parts that follow a ClusterLifecycle. A subclass registers itself once it is set up.
 * The lifecycle then calls initialize on start and shutdown on shutting down, and each of these
 * toggles the initialized flag, so overrides should call super.
 */
package com.lanritec.platform.cluster.internal.util;

/**
 * A part of the cluster that follows its provider's lifecycle: it is initialized once the
 * provider has started and shut down when the provider shuts down.
 */
public abstract class AbstractClusterComponent
{
  private final ClusterLifecycle lifecycle;

  /**
   * Volatile, so isInitialized sees a change made by the thread that drives the lifecycle.
   */
  private volatile boolean initialized;

  protected AbstractClusterComponent(ClusterLifecycle aLifecycle)
  {
    lifecycle = aLifecycle;
  }

  /**
   * Registers this component with the lifecycle; call once the component is fully set up.
   */
  protected void registerComponentForClusterLifecycleEvents()
  {
    // If the lifecycle has already started, registering can run initialize at once, so every field
    // that initialize needs must be set before this call.
    lifecycle.register(this);
  }

  /**
   * Called when the provider has started.
   */
  protected void initialize()
  {
    initialized = true;
  }

  /**
   * Called when the provider shuts down.
   */
  protected void shutdown()
  {
    initialized = false;
  }

  public boolean isInitialized()
  {
    return initialized;
  }

  protected ClusterLifecycle getLifecycle()
  {
    return lifecycle;
  }
}
