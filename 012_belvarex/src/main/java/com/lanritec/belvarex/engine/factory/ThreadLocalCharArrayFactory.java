package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalFactory;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;

/**
 * NOT MT SAFE! (example: cleanupForThisThread can be called by another thread)
 */

public class ThreadLocalCharArrayFactory extends AbstractThreadLocalFactory
{
  public static final String COPYRIGHT = "Copyright (c) 2005 Acme Software";
  public static final String VERSION   = ModuleVersion.register("$Id: ThreadLocalCharArrayFactory.java,v 1.2 2006/04/26 21:10:56 devuser Exp $");

  // ===================< Logging >===================

  private static final LogHelper oLog = new LogHelper(ThreadLocalCharArrayFactory.class);

  /**
   * Each thread keeps at most one cached array of mArraySize chars, created from CharArrayFactory
   * on that thread's first get.
   */
  private static class LocalFactory extends ThreadLocal
  {
    final private ThreadLocalCharArrayFactory owner;
    final int mArraySize;

    public LocalFactory(ThreadLocalCharArrayFactory owner, int aArraySize)
    {
      this.owner = owner;
      mArraySize = aArraySize;
    }

    protected Object initialValue()
    {
      // The first array for a thread comes from the shared factory, so it is counted as a
      // non-thread-local use.
      ++owner.mNonThreadLocalFactoryUseCount;
      // first use for this thread
      return CharArrayFactory.acquire(mArraySize);
    }
  };

  private final LocalFactory mFactory;

  public ThreadLocalCharArrayFactory(String aOwner, int aArraySize)
  {
    super(aOwner);
    mFactory = new LocalFactory(this, aArraySize);
    // Incremented once per factory instance, not once per thread that uses it.
    mActiveThreadCount++;
  }

  /**
   * Needs to be called by threads at the end of every user.  Otherwise,
   * the "owning" factory will wonder where there arrays are, when it leaks.
   */
  public void cleanupForThisThread()
  {
    // If the slot was never touched, this get creates a fresh array through initialValue and then
    // releases it at once.
    char[] array = (char[])mFactory.get();
    if ( array != null )
    {
      ++mCleanedUpThreadCount;
      CharArrayFactory.release(array);
      mFactory.set(null);
    }
  }

  public char[] acquire(int aDesiredSize)
  {
    ++mAcquireCount;
    // A request larger than the cached size goes straight to CharArrayFactory; smaller requests
    // may receive the longer cached array.
    if ( aDesiredSize > mFactory.mArraySize )
    {
      ++mNonThreadLocalFactoryUseCount;
      return CharArrayFactory.acquire(aDesiredSize);
    }

    char[] array = (char[]) mFactory.get();

    if ( array == null )
    {
      ++mNonThreadLocalFactoryUseCount;
      return CharArrayFactory.acquire(aDesiredSize);
    }
    else
    {
      // The slot is cleared so a second acquire before release cannot hand out the same array
      // twice.
      mFactory.set(null); // simple and sweet from clients standpoint.
      return array;
    }
  }

  public char[] acquire()
  {
    return acquire(mFactory.mArraySize);
  }

  public void release(char[] aArrayToReturn)
  {
    // An empty slot keeps the returned array only when it is at least mArraySize long, so an
    // oversized array can end up cached and later returned for smaller requests.
    if ( mFactory.get() == null
         && ( aArrayToReturn == null || aArrayToReturn.length >= mFactory.mArraySize ) )
    {
      mFactory.set(aArrayToReturn);
    }
    else
    { // already one in threadLocal slot, use normal factory
      CharArrayFactory.release(aArrayToReturn);
    }
  }

}
