/*
 * Counts lock holds per owner for the current Java thread: acquireLock adds one, releaseLock takes
 * one away and drops the owner at the last hold, and getHeldLockCount sums them. For example, A
 * acquired twice and B once gives 3. A call only affects the calling thread's map, so a lock must
 * be released on the thread that acquired it.
 */
package com.lanritec.belvarex.session.external;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Registry, per Java thread, of the engine locks (thread and requestor locks) the thread holds:
 * each acquire counts one hold of the lock's owner, each release takes one away.
 */
public class PRLockRegistryContainer
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Owners are compared by reference, not by equals, so two equal but distinct owner objects are
   * counted apart.
   */
  private static final ThreadLocal<Map<Object, Integer>> mHeldLocks = new ThreadLocal<Map<Object, Integer>>()
  {
    @Override
    protected Map<Object, Integer> initialValue()
    {
      return new IdentityHashMap<Object, Integer>();
    }
  };

  public static void acquireLock(Object aLockOwner)
  {
    Map<Object, Integer> held = mHeldLocks.get();
    Integer count = held.get(aLockOwner);
    held.put(aLockOwner, count == null ? 1 : count + 1);
  }

  /**
   * The number of lock holds the current Java thread has registered.
   */
  public static int getHeldLockCount()
  {
    int count = 0;
    for (Integer holds : mHeldLocks.get().values())
    {
      count += holds;
    }
    return count;
  }

  public static void releaseLock(Object aLockOwner)
  {
    Map<Object, Integer> held = mHeldLocks.get();
    Integer count = held.get(aLockOwner);
    // Releasing an owner that is not held does nothing, and the last hold removes the entry.
    if (count == null || count <= 1)
    {
      held.remove(aLockOwner);
    }
    else
    {
      held.put(aLockOwner, count - 1);
    }
  }
}
