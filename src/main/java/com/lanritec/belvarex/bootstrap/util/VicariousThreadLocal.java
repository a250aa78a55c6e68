/*
 * Replaces ThreadLocal's per-thread storage: one static ThreadLocal gives every thread a plain key
 * object, shared by all instances, and each instance keeps its own weak map from those keys to
 * values. get, set and remove all look up the current thread's key and then work on the map.
 */
package com.lanritec.belvarex.bootstrap.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A ThreadLocal whose values are held by the VicariousThreadLocal object itself, not by the
 * threads. Each thread holds only a small key object of this (bootstrap) class; the values sit in
 * a map keyed weakly by those keys. So a pooled thread that outlives an application does not keep
 * the application's objects (and its class loader) alive, and a value goes when either its thread
 * or this object is no longer reachable.
 * <p>
 * Used like ThreadLocal: override initialValue(), and call get(), set() and remove(); subclasses
 * may also override get() and use super.get() and super.set().
 */
public class VicariousThreadLocal<T> extends ThreadLocal<T>
{
  /**
   * The key of the current thread; the only thing a thread itself refers to.
   */
  private static final ThreadLocal<Object> gThreadKey = new ThreadLocal<Object>()
  {
    @Override
    protected Object initialValue()
    {
      // A bare Object, so the thread's own map refers to nothing of the application's classes.
      return new Object();
    }
  };

  /**
   * The value of each thread, by thread key. Weak keys drop the entry once the thread is gone.
   */
  private final Map<Object, T> mValues = Collections.synchronizedMap(new WeakHashMap<Object, T>());

  public VicariousThreadLocal()
  {
    super();
  }

  /**
   * The current thread's value; on the thread's first call (or after remove()) the value of
   * initialValue() is stored and returned.
   */
  @Override
  public T get()
  {
    Object key = gThreadKey.get();
    synchronized (mValues)
    {
      // The synchronized map's lock is the wrapper itself, so containsKey and get here form one
      // step; testing containsKey rather than for null means a stored null is returned instead of
      // reinitialised.
      if (mValues.containsKey(key))
      {
        return mValues.get(key);
      }
    }
    T value = initialValue();
    mValues.put(key, value);
    return value;
  }

  /** Sets the current thread's value. */
  @Override
  public void set(T aValue)
  {
    mValues.put(gThreadKey.get(), aValue);
  }

  /** Removes the current thread's value, so the next get() calls initialValue() again. */
  @Override
  public void remove()
  {
    // Only this instance's entry goes; the thread keeps its key for other instances.
    mValues.remove(gThreadKey.get());
  }
}
