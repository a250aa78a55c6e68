/*
 * A borrow takes an entry from the subclass's object pool, timing the wait and updating statistics
 * under the pool's monitor. It then either creates a requestor for a MAKE_NEW entry or looks up
 * the one the entry names, locks it, and records the entry in a map of borrowed entries keyed by
 * requestor ID. Returning clears the requestor and puts the entry back, and keeping blanks the
 * entry and discards it. The object pools call back makeEntry, validateEntry and destroyEntry,
 * which tie an entry's life to its requestor's. setPackageProperties or setPackageDefaults must
 * run before borrowing for the package's limits and access groups to apply.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.internal.clipboard.ChangedPropertyListsImpl;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.ServicePackage;
import com.lanritec.belvarex.session.internal.authorization.Authorization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The pool of service requestors of one service package and tenant (joined from the older
 * engine's ServiceRequestorPool). The pool proper holds entries naming a requestor by its ID:
 * a new entry names none yet (the borrower creates the requestor), an entry whose requestor was
 * kept by its borrower names "" and is discarded. A borrowed requestor is locked and works
 * through its STANDARD thread; it is cleared of pages, locks and declarative state when returned.
 * RequestorPoolCommonsV1 and V2 keep the entries in a commons-pool 1 or 2 object pool
 * (setting requestor/poolImpl).
 */
public abstract class RequestorPool
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  protected static final LogHelper oLog = new LogHelper(RequestorPool.class);

  /**
   * The sentinel ID of an entry whose requestor is still to be made. It is compared with equals,
   * so any string with the same text matches.
   */
  protected static final String MAKE_NEW = "#MAKE NEW#";
  // Limits until the service package's own are known: 10 idle, 10 active, 10 seconds' wait
  protected static final int MAX_IDLE = 10;
  protected static final int MAX_ACTIVE = 10;
  /**
   * Ten seconds, written in milliseconds, the unit that getMaxWait and setLimits use.
   */
  protected static final long MAX_WAIT = 10 * 1000;

  /**
   * A pool entry: the ID of its requestor, MAKE_NEW before there is one, "" once its borrower
   * kept the requestor.
   */
  protected static final class Entry
  {
    /**
     * Volatile because a borrower writes the ID and the pool's validation and destruction read it,
     * possibly on other threads.
     */
    volatile String mRequestorID = MAKE_NEW;
  }

  private final TenantIdentifier mTenantId;
  // Entries out of the pool, by the ID of their requestor
  private final Map<String, Entry> mBorrowed = new ConcurrentHashMap<String, Entry>();

  /**
   * Null until a package is set. While it is null, initializeRequestor does nothing and
   * getPackageData returns null.
   */
  private ServicePackage mPackageData = null;
  private String mApplication = "";
  private String mLastAccess = "";
  /**
   * These high-water marks and the timeout count are written only under the pool's monitor; the
   * getters read them without it.
   */
  private int mMostIdle = 0;
  private int mMostActive = 0;
  private long mLongestWait = 0;
  private int mTimeouts = 0;

  protected RequestorPool(TenantIdentifier aTenantId)
  {
    mTenantId = aTenantId;
  }

  // ----- the object pool of the entries (commons-pool 1 or 2) -----

  protected abstract Entry takeEntry() throws Exception;

  protected abstract void putBackEntry(Entry aEntry) throws Exception;

  protected abstract void discardEntry(Entry aEntry) throws Exception;

  protected abstract void clearIdleEntries() throws Exception;

  public abstract int getIdleCount();

  public abstract int getActiveCount();

  public abstract int getMaxIdle();

  public abstract int getMaxActive();

  /**
   * The longest wait for a requestor, in milliseconds.
   */
  public abstract long getMaxWait();

  protected abstract void setLimits(int aMaxIdle, int aMaxActive, long aMaxWait);

  // ----- what the object pools call back -----

  protected Entry makeEntry()
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Creating new pooled requestor");
    }
    return new Entry();
  }

  /**
   * An entry is good while it makes a new requestor or its requestor still lives; a kept one is
   * not.
   */
  protected boolean validateEntry(Entry aEntry)
  {
    String requestorID = aEntry.mRequestorID;
    if (MAKE_NEW.equals(requestorID))
    {
      // A new entry is always valid, since it has no requestor yet to check.
      return true;
    }
    if (requestorID.length() == 0)
    {
      // The empty ID marks a kept requestor, and failing validation makes the pool drop the entry.
      return false;
    }
    IPRRequestor requestor = getNode().retrieveRequestor(requestorID);
    // Valid only while the node still knows the requestor and it is not destroyed.
    return (requestor != null) && !requestor.isDestroyed();
  }

  /**
   * The pool drops an entry (failed validation, idle overflow, clear): its requestor goes with it.
   */
  protected void destroyEntry(Entry aEntry)
  {
    String requestorID = aEntry.mRequestorID;
    // An entry that never made a requestor, or whose requestor was kept, has nothing to destroy.
    // keepRequestor blanks the ID first so that the borrower's requestor survives the discard.
    if (!MAKE_NEW.equals(requestorID) && requestorID.length() > 0)
    {
      RequestorPoolManager.getInstance().destroyRequestor(requestorID, mTenantId);
    }
  }

  // ----- borrowing and returning -----

  /**
   * Checks out a requestor, locked and ready for use; it must be returned when not in use.
   */
  public IPRRequestor borrowRequestor() throws PRException
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Borrowing pooled service requestor");
    }
    Entry entry;
    // Statistics are read and updated under the monitor so concurrent borrowers lose no update;
    // the wait for an entry is not made under it.
    synchronized (this)
    {
      mLastAccess = PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp();
      // The idle count is read before the take, so mMostIdle records the peak before this borrow
      // lowers it.
      int idleCount = getIdleCount();
      if (idleCount > mMostIdle)
      {
        mMostIdle = idleCount;
      }
    }
    // Only the time spent in takeEntry is measured, so the longest wait excludes making and
    // locking the requestor.
    long startTime = System.currentTimeMillis();
    try
    {
      entry = takeEntry();
    }
    catch (Exception e)
    {
      // Every failure to get an entry counts as a timeout.
      synchronized (this)
      {
        mTimeouts++;
      }
      String msg = "Timed out borrowing service requestor from requestor pool";
      oLog.error(msg);
      // The cause is attached to the exception, though not to the log line.
      throw new PRException(msg, e);
    }
    long elapsedTime = System.currentTimeMillis() - startTime;
    synchronized (this)
    {
      if (elapsedTime > mLongestWait)
      {
        mLongestWait = elapsedTime;
      }
      // The active count is read after the take, so it includes this borrow.
      int activeCount = getActiveCount();
      if (activeCount > mMostActive)
      {
        mMostActive = activeCount;
      }
    }

    IPRRequestor requestor;
    if (MAKE_NEW.equals(entry.mRequestorID))
    {
      // A new requestor of this pool's tenant, set up for the package, working through the one
      // STANDARD thread every pooled requestor has.
      boolean made = false;
      try
      {
        requestor = (IPRRequestor) PREngineProvider.getSession().borrowRequestor(
            new RequestDescriptor(PRRequestor.RequestorType.APP, mTenantId));
        initializeRequestor(requestor);
        PRThread thread = requestor.getThread("STANDARD");
        if (thread == null)
        {
          // If a new requestor has no STANDARD thread yet, one is created, so every pooled
          // requestor works through a thread of that name.
          thread = requestor.getOrCreateThread("STANDARD");
        }
        requestor.setProcessingThread(thread);
        // The entry now names its requestor, so a later borrower of this entry reuses it instead
        // of making another.
        entry.mRequestorID = requestor.getId();
        made = true;
      }
      finally
      {
        // If creating, initializing or attaching the thread threw, the entry is discarded so its
        // place in the pool is freed; the exception itself still propagates.
        if (!made)
        {
          discardQuietly(entry);
        }
      }
    }
    else
    {
      requestor = getNode().retrieveRequestor(entry.mRequestorID);
      // A requestor the node no longer knows cannot be reused, so its entry is discarded and the
      // caller gets an exception.
      if (requestor == null)
      {
        discardQuietly(entry);
        throw new PRException("Could not acquire valid requestor from requestor pool");
      }
    }

    try
    {
      // Blocks until the requestor's lock is obtained; the borrower holds it until returnRequestor
      // releases all locks.
      requestor.lockAcquire();
    }
    catch (InterruptedException e)
    {
      // The requestor was never locked, so on an interrupt the entry goes back to the pool as it
      // was.
      putBackQuietly(entry);
      String msg = "Couldn't acquire lock for pooled requestor: " + entry.mRequestorID + " while borrowing it";
      oLog.error(msg);
      throw new PRException(msg, e);
    }

    // Checked after locking, so a requestor destroyed while this thread waited for the lock is
    // caught before use.
    if (requestor.isDestroyed())
    {
      requestor.lockRelease();
      discardQuietly(entry);
      String msg = "Detected destroyed pooled requestor: " + entry.mRequestorID + " while borrowing it";
      oLog.error(msg);
      throw new PRException(msg);
    }

    requestor.updateLastAccess();
    // Recorded only once every check has passed, so a borrow that threw leaves nothing in the map.
    mBorrowed.put(entry.mRequestorID, entry);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Now using pooled requestor: " + entry.mRequestorID);
    }
    return requestor;
  }

  /**
   * Returns a checked out requestor, cleared of its state: threads other than STANDARD,
   * deferred database operations, pages, database and requestor locks, declarative context and
   * change lists. Do not use it after.
   */
  public void returnRequestor(IPRRequestor aRequestor) throws PRException
  {
    String requestorID = aRequestor.getId();
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Clearing all stateful data from requestor: " + requestorID);
    }

    // The names are copied first because destroyThread changes the requestor's set of threads
    // during the loop.
    Iterator threadNames = new ArrayList(aRequestor.getThreadNames()).iterator();
    while (threadNames.hasNext())
    {
      String threadName = (String) threadNames.next();
      if (!"STANDARD".equals(threadName))
      {
        aRequestor.destroyThread(threadName);
      }
    }

    // Relies on the STANDARD thread that borrowRequestor guarantees; the calls below use it
    // without a null check.
    IPRThread thread = (IPRThread) aRequestor.getThread("STANDARD");
    try
    {
      ((EngineDatabase) thread.getDatabase()).cancelDeferredOps();
    }
    catch (DatabaseException dbe)
    {
      oLog.warn("Ignoring exception on cancelling deferred operations of requestor.", dbe);
    }
    thread.removeAllPages(null);
    try
    {
      // A failure to free database locks is only logged; the requestor still goes back.
      thread.getDatabase().getLockManager().unlockForRequestor();
    }
    catch (DatabaseException dbe)
    {
      oLog.warn("Ignoring exception on freeing locks for requestor.", dbe);
    }
    // Releases every lock the requestor holds, including the one borrowRequestor took.
    aRequestor.lockReleaseAll();
    thread.getDeclarativeContext().clear();
    ((ChangedPropertyListsImpl) thread.getChangeLists()).clear();

    // Removing the entry from the map ends the loan; the entry keeps its requestor ID, so the next
    // borrower of it gets this same requestor.
    Entry entry = mBorrowed.remove(requestorID);
    if (entry == null)
    {
      // Not borrowed from this pool (or already kept): it takes a place of its own.
      entry = new Entry();
      entry.mRequestorID = requestorID;
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Returning service requestor to pool: " + requestorID);
    }
    try
    {
      // A failure to put the entry back is rethrown with its cause, after the requestor has
      // already been cleared.
      putBackEntry(entry);
    }
    catch (Exception e)
    {
      String msg = "Caught exception returning requestor to pool";
      oLog.error(msg);
      throw new PRException(msg, e);
    }
  }

  /**
   * The borrower keeps the requestor (its state is in question after a failure): its place in
   * the pool is given up, so a new requestor is made for it.
   */
  public void keepRequestor(String aRequestorID) throws PRException
  {
    // A requestor not on loan from this pool, or one already returned or kept, is ignored.
    Entry entry = mBorrowed.remove(aRequestorID);
    if (entry == null)
    {
      return;
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Giving up pool place of requestor " + aRequestorID);
    }
    // The ID is blanked before the discard, so destroyEntry leaves the requestor alive for the
    // borrower.
    entry.mRequestorID = "";
    try
    {
      discardEntry(entry);
    }
    catch (Exception e)
    {
      String msg = "Caught exception returning requestor to pool";
      oLog.error(msg);
      throw new PRException(msg, e);
    }
  }

  /**
   * Clears the idle requestors of the pool.
   */
  public void clearRequestorPool() throws PRException
  {
    try
    {
      clearIdleEntries();
    }
    catch (Exception e)
    {
      // The message carries the exception's text as well as the exception itself as the cause.
      String msg = "Caught exception clearing requestor pool: " + e;
      oLog.error(msg);
      throw new PRException(msg, e);
    }
  }

  // ----- service package -----

  /**
   * Takes the pool settings of a Data-Admin-ServicePackage: most idle and active requestors
   * (negative: no limit) and the wait in seconds.
   */
  public void setPackageProperties(ClipboardPage aPackagePage)
  {
    mPackageData = new ServicePackageImpl(aPackagePage);
    int maxActive = aPackagePage.getProperty("pyPoolMaxActive").toInteger();
    // A negative pyPoolMaxActive means no limit: -1 becomes Integer.MAX_VALUE, while zero stays
    // zero.
    if (maxActive < 0)
    {
      maxActive = Integer.MAX_VALUE;
    }
    // The wait is converted from seconds to milliseconds in long arithmetic, so a pyPoolMaxWait of
    // 5 becomes 5000. The idle limit is passed on unchanged, even if negative.
    setLimits(aPackagePage.getInteger("pyPoolMaxIdle"), maxActive, aPackagePage.getInteger("pyPoolMaxWait") * 1000L);
  }

  /**
   * No Data-Admin-ServicePackage: only the name is known, the default limits stay.
   */
  public void setPackageDefaults(String aPackageName)
  {
    mPackageData = new ServicePackageImpl(aPackageName);
  }

  /**
   * Applies the package to a requestor: suppressed show streams and its access groups.
   */
  public void initializeRequestor(IPRRequestor aRequestor) throws PRException
  {
    if (mPackageData == null)
    {
      return;
    }
    aRequestor.setSuppressShowMethod(mPackageData.suppressStreams());
    String accessGroup = mPackageData.getDefaultAccessGroup();
    // With an empty default access group, the access groups are left as they are; show suppression
    // and mApplication still apply.
    if (accessGroup.length() > 0)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Applying access group: " + accessGroup);
      }
      Authorization authorization = (Authorization) aRequestor.getAuthorization();
      // The thread that ThreadContainer held before the change is put back in the finally block,
      // but only when there was one.
      PRThread previous = ThreadContainer.get();
      try
      {
        authorization.setAvailableAccessGroups(mPackageData.getAccessGroups(), accessGroup);
      }
      catch (LegacyConfigurationException lcEx)
      {
        // When the available groups cannot be set in the current form, only the default group is
        // applied, in legacy form.
        authorization.convertToLegacyAndApply(accessGroup);
      }
      finally
      {
        if (previous != null)
        {
          ThreadContainer.put(previous);
        }
      }
    }
    // Each initialized requestor overwrites this value, so it reflects the most recent one.
    mApplication = aRequestor.getAuthorization().getApplicationName();
  }

  // ----- state for the pool report -----

  public ServicePackage getPackageData()
  {
    // Report callers get a copy made by copy(), not the pool's own package object.
    return (mPackageData == null) ? null : mPackageData.copy();
  }

  public String getLastAccess()
  {
    return mLastAccess;
  }

  public int getMostIdle()
  {
    return mMostIdle;
  }

  public int getMostActive()
  {
    return mMostActive;
  }

  public long getLongestWait()
  {
    return mLongestWait;
  }

  public int getTimeouts()
  {
    return mTimeouts;
  }

  /**
   * The application of the pooled requestors' access group.
   */
  public String getApplication()
  {
    return mApplication;
  }

  public String getTenantName()
  {
    return mTenantId.getTenantName();
  }

  private static IPRNode getNode()
  {
    return (IPRNode) PREngineProvider.getSession().getNodeContainer();
  }

  /**
   * Used where the caller goes on to throw its own exception: a put-back failure is logged and
   * swallowed so that it does not replace that exception.
   */
  private void putBackQuietly(Entry aEntry)
  {
    try
    {
      putBackEntry(aEntry);
    }
    catch (Exception e)
    {
      oLog.error("Caught exception returning requestor to pool", e);
    }
  }

  /**
   * Like putBackQuietly, but the entry leaves the pool: a discard failure is logged, and the
   * caller's own outcome stands.
   */
  private void discardQuietly(Entry aEntry)
  {
    try
    {
      discardEntry(aEntry);
    }
    catch (Exception e)
    {
      oLog.error("Caught exception discarding requestor from pool", e);
    }
  }
}
