package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Sub-class of requestor that includes synchronized section for thread table
 * acquisition and synchronous locking.
 */
public abstract class RequestorThreadSync extends RequestorPageDir
{
  public static final String COPYRIGHT =
    "Copyright (c) 2005  Example Vendor Ltd.";
  public static final String VERSION =
    com.lanritec.belvarex.priv.ModuleVersion.register("$Id: RequestorThreadSync.java,v 1.13 2007/02/22 16:50:11 devuser2 Exp $");

  private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.engine.context.base.RequestorThreadSync.class);

  /**
   * Remove the current PRThread from the containing ThreadLocal, provided it
   * belongs to this requestor.
   */
  public final synchronized void clearProcessingThread()
  {
    // The ownership check stops this requestor from clearing a ThreadContainer entry that belongs
    // to another requestor; a mismatch is only logged.
    PRThread oldThread = ThreadContainer.get();

    if (oldThread != null)
    {
      String threadName = oldThread.getName();
      if (mId.equals(oldThread.getRequestor().getId()))
      {
        ThreadContainer.clear();
      }
      else
      {
        oLog.error("clearProcessingThread: Requestor " + mId + " was using PRThread (" +
                   threadName + ") owned by requestor " +
                   oldThread.getRequestor().getId() +
                   " (ThreadContainer NOT cleared)\n" + StackTrace.getStackTrace());
      }
    }
  }

  /**
   * This method will retrieve a named thread from the thread directory or create it if
   * the named thread does not exist.
   * @param aThreadName Name of the thread to retrieve.
   * @return Instance of named thread.
   */
  public final synchronized PRThread getOrCreateThread(String aThreadName)
  {
    return getOrCreateThread(aThreadName, true);
  }

  /**
   * This method will retrieve a named thread from the thread directory or create it if
   * the named thread does not exist.
   * @param aThreadName Name of the thread to retrieve.
   * @param bReadFromDB Whether the thread context should be read from the database
   *          (skipped when passivation is set to "never")
   * @return Instance of named thread.
   */
  public final synchronized PRThread getOrCreateThread(String aThreadName, boolean bReadFromDB)
  {
    // The check and the insert run under the requestor monitor, so two callers cannot both create
    // a thread with the same name.
    PRThread theThread = (PRThread)mThreads.get(aThreadName);

    if (theThread == null)
    {
      Map theContext = null;
      // When passivation is set to "never" no saved context is read, so the thread starts with a
      // null context.
      if (bReadFromDB && !RequestorPassivation.getPassivationSetting().equalsIgnoreCase("never"))
      {
        theContext = PRNodeImpl.readThreadFromDB(mId,aThreadName);
      }      
      theThread = PRThreadImpl.acquire(mThisImpl, aThreadName, theContext);
      
      theThread.getThreadPage().putString("pxThreadName", aThreadName);
      mThreads.put(aThreadName, theThread);

      // The alert uses ==, not >=, so it fires once, when the count first reaches the threshold,
      // and not for threads created after that.
      int alertCount = getThreadCount();
      if
      (
           (gPRThreadCountAlertEnabled)
        && (alertCount == gPRThreadCountAlertThreshold)
      )
      {
        String userid;
        if (mAuthentication != null)
        {
          if ((userid = mAuthentication.getUserName()) != null)
          {
            // userid is added to the log context only when both the authentication and its user
            // name are non-null.
            LogContext.put("userid", userid);
          }
        }
        oLog.alert("PEGA0018", StringUtils.concat
          (
            0, "The requestor ", mId, 
            " has exceeded the PRThread count threshold by " +
            "creating the PRThread ", aThreadName, "; there are now ", 
            String.valueOf(alertCount), " PRThreads in the requestor."
          ), 
          alertCount, gPRThreadCountAlertThreshold - 1, null, null);
      }

    }

    ((PRThreadImpl)theThread).updateLastAccess();
    return theThread;
  }

  /**
   * Get the named navigation thread from the thread directory and update
   * its last access time.
   * @param aThreadName Name of the thread to retrieve.
   * @return Instance of named thread, or null if the named thread does not exist.
   */
  public final synchronized PRThread getThread(String aThreadName)
  {
    return getThread(aThreadName, true);
  }

  /**
   * Get the named navigation thread from the thread directory.
   * When access is updated, a missing STANDARD thread is created.
   * @param aThreadName Name of the thread to retrieve.
   * @param bUpdateLastAccess when set to true the call also updates the last access for the specified thread.
   * @return Instance of named thread, or null if the named thread does not exist.
   */
  public final synchronized PRThread getThread(String aThreadName, boolean bUpdateLastAccess)
  {
    PRThread theThread = (PRThread)mThreads.get(aThreadName);

    if (bUpdateLastAccess)
    {
      // Only the thread named STANDARD is created on demand, and only when bUpdateLastAccess is
      // true; other missing names return null.
      if ((theThread == null) && ("STANDARD".equals(aThreadName)))
      {
        theThread = getOrCreateThread(aThreadName);
      }

      if (theThread != null)
      {
        ((PRThreadImpl)theThread).updateLastAccess();
      }
    }

    return theThread;
  }

  /**
   * Get the name of the last processing thread, as recorded by
   * setProcessingThread.
   *
   * @return String thread name.
   */
  public final String getLastThreadName()
  {
    return mLastThreadName;
  }

  /**
   * Get the names of threads in this object.
   *
   * @return keys of map of threads
   */
  public final Set getThreadNames()
  {
    // Wrapping gives synchronized access to the set, but it is still a live view of mThreads, so
    // iterating it while threads are added may fail.
    return Collections.synchronizedSet(mThreads.keySet());
  }

  /**
   * Get the number of threads which are presently defined for this requestor.
   * @return number of mThreads which are presently defined
   */
  public final int getThreadCount()
  {
    return mThreads.size();
  }

  /**
   * Return a unique name for a new (autoNavigation) thread that is not
   * currently defined for this requestor. The name sequence is advanced
   * on every call.
   * @return String name of next navigation thread
   */
  public final synchronized String getUniqueThreadName()
  {
    String proposedName = "";

    do
    {
      // The sequence moves forward even when a candidate name is skipped. For example, if
      // autoThread3 already exists and the counter is 3, this call returns autoThread4 and leaves
      // the counter at 5.
      proposedName = "autoThread" + mThreadNameSequence++;
    }
    while (mThreads.containsKey(proposedName));

    return proposedName;
  }

  /**
   * Whenever the thread with affinity for this requestor is set as the
   * current thread, record the event in the associated threadContainer.
   * The method will verify that the affinity requestor for the thread is the same
   * as for this method.
   * @param aThread the thread currently operating in this requestor
   * @return true if the thread was set as the processing thread
   */
  public final synchronized boolean setProcessingThread(PRThread aThread)
  {
    if (aThread == null)
    {
      return false;
    }
    String threadName = aThread.getName();

    // A thread not registered in this requestor is rejected without logging; one registered under
    // a foreign requestor is rejected and logged.
    if (mThreads.containsKey(threadName) == false)
    {
      return false;
    }
    else
    {
      if (mId.equals(aThread.getRequestor().getId()))
      {
        ThreadContainer.put(aThread);
        mLastThreadName = threadName;
        return true;
      }
      else
      {
        oLog.error("setProcessingThread: Requestor " + mId + " tried to " +
                   "set PRThread (" + threadName + ") owned by requestor " +
                   aThread.getRequestor().getId() + " (ThreadContainer " +
                   "NOT set)\n" + StackTrace.getStackTrace());
        return false;
      }
    }
  }

  /**
   * Get the last java thread that locked the the clipboard
   *
   * @return Java thread that has the current lock on the clipboard
   *         null if no current aquisition
   */
  public final Thread getJavaThread()
  {
    return mJavaThread;
  }

  /**
   * Get the Java thread that currently owns the clipboard lock.
   *
   * @return owning java Thread or null if no acquisition
   */
  public final Thread getLockOwner()
  {
    return mLock.getOwner();
  }

/**
  lockAcquire

  Acquire a lock on the clipboard.

  @throws InterruptedException
*/
public final void lockAcquire() throws InterruptedException
{
  mLock.acquire();
  // holds() counts the current thread's reentrant acquisitions, so 1 means this is the outermost
  // acquire.
  long locks = mLock.holds(); // mLock is reentrant

  if (locks == 1) // The first time we acquired the lock, reset the interrupt mechanism
  {
    mInterrupted = false;
    // This clears any interrupt left pending on the Java thread, so an earlier interrupt does not
    // break the new clipboard session.
    Thread.interrupted();
  }
  mJavaThread = Thread.currentThread();
}

/**
  lockAttempt

  Acquire a lock on the clipboard.

  @param aMillis    time to wait for lock to be acquired.

  @return  true     if lock was acquired.
           false    if lock was not acquired
  @throws  InterruptedException
*/
public final boolean lockAttempt(long aMillis) throws InterruptedException
{
  // On timeout nothing is changed, and mJavaThread keeps its previous value.
  boolean lock = mLock.attempt(aMillis);
  if (lock)
  {
    long locks = mLock.holds(); // mLock is reentrant

    if (locks == 1) // The first time we acquired the lock, reset the interrupt mechanism
    {
      mInterrupted = false;
      Thread.interrupted();
    }
    mJavaThread = Thread.currentThread();
  }
  return lock;
}

/**
  lockBackout

  Handle the failure to acquire a lock by releasing one hold, if any.
*/
public final synchronized void lockBackout()
{
  long locks = mLock.holds(); // mLock is reentrant

  if (locks > 0) // We need to liberate only if we acquired the lock
  {
    // Only one hold is released, matching a single failed nested acquire; unlike lockRelease, the
    // processing thread is not cleared here.
    mLock.release();

    if (locks == 1) // The last hold was released, reset the lock owner
    {
      mJavaThread = null;
    }
  }
}

/**
  lockRelease

  Release the lock if it was previously acquired.
  Note that the lock must have been previously acquired by the same thread
  that is issuing this request.
*/
public final synchronized void lockRelease()
{
  long locks = mLock.holds(); // mLock is reentrant

  if (locks > 0) // We need to liberate only if we acquired the lock
  {
    mLock.release();

    if (locks == 1) // The last hold was released, reset the lock owner
    {
      mJavaThread = null;
      // The ThreadContainer is cleared only when the outermost hold is released, so nested release
      // calls keep the processing thread.
      clearProcessingThread();
    }
  }
}

/**
  lockReleaseAll

  Release the lock regardless of the number of acquisitions.
  Note that the lock must have been previously acquired by the same thread
  that is issuing this request.
*/
public final synchronized void lockReleaseAll()
{
  long locks = mLock.holds(); // mLock is reentrant

  if (locks > 0) // We need to liberate only if we acquired the lock
  {
    // All holds are released in one call, so the lock is fully freed however deeply it was nested.
    mLock.release(locks);
    mJavaThread = null;
    clearProcessingThread();
  }
}

    static Class class$(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class requestorThreadSyncClass;

}//end class RequestorThreadSync
