/*
 * Manages a requestor's named PRThreads and the lock that binds the requestor to one Java thread
 * at a time. Threads live in mThreads by name and are built on demand by getOrCreateThread.
 * setProcessingThread and clearProcessingThread put one of them into ThreadContainer and take it
 * out. lockAcquire or lockAttempt records the owner in mJavaThread, and the release that drops the
 * last hold nulls it and clears the processing thread.
 */
package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.LogMessage;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public abstract class RequestorThreadSync extends RequestorPageDir
{

  public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: RequestorThreadSync.java,v 1.11 2006/06/06 19:45:36 rroe Exp $");

  /**
   * Clears the container only when its current PRThread has this requestor's id. A thread owned by
   * another requestor stays in place and is logged with a stack trace.
   */
  public final synchronized void clearProcessingThread()
  {
    PRThread oldThread = ThreadContainer.get();
    String threadName;
    if (oldThread != null)
    {
      threadName = oldThread.getName();
      if (mId.equals(oldThread.getRequestor().getId()))
      {
        ThreadContainer.clear();
      }
      else
      {
        oLog.error(new StringBuffer().append("clearProcessingThread: Requestor ").append(mId).append(" was using PRThread (").append(threadName).append(") owned by requestor ").append(oldThread.getRequestor().getId()).append(" (ThreadContainer NOT cleared)\n").append(StackTrace.getStackTrace()).toString());
      }
    }
  }

  public final synchronized PRThread getOrCreateThread(String aName)
  {
    return getOrCreateThread(aName, true);
  }

  /**
   * On a miss, saved context is read from the database only if aLookupDB is true and the
   * passivation setting is not "Never" in any case; otherwise the new thread gets a null context.
   * The last-access time is updated on hits and misses alike.
   */
  public final synchronized PRThread getOrCreateThread(String aName, boolean aLookupDB)
  {
    PRThread theThread = (PRThread) mThreads.get(aName);
    if (theThread == null)
    {
      Map theContext = null;
      if (aLookupDB && !RequestorPassivation.getPassivationSetting().equalsIgnoreCase("Never"))
      {
        theContext = PRNodeImpl.readThreadFromDB(mId, aName);
      }
      theThread = PRThreadImpl.acquire(mThisImpl, aName, theContext);
      theThread.getThreadPage().putString("pxThreadName", aName);
      mThreads.put(aName, theThread);
      // The alert needs an exact match, so with a threshold of 20 it is logged when the 20th
      // PRThread is created but not for the 21st.
      int alertCount = getThreadCount();
      if (gPRThreadCountAlertEnabled && alertCount == gPRThreadCountAlertThreshold)
      {
        String userid;
        if (mAuthentication != null)
        {
          userid = mAuthentication.getUserName();
          if (userid != null)
          {
            LogContext.put("userid", userid);
          }
        }

        oLog.alert(new LogMessage("PEGA0018", StringUtils.concat(0, "The requestor ", mId, " has exceeded the PRThread count threshold by creating the PRThread ", aName, "; there are now ", String.valueOf(alertCount), " PRThreads in the requestor."), alertCount, gPRThreadCountAlertThreshold - 1));
      }
    }
    ((PRThreadImpl) theThread).updateLastAccess();

    return theThread;
  }

  public final synchronized PRThread getThread(String aName)
  {
    return getThread(aName, true);
  }

  /**
   * With aUpdateLastAccess false this is a plain lookup that never creates anything, even
   * "STANDARD". With it true, a missing "STANDARD" is created with database lookup, and other
   * missing names return null.
   */
  public final synchronized PRThread getThread(String aName, boolean aUpdateLastAccess)
  {
    PRThread theThread = (PRThread) mThreads.get(aName);

    if (aUpdateLastAccess)
    {
      if (theThread == null && "STANDARD".equals(aName))
      {
        theThread = getOrCreateThread(aName);
      }
      if (theThread != null)
      {
        ((PRThreadImpl) theThread).updateLastAccess();
      }
    }
    return theThread;
  }

  public final String getLastThreadName()
  {
    return mLastThreadName;
  }

  public final Set getThreadNames()
  {
    return Collections.synchronizedSet(mThreads.keySet());
  }

  public final int getThreadCount()
  {
    return mThreads.size();
  }

  /**
   * The counter advances on every try. At 3 with autoThread3 taken, the result is autoThread4 and
   * the counter ends at 5. The name is not put into mThreads here.
   */
  public final synchronized String getUniqueThreadName()
  {
    String proposedName = "";
    do
    {
      proposedName = new StringBuffer().append("autoThread").append(mThreadNameSequence++).toString();
    }
    while (mThreads.containsKey(proposedName));

    return proposedName;
  }

  /**
   * Returns false for null, for a name absent from mThreads, or for a thread with another
   * requestor's id; that last case is logged. On success the name becomes mLastThreadName.
   */
  public final synchronized boolean setProcessingThread(PRThread aThread)
  {
    if (aThread == null)
    {
      return false;
    }

    String threadName = aThread.getName();
    if (mThreads.containsKey(threadName))
    {
      if (mId.equals(aThread.getRequestor().getId()))
      {
        ThreadContainer.put(aThread);
        mLastThreadName = threadName;
        return true;
      }

      oLog.error(new StringBuffer().append("setProcessingThread: Requestor ").append(mId).append(" tried to set PRThread (").append(threadName).append(") owned by requestor ").append(aThread.getRequestor().getId()).append(" (ThreadContainer NOT set)\n").append(StackTrace.getStackTrace()).toString());

      return false;
    }

    return false;
  }

  public final Thread getJavaThread()
  {
    return mJavaThread;
  }

  public final Thread getLockOwner()
  {
    return mLock.getOwner();
  }

  /**
   * Not synchronized on this object, because a caller blocked in mLock.acquire would then hold the
   * monitor the owner needs to enter lockRelease. On the first hold, mInterrupted and the thread's
   * interrupt status are cleared, so a leftover interrupt does not reach the new owner.
   */
  public final void lockAcquire()
    throws InterruptedException
  {
    mLock.acquire();

    long numHeld = mLock.holds();
    if (numHeld == 1L)
    {
      mInterrupted = false;
      Thread.interrupted();
    }

    mJavaThread = Thread.currentThread();
  }

  /**
   * Does the same bookkeeping as lockAcquire, but only if the lock comes within aMsecs
   * milliseconds; on false nothing changes.
   */
  public final boolean lockAttempt(long aMsecs)
    throws InterruptedException
  {
    boolean gotLock = mLock.attempt(aMsecs);
    if (gotLock)
    {
      long numHeld = mLock.holds();
      if (numHeld == 1L)
      {
        mInterrupted = false;
        Thread.interrupted();
      }

      mJavaThread = Thread.currentThread();
    }

    return gotLock;
  }

  /**
   * Releases one hold. With 2 holds the owner stays; with 1, mJavaThread and the processing thread
   * are cleared; with 0 nothing happens.
   */
  public final synchronized void lockRelease()
  {
    long numHeld = mLock.holds();
    if (numHeld > 0L)
    {
      mLock.release();
      if (numHeld == 1L)
      {
        mJavaThread = null;
        clearProcessingThread();
      }
    }
  }

  /**
   * Drops all holds at once, e.g. 3 together, then clears ownership as the last lockRelease would.
   */
  public final synchronized void lockReleaseAll()
  {
    long numHeld = mLock.holds();
    if (numHeld > 0L)
    {
      mLock.release(numHeld);
      mJavaThread = null;
      clearProcessingThread();
    }
  }

  private static final LogHelper oLog = new LogHelper(RequestorThreadSync.threadSyncClass == null ? (RequestorThreadSync.threadSyncClass = classForName("com.lanritec.belvarex.engine.context.base.RequestorThreadSync")) : RequestorThreadSync.threadSyncClass);
  
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  static Class threadSyncClass;

}
