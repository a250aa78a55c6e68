package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.authorization.Authorization;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.session.internal.mgmt.util.CSRFUtil;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class RequestorThreadSync extends RequestorPageDir
{
  private static final String VERSION = ModuleVersion.register("$Id: RequestorThreadSync.java 96379 2014-07-03 10:51:56Z JaneRoe $");
  private static final LogHelper oLog = new LogHelper(RequestorThreadSync.class);

  // Masks requestor ids in log messages
  protected static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();

  // Try to clear current thread from ThreadContainer
  public final void clearProcessingThread()
  {
    PRThread oldThread = ThreadContainer.get();
    if (oldThread != null && mId != null)
    {
      String threadName = oldThread.getName();

      // The thread is cleared only when it belongs to this requestor; a thread owned by another
      // requestor is left in place and logged.
      if (mId.equals(oldThread.getRequestor().getId()))
      {
        ThreadContainer.clear();
      }
      else
      {
        oLog.error("clearProcessingThread: Requestor " + mRequestorIdMasker.mask(mId) + " was using PRThread (" + threadName + ") owned by requestor " + mRequestorIdMasker.mask(oldThread.getRequestor().getId()) + " (ThreadContainer NOT cleared)\n" + StackTrace.getStackTrace());
      }
    }
  }

  // Locate in-memory thread of given name, attempting to retrieve from database if not found in memory
  public final synchronized IPRThread getOrCreateThread(String aName)
  {
    return getOrCreateThread(aName, true);
  }

  // Locate in-memory thread of given name, attempting to retrieve from database if aLookupDB is true
  //
  public final synchronized IPRThread getOrCreateThread(String aName, boolean aLookupDB)
  {
    return getOrCreateThread(aName, aLookupDB, true);
  }
  public final synchronized IPRThread getOrCreateThread(String aName, boolean aLookupDB, boolean aCreateIfNotInDB)
  {
    return getOrCreateThread(aName, aLookupDB, aCreateIfNotInDB, false);
  }
  public final synchronized IPRThread getOrCreateThread(String aName, boolean aLookupDB, boolean aCreateIfNotInDB, boolean aSkipAuthorization)
  {
    // See if we already have this thread
    PRThreadImpl theThread = mThreads.get(aName);

    if (theThread == null)
    {
      // Find thread data from database
      Map theContext = null;
      // Application requestor threads are only looked up in the database when their passivation is enabled
      if ("APP".equals(mTypeName) && !PRNodeImpl.getInstance().isPassivationOfApplicationRequestorsEnabled())
      {
        aLookupDB = false;
      }

      // A passivation setting of "Never" also disables the lookup; the default is "OnTimeout".
      if (aLookupDB && !getPassivationSetting().equalsIgnoreCase("Never"))
      {
        theContext = PRNodeImpl.readThread( mId, aName );
        // Null is returned only when nothing was found and creation is not allowed; with
        // aCreateIfNotInDB true a null context still creates a new thread.
        if (theContext == null && !aCreateIfNotInDB)
        {
          return null; // if we don't create thread, no reason to continue.
        }
      }
      else if(!aCreateIfNotInDB)
      {
        if (oLog.isDebugEnabled()) {
          oLog.debug("aCreateIfNotInDB is set to false. So, skipping thread creation.");
        }
        return null; // if we don't create thread, no reason to continue.
      }

      // Create the new thread associated with this Requestor
      theThread = PRThreadImpl.acquire( (IPRRequestor)mThisImpl, aName, theContext, aSkipAuthorization);

      // Place the thread name in the persisted part of the thread
      theThread.getThreadPage().putString( "pxThreadName", aName );
      // Add a CSRF token for the thread of a browser requestor.
      if("BROWSER".equals(mTypeName))
      {
        // Only threads of browser requestors get a CSRF token.
        CSRFUtil.getInstance().addToken(theThread);
      }

      // Place the thread on the list for this requestor
      mThreads.put( aName, theThread );

      // See if we just added too many threads
      int alertCount = getThreadCount();
      // Compares with ==, so the alert fires once, just as the count reaches the threshold, not on
      // every later thread. Activation requestors use a fixed threshold of 100 instead of the
      // configured one.
      if (gPRThreadCountAlertEnabled &&
          ((alertCount == gPRThreadCountAlertThreshold &&
           !mClientIPAddress.equalsIgnoreCase("(Activation Requestor)")) ||
           (alertCount == 100 &&
            mClientIPAddress.equalsIgnoreCase("(Activation Requestor)"))))
      {
        String userid = null;
        if( mAuthentication != null && (userid = mAuthentication.getUserName()) != null )
        {
          LogContext.put("userid", userid);
        }

        // Collect the thread names for the alert message
        Set s = getThreadNames();

        oLog.alert("PEGA0018",
          StringUtils.concat(0,"The requestor ", mRequestorIdMasker.mask(mId), " has exceeded the PRThread count threshold by creating the PRThread ",
                     aName, "; there are now ", String.valueOf(alertCount), " PRThreads in the requestor. ", s.toString()),
                     alertCount, gPRThreadCountAlertThreshold - 1, null, null);
      }
    }
    // Only when debug is on and authorization is skipped, a stack trace of the caller is printed
    // to show who skipped it.
    if(aSkipAuthorization && oLog.isDebugEnabled()){
      try{
        oLog.debug("[getOrCreateThread] the skip authorization flag is set to true", Boolean.valueOf(aSkipAuthorization));
        throw new Exception();
      }catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    // Runs for both found and new threads; a ruleset or configuration failure becomes a
    // PRSecurityException.
    if(!aSkipAuthorization)
    {
      try
      {
        theThread.getAuthorization().onBeforeThreadUse();
      }
      catch (BadRulesetException brsEx)
      {
        throw new PRSecurityException("Unable to obtain thread", brsEx);
      }
      catch (InvalidConfigurationException icEx)
      {
        throw new PRSecurityException("Unable to obtain thread", icEx);
      }
    }

    // Last access is updated on every successful return, whether the thread was found or created.
    theThread.updateLastAccess();
    return theThread;
  }

  public String getPassivationSetting()
  {
    return PREngineProvider.getExec().getSettings().getSetting("initialization/persistrequestor", "OnTimeout");
  }

  // Get the last used thread in the current requestor.
  //
  public final synchronized PRThread getOrCreateLastUsedThread()
  {
    IPRThread thread = null;

    String lastThreadName = mThisBase.getLastThreadName();

    // With no thread used yet, "STANDARD" is the default name.
    if (lastThreadName == null)
    {
      lastThreadName = "STANDARD";
    }

    Set threadNames = mThisBase.getThreadNames();
    if (threadNames.contains(lastThreadName))
    {
      thread = (IPRThread)mThisBase.getThread(lastThreadName, false, false);
    }
    else if (threadNames.size() > 0)
    {
      // try the first of the other threads
      String threadName = (String)threadNames.toArray()[0];
      thread = (IPRThread)mThisBase.getThread(threadName, false, false);
    }
    else
    {
      // Only when the requestor has no threads at all is a new one created, with the database
      // lookup enabled.
      thread = mThisBase.getOrCreateThread(lastThreadName);
    }

    return thread;
  }

  // Get the in-memory thread of given name
  //
  public final synchronized PRThread getThread(String aName)
  {
    return getThread( aName, true );
  }

  // Get the in-memory thread of given name and optionally update last access
  //
  public final synchronized PRThread getThread(String aName, boolean aUpdateLastAccess)
  {
    return getThread( aName, aUpdateLastAccess, false );
  }
  public final synchronized PRThread getThread(String aName, boolean aUpdateLastAccess, boolean aUseGetOrCreate)
  {
    IPRThread theThread = null;
    if (aName != null)
    {
      // See if the thread is currently in-memory
      theThread = mThreads.get(aName);
    }

    // Authorization is checked only for a thread already in memory; one created below is checked
    // inside getOrCreateThread.
    if (theThread != null)
    {
      try
      {
        ((Authorization)theThread.getAuthorization()).onBeforeThreadUse();
      }
      catch (BadRulesetException brsEx)
      {
        throw new PRSecurityException("Unable to obtain thread", brsEx);
      }
      catch (InvalidConfigurationException icEx)
      {
        throw new PRSecurityException("Unable to obtain thread", icEx);
      }
    }

    // Normally we update the last time used for the thread
    if (aUpdateLastAccess || aUseGetOrCreate)
    {
      if(theThread == null)
      {
        // "STANDARD" is always created if absent; other names are created only if they are found
        // in the database.
        if("STANDARD".equals(aName))
        {
          theThread = getOrCreateThread(aName);
        }
        else
        {
          theThread = getOrCreateThread(aName, true, false);
        }
      }
      // With aUseGetOrCreate alone the thread may be created but its last access is not updated
      // here.
      if(aUpdateLastAccess && theThread != null)
      {
        theThread.updateLastAccess();
      }
    }

    return theThread;
  }

  public final String getLastThreadName()
  {
    return mLastThreadName;
  }

  // return the thread name set to this requestor
  public final Set getThreadNames()
  {
    // This is the live key set of mThreads, not a copy, so it changes as threads are added or
    // removed.
    return mThreads.keySet();
  }

  // return number of PRThread in given requestor
  public final int getThreadCount()
  {
    return mThreads.size();
  }

  // return a uniquely named thread for this requestor. This does not actually
  //  create the thread, it needs to be created.
  public final synchronized String getUniqueThreadName()
  {
    String proposedName = "";
    do
    {
      // Names run autoThread0, autoThread1 and so on; the sequence skips names already in use and
      // never reuses a number.
      proposedName = "autoThread" + mThreadNameSequence++;
    }
    while (mThreads.containsKey( proposedName ));

    return proposedName;
  }

  // Try to set current thread into ThreadContainer
  public final boolean setProcessingThread(PRThread aThread)
  {
    if (aThread == null)
    {
      return false;
    }

    String threadName = aThread.getName();
    // The thread must both be in this requestor's map and report this requestor as owner;
    // otherwise nothing is set and false is returned.
    if (mThreads.containsKey( threadName ))
    {
      if (mId.equals(aThread.getRequestor().getId()))
      {
        IPRThread currentThread = (IPRThread)aThread;
        // Brings the thread's read-only data page caching in line with the requestor setting
        // before it becomes current.
        if(mThisBase.isReadOnlyDataPagesCachingEnabled())
        {
          if(!currentThread.isReadOnlyDataPagesCachingEnabled())
          {
            currentThread.enableReadOnlyDataPagesCaching(mThisBase.getUniqueSessionId());
          }
        }
        else if(currentThread.isReadOnlyDataPagesCachingEnabled())
        {
          currentThread.disableReadOnlyDataPagesCaching();
        }

        ThreadContainer.put(aThread);
        // Updated only on success, so getOrCreateLastUsedThread sees the last thread actually set.
        mLastThreadName = threadName;
        // Store thread name and node type in log context.
        LogContext.put("pegathread", aThread.getName());
        LogContext.put("nodeType", aThread.getRequestor().getNode().getNodeClassificationType());
        return true;
      }
      else
      {
        oLog.error("setProcessingThread: Requestor " + mRequestorIdMasker.mask(mId) + " tried to set PRThread (" + threadName + ") owned by requestor " + mRequestorIdMasker.mask(aThread.getRequestor().getId()) + " (ThreadContainer NOT set)\n" + StackTrace.getStackTrace());
        return false;
      }
    }
    return false;
  }

// ******************************************************************************

  public final Thread getJavaThread()
  {
    return mJavaThread;
  }

  // return the current owner of the lock on the requestor or null if none.
  //
  public final Thread getLockOwner()
  {
    return mLock.getOwner();
  }

  // Acquire a write lock on this requestor, blocking until acquired.
  //
public final void lockAcquire() throws InterruptedException
  {
    ReentrantReadWriteLock.WriteLock writeLock = mLock.writeLock();
    writeLock.lock();
    
    if (mtLog.isWarnEnabled())
    {
      mtLog.warn( "Acquired write-lock on requestor " + mRequestorIdMasker.mask(mId), MultiThreadHelper.gPrintStackTrace?new Exception():null );
    }

    // getWriteHoldCount counts only the calling thread's holds, so 1 means this is the outermost
    // acquire; nested re-entries keep any interrupt and flag set by the outer holder.
    long numHeld = mLock.getWriteHoldCount();
    if (numHeld == 1)
    {
      mInterrupted = false;
      // Thread.interrupted() clears the current thread's interrupt status, so a stale interrupt
      // from before the lock was taken does not abort the work done under it.
      Thread.interrupted();   // clear interrupt
    }
    
    // Recorded after the lock is held; cleared again only when the last write hold is released.
    mJavaThread = Thread.currentThread();
  }

  // Acquire a read lock on this requestor, blocking until acquired.
  //
  public final void readLockAcquire() throws InterruptedException
  {
    ReentrantReadWriteLock.ReadLock readLock = mLock.readLock();
    readLock.lock();
    
    if (mtLog.isWarnEnabled())
    {
      mtLog.warn( "Acquired read-lock on requestor " + mRequestorIdMasker.mask(mId), MultiThreadHelper.gPrintStackTrace?new Exception():null );
    }
  }

  // Attempt to acquire a write lock immediately or wait until lock acquired or timeout.
  //
  public final boolean lockAttempt(long aMsecs) throws InterruptedException
  {
    ReentrantReadWriteLock.WriteLock writeLock = mLock.writeLock();
    boolean gotLock = writeLock.tryLock(aMsecs, TimeUnit.MILLISECONDS);
    
    if (gotLock)
    {
      if ( mtLog.isWarnEnabled() )
      {
        mtLog.warn( "Acquired write-lock on requestor " + mRequestorIdMasker.mask(mId), MultiThreadHelper.gPrintStackTrace?new Exception():null );
      }

      // Same rule as lockAcquire: reset interrupt state only on the first hold, not on re-entry.
      long numHeld = mLock.getWriteHoldCount();
      if (numHeld == 1)
      {
        mInterrupted = false;
        // clear interrupt
        Thread.interrupted();
      }

      mJavaThread = Thread.currentThread();
    }
    return gotLock;
  }

  // Attempt to acquire a read lock immediately or wait until lock acquired or timeout.
  //
  public final boolean readLockAttempt(long aMsecs) throws InterruptedException
  {
    ReentrantReadWriteLock.ReadLock readLock = mLock.readLock();
    boolean gotLock = readLock.tryLock(aMsecs, TimeUnit.MILLISECONDS);
    
    if (gotLock && mtLog.isWarnEnabled())
    {
      mtLog.warn( "Acquired read-lock on requestor " + mRequestorIdMasker.mask(mId), MultiThreadHelper.gPrintStackTrace?new Exception():null );
    }
    return gotLock;
  }

  public final synchronized void lockBackout()
  {
    // Uses only the calling thread's hold count; a thread holding no write lock does nothing here
    // instead of failing.
    long numHeld = mLock.getWriteHoldCount();
    if (numHeld > 0)
    {
      ReentrantReadWriteLock.WriteLock writeLock = mLock.writeLock();
      writeLock.unlock();
      if (mtLog.isWarnEnabled())
      {
        mtLog.warn( "Released a write-lock on requestor " + mRequestorIdMasker.mask(mId), MultiThreadHelper.gPrintStackTrace?new Exception():null );
      }
      // numHeld was read before unlock, so 1 means the last hold was just released and no thread
      // owns the requestor any more.
      if (numHeld == 1)
      {
        mJavaThread = null;
      }
    }    
  }

  // count of hold on write lock. This does not count the read lock hold count.
  //
  public final int lockGetHoldCount()
  {
    return mLock.getWriteHoldCount();
  }

  // Determine if the requestor write lock is held by any thread.
  //
  public boolean lockIsHeld()
  {
    return mLock.isWriteLocked();
  }

  // Release a lock on this requestor.
  //
  public final synchronized void lockRelease()
  {
    long numHeld = mLock.getWriteHoldCount();
    if (numHeld > 0)
    {
      ReentrantReadWriteLock.WriteLock writeLock = mLock.writeLock();
      writeLock.unlock();
      
      if (mtLog.isWarnEnabled())
      {
        mtLog.warn("Released a write-lock on requestor " + mRequestorIdMasker.mask(mId), MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
      }

      // Only the outermost release detaches the requestor: clears the recorded Java thread and, if
      // the current PRThread belongs to this requestor, removes it from ThreadContainer.
      if (numHeld == 1)
      {
        mJavaThread = null;
        // Try clear processing thread from ThreadContainer if not already set to another requestor
        PRThread currThread = ThreadContainer.get();
        // The ownership check keeps a PRThread set by another requestor in ThreadContainer from
        // being cleared here.
        if (currThread != null && mId != null && mId.equals(currThread.getRequestor().getId()))
        {
          clearProcessingThread();
        }
      }
    }    
  }


  // Release the read lock on this requestor.
  //
  public final void readLockRelease()
  {
    // Does nothing when the current thread holds no read lock, so extra release calls are
    // harmless.
    long numHeld = mLock.getReadHoldCount();
    if (numHeld > 0)
    {
      ReentrantReadWriteLock.ReadLock readLock = mLock.readLock();
      readLock.unlock();
      if (mtLog.isWarnEnabled())
      {
        mtLog.warn( "Released a read-lock on requestor " + mRequestorIdMasker.mask(mId), MultiThreadHelper.gPrintStackTrace?new Exception():null );
      }
    }    
  }

  // Completely release a lock on this requestor, regardless of the number of times we locked.
  //
  public final synchronized void lockReleaseAll()
  {
    int numHeld = mLock.getWriteHoldCount();
    if (numHeld > 0)
    {
      // ThreadContainer is cleared first; the finally block still releases every write hold if
      // that clearing throws, so the lock is never left held.
      try
      {
        // Try clear processing thread from ThreadContainer if not already set to another requestor
        PRThread currThread = ThreadContainer.get();
        if (currThread != null && mId != null && mId.equals(currThread.getRequestor().getId()))
        {
          clearProcessingThread();
        }
      }
      finally
      {
        ReentrantReadWriteLock.WriteLock writeLock = mLock.writeLock();
        // Unlocks once per hold, e.g. 3 nested acquires need 3 unlocks before other threads can
        // take the lock.
        for (int idx = numHeld;idx > 0;idx--)
        {
          writeLock.unlock();
          if (mtLog.isWarnEnabled())
          {
            mtLog.warn("Released a write-lock on requestor " + mRequestorIdMasker.mask(mId), MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
          }
        }
        mJavaThread = null;
      }
    }    
  }

  // Completely release read lock(s) on this requestor, regardless of the number of times we got the read lock.
  public final void readLockReleaseAll()
  {
    // Releases every read hold of the current thread, e.g. 2 nested read acquires need 2 unlocks.
    int numHeld = mLock.getReadHoldCount();
    if (numHeld > 0)
    {
      ReentrantReadWriteLock.ReadLock readLock = mLock.readLock();
      for (int idx = numHeld;idx > 0;idx--)
      {
        readLock.unlock();
        if (mtLog.isWarnEnabled())
        {
          mtLog.warn( "Released a read-lock on requestor " + mRequestorIdMasker.mask(mId), MultiThreadHelper.gPrintStackTrace?new Exception():null );
        }
      }
    }    
  }

  // Return the number of times the current thread holds an read lock on this requestor.
  //
  public final int getReadLocksHeldByCurrentThread()
  {
    return mLock.getReadHoldCount();
  }

  // Returns true if any threads are currently waiting on a lock for this requestor.
  //
  public final boolean hasQueuedThreads()
  {
    return mLock.hasQueuedThreads();
  }

  // Release read-PAL locks on this requestor, regardless of the number of times the locks were acquired.
  //
  public final void readPALLockReleaseAll()
  {
    // Releases all of the current thread's read-PAL holds.
    int numHeld = mPALLock.getReadHoldCount();
    if (numHeld > 0)
    {
      ReentrantReadWriteLock.ReadLock readPALLock = mPALLock.readLock();
      for (int idx = numHeld;idx > 0;idx--)
      {
        readPALLock.unlock();
        if (mtLog.isWarnEnabled())
        {
          mtLog.warn( "Released a read-pal-lock on requestor " + mRequestorIdMasker.mask(mId), MultiThreadHelper.gPrintStackTrace?new Exception():null );
        }
      }
    }    
  }

  // Release a read-PAL lock on this requestor.
  //
  public final void readPALLockRelease()
  {
    long numHeld = mPALLock.getReadHoldCount();
    if (numHeld > 0)
    {
      ReentrantReadWriteLock.ReadLock readPALLock = mPALLock.readLock();
      readPALLock.unlock();
      if (mtLog.isWarnEnabled())
      {
        mtLog.warn("Released a read-pal-lock on requestor " + mRequestorIdMasker.mask(mId), MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
      }
    }
  }

  // Get a read-PAL lock on this requestor, blocking for at most the given time.
  //
  public final boolean readPALLockAttempt(long aMsecs) throws InterruptedException
  {
    // Re-entry is not counted: a thread already holding a read-PAL lock gets true without taking
    // another hold, so one readPALLockRelease frees it.
    if (mPALLock.getReadHoldCount() > 0)
    {
      // already held for reading, keep it that way
      return true;
    }
    ReentrantReadWriteLock.ReadLock readPALLock = mPALLock.readLock();
    boolean gotLock = readPALLock.tryLock(aMsecs, TimeUnit.MILLISECONDS);
    
    if (gotLock && mtLog.isWarnEnabled())
    {
      mtLog.warn( "Acquired a read-pal-lock on requestor " + mRequestorIdMasker.mask(mId), MultiThreadHelper.gPrintStackTrace?new Exception():null );
    }
    return gotLock;
  }

  public final void palLockAcquire() throws InterruptedException
  {
    ReentrantReadWriteLock.WriteLock palLock = mPALLock.writeLock();
    palLock.lock();
    
    if (mtLog.isWarnEnabled())
    {
      mtLog.warn("Acquired a write-pal-lock on requestor " + mRequestorIdMasker.mask(mId), MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
    }
  }

  //  Get a write-PAL lock on this requestor, blocking for at most the given time.
  //
  public final boolean palLockAttempt(long aMsecs) throws InterruptedException
  {
    ReentrantReadWriteLock.WriteLock palLock = mPALLock.writeLock();
    boolean gotLock = palLock.tryLock(aMsecs, TimeUnit.MILLISECONDS);
    
    if (gotLock && mtLog.isWarnEnabled())
    {
      mtLog.warn("Acquired a write-pal-lock on requestor " + mRequestorIdMasker.mask(mId), MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
    }
    return gotLock;
  }

  // Completely release a PAL lock from the requestor.
  //
  public final void palLockReleaseAll()
  {
    // Releases all of the current thread's write-PAL holds in one call.
    int numHeld = mPALLock.getWriteHoldCount();
    if (numHeld > 0)
    {
      ReentrantReadWriteLock.WriteLock palLock = mPALLock.writeLock();
      for (int idx = numHeld;idx > 0;idx--)
      {
        palLock.unlock();
        if (mtLog.isWarnEnabled())
        {
          mtLog.warn("Released a write-pal-lock on requestor " + mRequestorIdMasker.mask(mId), MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
        }
      }
    }    
  }

  // Release one hold of the write-PAL lock on the requestor.
  //
  public void palLockRelease()
  {
    long numHeld = mPALLock.getWriteHoldCount();
    if (numHeld > 0)
    {
      ReentrantReadWriteLock.WriteLock palLock = mPALLock.writeLock();
      palLock.unlock();
      if (mtLog.isWarnEnabled())
      {
        mtLog.warn("Relased a write-pal-lock on requestor " + mRequestorIdMasker.mask(mId), MultiThreadHelper.gPrintStackTrace ? new Exception() : null);
      }
    }
  }
}
