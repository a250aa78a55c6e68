/*
 * Holds the current lifecycle state and passes each real change on to the registered components,
 * ignoring a repeated setting of the same state. Components are kept in a copy-on-write list, so a
 * registration during a transition does not disturb the loop. A component that throws a
 * RuntimeException is logged and skipped, so the remaining components still run.
 */
package com.lanritec.platform.cluster.internal.util;

import com.lanritec.belvarex.priv.LogHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the state of a cluster provider and runs the registered components' initialize on start
 * and shutdown on shutting down, in the order they registered.
 */
public class DefaultClusterLifecycle implements ClusterLifecycle
{
  private static final LogHelper oLog = new LogHelper(DefaultClusterLifecycle.class);

  private volatile ClusterLifecycleState state = ClusterLifecycleState.NOT_STARTED;

  private final List<AbstractClusterComponent> components = new CopyOnWriteArrayList<>();

  @Override
  public ClusterLifecycleState getState()
  {
    return state;
  }

  @Override
  public void setLifecycleState(ClusterLifecycleState aState)
  {
    ClusterLifecycleState previous;
    // The read and write happen together under the lock, so when two callers set the same new
    // state only one of them sees a different previous state and runs the components.
    synchronized (this)
    {
      previous = state;
      state = aState;
    }
    if (previous == aState)
    {
      return;
    }
    // The loop walks the list as it was when the loop began, so a component registered meanwhile
    // is not called here. Moving to NOT_STARTED changes the state but calls nothing.
    for (AbstractClusterComponent component : components)
    {
      try
      {
        if (aState == ClusterLifecycleState.STARTED)
        {
          component.initialize();
        }
        else if (aState == ClusterLifecycleState.SHUTTING_DOWN)
        {
          component.shutdown();
        }
      }
      catch (RuntimeException e)
      {
        oLog.error("Cluster component " + component.getClass().getName() + " failed on " + aState, e);
      }
    }
  }

  @Override
  public boolean hasStarted()
  {
    return state == ClusterLifecycleState.STARTED;
  }

  @Override
  public void register(AbstractClusterComponent aComponent)
  {
    components.add(aComponent);
    // A component added while the state is STARTED is initialized at once on the caller's thread,
    // and an exception it throws here reaches the caller rather than being logged.
    if (hasStarted())
    {
      aComponent.initialize();
    }
  }
}
