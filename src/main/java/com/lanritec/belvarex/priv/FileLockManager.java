package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * <p>
 * A Meta Lock Manager for coordinating concurrent file operations.
 * </p>
 */
public class FileLockManager
{
  /**
   * Registering the version string is a side effect of class loading; the field itself is not read
   * here.
   */
  private static final String VERSION = ModuleVersion.register("$Id: FileLockManager.java 121924 2015-01-27 06:43:39Z AlexMorgan $");

  public static final LogHelper oLog = new LogHelper(FileLockManager.class);
  
  /**
   * This one instance exists only to build the inner PRFileLock objects, which need an enclosing
   * instance; all public methods are static.
   */
  private static final FileLockManager gInstance = new FileLockManager();

  // stores all entries, key is the standardized file path
  private final static ConcurrentHashMap<String, PRFileLock> mEntries = new ConcurrentHashMap<String, PRFileLock>();

  // private constructor to avoid instances of this singleton
  private FileLockManager()
  {
  }

  /* ---------------------------------------------- public lock interface */
  /**
   * Acquire a read lock (i.e. a shared lock) for the given file.
   * Blocks until the lock is obtained.
   * @param aTarget a path to a file
   */
  public static void readLock(String aTarget)
  {
    // Blocks, with no timeout, until the entry reports success; a failed attempt is logged and
    // retried on a freshly looked-up entry.
    boolean bGotLock = false;
    do
    {
      bGotLock = getFileForLock(aTarget).readLock();
      if (!bGotLock)
      {
        oLog.infoForced("write attempt failed due to delete; retrying.");
      }
    } while (!bGotLock);
  }

  /**
   * This acknowledges the completion of a read operation
   * by releasing the read lock for the named file, and removing it from the
   * registry if it is no longer in use.
   * @param aTarget a path to a file
   */
  public static void readUnlock(String aTarget)
  {
    // A null entry means nothing is registered under this path, and the call does nothing. The
    // release must come before delisting, or the entry could still look in use and never be
    // removed.
    PRFileLock prf = getFileForUnlock(aTarget);
    if (prf != null)
    {
      prf.readUnlock();
      delistBasedOnLockStatus(aTarget);
    }
  }

  /**
   * Write methods for locking.
   * This is only for functions which explicitly write the file.
   * Blocks until the lock is obtained.
   * @param aTarget a path to a file
   */
  public static void writeLock(String aTarget)
  {
    // Same retry pattern as readLock, but for the exclusive lock; only one writer or deleter holds
    // a path at a time.
    boolean bGotLock = false;
    do
    {
      bGotLock = getFileForLock(aTarget).writeLock();
      if (!bGotLock)
      {
        oLog.infoForced("write attempt failed due to delete; retrying.");
      }
    } while (!bGotLock);
  }

  /**
   * This acknowledges the completion of a write operation
   * by releasing the write lock for the named file, and removing it from the
   * registry if it is no longer in use.
   * @param aTarget a path to a file
   */
  public static void writeUnlock(String aTarget)
  {
    PRFileLock prf = getFileForUnlock(aTarget);
    if (prf != null)
    {
      prf.writeUnlock();
      delistBasedOnLockStatus(aTarget);
    }
  }

  /**
   * Activities requiring a delete lock must use this version. 
   * @param aTarget a path to a file
   */
  public static void deleteLock(String aTarget)
  {
    // A delete lock uses the same exclusive write lock as writeLock, so deletes and writes exclude
    // each other and all readers.
    boolean bGotLock = false;
    do
    {
      bGotLock = getFileForLock(aTarget).deleteLock();
      if (!bGotLock)
      {
        oLog.infoForced("delete attempt failed due to delete; retrying.");
      }
    } while (!bGotLock);
  }

  /**
   * Releases a delete lock obtained through {@link #deleteLock(String)}. 
   * @param aTarget a path to a file
   */
  public static void deleteUnlock(String aTarget)
  {
    PRFileLock prf = getFileForUnlock(aTarget);
    if (prf != null)
    {
      prf.deleteUnlock();
      delistBasedOnLockStatus(aTarget);
    }
  }

  /* ---------------------------------------------- helper methods */
  /**
   * <p>
   * Finds a given File to lock in the registry, creating a PRFileLock object if one is not found,
   * and incrementing the thread-owned-lock-count for the given entry before returning the result.
   * </p>
   * <p>
   * This method mirrors {@link #getFileForUnlock(String)}.
   * </p>
   * @param aTarget a path to a file
   * @return File to lock
   */
  private static PRFileLock getFileForLock(String aTarget)
  {
    // Rejecting null here keeps a null key out of the map and gives a clearer error than
    // standardizePath would.
    if (aTarget == null)
    {
      throw new IllegalArgumentException("aTarget may not be null");
    }
    String sEntry = standardizePath(aTarget); 
    
    // compute runs atomically for this key, so creating the entry and raising its use count cannot
    // interleave with a concurrent delist. A separate get then increment could hand back an entry
    // that was just removed.
    PRFileLock pfEntry = mEntries.compute(sEntry, (key, value) -> 
    { 
      if (value == null)
      { 
        // The entry is created from the standardized key, not the caller's spelling.
        value = gInstance.new PRFileLock(key);
      }
      value.incrementThreadOwnCount(); 
      return value;
    });
    return pfEntry;
  }

  /**
   * <p>
   * Finds and returns the specified entry from the file registry, or null if no
   * such entry exists.
   * </p>
   * <p>
   * This method mirrors {@link #getFileForLock(String)}.
   * </p>
   * <p>
   * When write access is complete, files should be unlocked and removed from the registry through the delist method
   * that adjusts the reference count: {@link #delistBasedOnLockStatus(String)}.
   * </p>
   * @return the lock entry to unlock, or null
   * @param aTarget a path to a file
   */
  private static PRFileLock getFileForUnlock(String aTarget) {
    // Unlike getFileForLock, this never creates an entry and does not touch the use count;
    // delistBasedOnLockStatus makes the matching decrement.
    if (aTarget == null)
    {
      throw new IllegalArgumentException("aTarget may not be null");
    }
    
    String sEntry = standardizePath(aTarget); 
    return mEntries.get(sEntry);
  }

  /**
   * Decrements the reference count for the given entry and removes it from the file registry if the lock
   * is no longer in use.
   * @param aTarget a path to a file
   */
  private static void delistBasedOnLockStatus(String aTarget)
  {
    // Must be called exactly once for each getFileForLock, and only after the lock has been
    // released. Otherwise the use count drifts and the entry is either kept forever or removed
    // while still in use.
    String sEntry = standardizePath(aTarget);
    
    // Removal is decided inside compute so that no other thread can register a new user of the
    // entry between the check and the removal.
    mEntries.compute(sEntry, (k, v) -> 
    {
      v.decrementThreadOwnCount();
      if (v.isLockNotInUse())
      {
        // returning null removes the entry from the registry
        return null;
      }
      return v;
    });
    
  }

  private static String standardizePath(String aTarget)
  {
    // Makes path matching case-insensitive and separator-neutral, e.g. "C:\Temp\A.TXT" and
    // "c:/temp/a.txt" both become "c:/temp/a.txt".
    String sEntry = StringUtils.toLowerCase(null, aTarget).replace('\\', '/');
    return sEntry;
  }
  
  /* -------------------------------------- lock entries */
  /**
   * This is a quick report of all items currently in the FileLockManager.  It will log 2 + #entries lines.
   * Be wary of this.
   */
  public static void dumpLockEntries()
  {
    oLog.infoForced("-----File Lock Entry Report-------------------------");

    // Iterating a ConcurrentHashMap does not block lockers; the report may miss or include entries
    // changing while it runs.
    Iterator entryKeys = mEntries.values().iterator();
    while (entryKeys.hasNext())
    {
      oLog.infoForced("==> " + (PRFileLock) entryKeys.next());
    }

    oLog.infoForced("----End Report--------------------------------");
  }

  /**
   * Return the number of entries in the file lock manager for a total file count
   * @return the number of lock entries
   */
  public static int totalLockEntries()
  {
    // Counts paths with active users, not the number of locks held.
    return mEntries.size();
  }
  
  
  /**
   * One entry per path. It wraps a read/write lock and adds counters, so that the manager can tell
   * when the entry may be dropped.
   */
  private class PRFileLock
  {
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * Takes the values "x", "r" or "w/d" from the constants below. Every change to it happens
     * inside synchronized(this).
     */
    private volatile String mParanoiaCheck; // a volatile precautionary state tracking mechanism (otherwise taken care of
                                            // by mLock)
    private volatile int mReaderCount;   // a count of the read locks held by mLock
    /**
     * The pending counts are raised before blocking on mLock, so a thread still waiting keeps
     * isLockNotInUse false and the entry stays registered.
     */
    private AtomicInteger mPendingReaders; // the requests for readLock calls not yet processed
    private AtomicInteger mPendingWriters; // the requests for writeLock calls not yet processed
    
    public static final String NOT_IN_USE = "x";
    public static final String IN_USE_BY_READER = "r";
    public static final String IN_USE_BY_WRITER_OR_DELETER = "w/d";
    
    private final String mKey;
    /**
     * Counts manager calls between getFileForLock and delist. This differs from mReaderCount,
     * which counts only held read locks.
     */
    private AtomicInteger mCurrentThreadLockCount; // the lock/unlock calls currently using this entry (not to be confused with reader/writer count)

    /**
     * Initialized with NOT_IN_USE value
     */
    public PRFileLock(String aKey)
    {
      mParanoiaCheck = NOT_IN_USE;
      mKey = aKey;
      mReaderCount = 0;
      mCurrentThreadLockCount = new AtomicInteger(0);
      mPendingReaders = new AtomicInteger(0);
      mPendingWriters = new AtomicInteger(0);
    }

    /**
     * Increments the current thread lock count
     */
    public void incrementThreadOwnCount()
    {
      mCurrentThreadLockCount.incrementAndGet();
    }

    /**
     * Decrements the current thread lock count
     */
    public void decrementThreadOwnCount()
    {
      mCurrentThreadLockCount.decrementAndGet();
    }

    /* ----------------------------------- lock/unlock pairs */

    public boolean readLock()
    {
      if (oLog.isDebugEnabled()) { oLog.debug("attempting to get read lock on " + toString()); }
      // This early check only logs, for diagnosis; the check that decides comes after the lock is
      // held.
      if (!mParanoiaCheck.equals(NOT_IN_USE) && !mParanoiaCheck.equals(IN_USE_BY_READER))
      {
        if (oLog.isDebugEnabled()) { oLog.debug("!!! lock state not 'x' or 'r', dumping lock table !!!"); dumpLockEntries(); }
      }
            
      mPendingReaders.incrementAndGet();
      // Blocks until no writer holds the lock. Several readers may hold it together.
      mLock.readLock().lock();
      synchronized (this)
      {
        // Verified after acquisition under the monitor. If the lock is held yet the state says
        // writer or deleter, the read lock is released before throwing, so a failed attempt never
        // leaves it held.
        if (mParanoiaCheck.equals(NOT_IN_USE) || mParanoiaCheck.equals(IN_USE_BY_READER))
        {
          // all ok
        }
        else
        {
          mLock.readLock().unlock();
          RuntimeException e = new RuntimeException("Illegal state obtaining read lock " +  toString());
          oLog.error(e);
          throw e;
        }
        mParanoiaCheck = IN_USE_BY_READER;
        ++mReaderCount;
        // The pending count falls only on success. After the throw above it stays raised, which
        // keeps the entry registered.
        mPendingReaders.decrementAndGet();
      }
      if (oLog.isDebugEnabled()) { oLog.debug("got read lock on " + toString()); }
      // Returns true whenever it returns; failure is reported only by exception.
      return true;
    }

    public void readUnlock()
    {
      // The state is reset before mLock is released. A writer that gets the lock next then finds
      // "x" and does not throw.
      synchronized(this)
      {
        --mReaderCount;
        // The last reader to leave sets the state back to "x"; earlier readers leave it at "r".
        if (mReaderCount == 0)
        {
          mParanoiaCheck = NOT_IN_USE;
        }
      }
      if (oLog.isDebugEnabled()) { oLog.debug("attempting to release read lock on " + toString()); }
      mLock.readLock().unlock();
      if (oLog.isDebugEnabled()) { oLog.debug("released read lock on " + toString()); }
    }

    public boolean writeLock()
    {
      if (oLog.isDebugEnabled()) { oLog.debug("attempting to get write lock on " + toString()); }
      final boolean result = _writeLock();
      if (oLog.isDebugEnabled()) { oLog.debug("got write lock on " + toString()); }
      return result;
    }
    
    /**
     * Shared by writeLock and deleteLock. Both record the state as "w/d", so the state cannot tell
     * a writer from a deleter.
     */
    public boolean _writeLock()
    {
      if (!mParanoiaCheck.equals(NOT_IN_USE))
      {
        if (oLog.isDebugEnabled()) { oLog.debug("!!! lock state not 'x', dumping lock table !!!"); dumpLockEntries(); }
      }
      
      mPendingWriters.incrementAndGet();
      mLock.writeLock().lock();
      synchronized (this)
      {
        // Requires state "x" once the exclusive lock is held. On any other state the lock is
        // released and an exception is thrown.
        if (mParanoiaCheck.equals(NOT_IN_USE))
        {
          // all ok
        }
        else
        {
          mLock.writeLock().unlock();
          RuntimeException e = new RuntimeException("Illegal state obtaining write/delete lock " + toString());
          oLog.error(e);
          throw e;
        }
        mParanoiaCheck = IN_USE_BY_WRITER_OR_DELETER;
        mPendingWriters.decrementAndGet();
      }
      return true;
    }

    public void writeUnlock()
    {
      synchronized(this)
      {
        // Reset before releasing mLock, for the same reason as in readUnlock.
        mParanoiaCheck = NOT_IN_USE;
      }
      if (oLog.isDebugEnabled()) { oLog.debug("attempting to release write lock on " + toString()); }
      mLock.writeLock().unlock();
      if (oLog.isDebugEnabled()) { oLog.debug("released write lock on " + toString()); }
    }

    public boolean deleteLock()
    {
      if (oLog.isDebugEnabled()) { oLog.debug("attempting to get delete lock on " + toString()); }
      final boolean result = _writeLock();
      if (oLog.isDebugEnabled()) { oLog.debug("got delete lock attempt on " + toString()); }
      return result;
    }

    public void deleteUnlock()
    {
      synchronized(this)
      {
        mParanoiaCheck = NOT_IN_USE;
      }
      if (oLog.isDebugEnabled()) { oLog.debug("attempting to release delete lock on " + toString()); }
      mLock.writeLock().unlock();
      if (oLog.isDebugEnabled()) { oLog.debug("released delete lock on " + toString()); }
    }

    /* ----------------------------------- */
    public boolean isLockNotInUse()
    {
      // An entry counts as free only when nobody is waiting, holding or inside a manager call on
      // it. Every condition must hold before delist removes it.
      return
        mPendingReaders.get() == 0 &&
        mPendingWriters.get() == 0 &&
        mParanoiaCheck.equals(NOT_IN_USE) &&
        (mLock.isWriteLocked() == false) &&
        (mReaderCount == 0) &&
        (mCurrentThreadLockCount.get() == 0);
    }

    /**
     * This returns the x, w/d, or r value for the lock.  (Not in use, writer/deleter, reader respectively)
     */
    public String getLockStatus()
    {
      return mParanoiaCheck;
    }

    /**
     * Use apache commons' EqualsBuilder
     */
    @Override
    public boolean equals(Object obj)
    {
      if (obj == null)
      {
        return false;
      }
      if (getClass() != obj.getClass())
      {
        return false;
      }
      
      PRFileLock l = (PRFileLock)obj;
      
      // Compares current state, including live lock counts, so the result can change from moment
      // to moment for the same two entries.
      boolean isEqual = new EqualsBuilder()
        .append(mParanoiaCheck, l.mParanoiaCheck)
        .append(mKey, l.mKey)
        .append(mReaderCount, l.mReaderCount)
        .append(mCurrentThreadLockCount, l.mCurrentThreadLockCount)
        .append(mPendingReaders, l.mPendingReaders)
        .append(mPendingWriters, l.mPendingWriters)
        .append(mLock.getReadLockCount(), l.mLock.getReadLockCount())
        .append(mLock.isWriteLocked(), l.mLock.isWriteLocked())
        .isEquals();
      
      return isEqual;
    }

    /**
     * this isn't one of the most efficient options, but it should get the job done.
     */
    @Override
    public String toString()
    {
      // Reads the fields without synchronization, so a dump may show a mix of values from
      // different moments.
      return
        mKey +
        ", mParanoiaCheck = " + mParanoiaCheck + 
        ", mReaderCount = " + mReaderCount +
        ", RWLock = " + mLock.toString() + 
        ", mPendingReaders = " + mPendingReaders.get() + 
        ", mPendingWriters= " + mPendingWriters.get() +
        ", Thread Lock own count=" + mCurrentThreadLockCount.get();
      
    }

    @Override
    public int hashCode()
    {
      return super.hashCode();
    }

  } // of class PRFileLock

}
