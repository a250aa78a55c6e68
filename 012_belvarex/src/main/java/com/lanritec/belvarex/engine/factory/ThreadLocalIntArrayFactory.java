package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalFactory;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;

/**
 * NOT MT SAFE! (example: cleanupForThisThread can be called by another thread)
 */

public class ThreadLocalIntArrayFactory extends AbstractThreadLocalFactory
{
  public static final String COPYRIGHT = "Copyright (c) 2005 Acme Software";
  public static final String VERSION   = ModuleVersion.register("$Id: ThreadLocalIntArrayFactory.java,v 1.2 2006/04/26 21:10:56 devuser Exp $");

  // ===================< Logging >===================

  private static final LogHelper oLog = new LogHelper(ThreadLocalIntArrayFactory.class);

  /**
   * Each thread keeps at most one cached int array of mArraySize, created from IntArrayFactory on
   * that thread's first get.
   */
  private static class LocalFactory extends ThreadLocal
  {
    final private ThreadLocalIntArrayFactory owner;
    final int mArraySize;

    public LocalFactory(ThreadLocalIntArrayFactory owner, int aArraySize)
    {
      this.owner = owner;
      mArraySize = aArraySize;
    }

    protected Object initialValue()
    {
      // The first array for a thread comes from the shared factory, so it counts as a
      // non-thread-local use.
      ++owner.mNonThreadLocalFactoryUseCount;
      // first use for this thread
      return IntArrayFactory.acquire(mArraySize);
    }
  };

  private final LocalFactory mFactory;

  public ThreadLocalIntArrayFactory(String aOwner, int aArraySize)
  {
    super(aOwner);
    mFactory = new LocalFactory(this, aArraySize);
    // Incremented once per factory instance, not per thread.
    mActiveThreadCount++;
  }

  /**
   * Needs to be called by threads at the end of every user.  Otherwise,
   * the "owning" factory will wonder where there arrays are, when it leaks.
   */
  public void cleanupForThisThread()
  {
    // An untouched slot triggers initialValue here, so one array is created and then released
    // straight away.
    int[] array = (int[])mFactory.get();
    if ( array != null )
    {
      ++mCleanedUpThreadCount;
      IntArrayFactory.release(array);
      mFactory.set(null);
    }
  }

  public int[] acquire(int aDesiredSize)
  {
    ++mAcquireCount;
    // Oversized requests bypass the cache; smaller ones may receive the longer cached array.
    if ( aDesiredSize > mFactory.mArraySize )
    {
      ++mNonThreadLocalFactoryUseCount;
      return IntArrayFactory.acquire(aDesiredSize);
    }

    int[] array = (int[]) mFactory.get();

    if ( array == null )
    {
      ++mNonThreadLocalFactoryUseCount;
      return IntArrayFactory.acquire(aDesiredSize);
    }
    else
    {
      // The slot is cleared so the same array is never handed out twice before it is released.
      mFactory.set(null); // simple and sweet from clients standpoint.
      return array;
    }
  }

  public int[] acquire()
  {
    return acquire(mFactory.mArraySize);
  }

  public void release(int[] aArrayToReturn)
  {
    // An empty slot keeps the returned array only when it is at least mArraySize long.
    if ( mFactory.get() == null && aArrayToReturn.length >= mFactory.mArraySize )
    {
      mFactory.set(aArrayToReturn);
    }
    else
    { // already one in threadLocal slot, use normal factory
      IntArrayFactory.release(aArrayToReturn);
    }
  }

}
