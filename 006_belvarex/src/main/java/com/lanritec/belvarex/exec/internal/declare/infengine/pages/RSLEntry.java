package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.MostRecentlyUsedEntry;

/**
 * One RSL entry in the RSL needed cache
 */
class RSLEntry implements MostRecentlyUsedEntry
{
  public static final String COPYRIGHT =
    "Copyright (c) 2006 Example Vendor Ltd.";

  public static final String VERSION =
    ModuleVersion.register("$Id: RSLEntry.java 0 2019-10-10 14:59:01Z - $");

  private String mCacheKey;
  private String mDefinition;
  private long mLastAccessTime;

  /**
   * Constructor
   *
   * @param aCacheKey
   * @param aDefinition
   */
  public RSLEntry(String aCacheKey, String aDefinition)
  {
    mCacheKey = aCacheKey;
    mDefinition = aDefinition;
    // The access time starts at creation so a new entry does not look stale to the cache eviction.
    mLastAccessTime = System.currentTimeMillis();
  }

  /**
   * Update last access time
   */
  public void touch()
  {
    mLastAccessTime = System.currentTimeMillis();
  }

  /**
   * Returns last access time
   */
  public long getAccessedTime()
  {
    return mLastAccessTime;
  }


  /**
   * Return definition
   */
  public String getDefinition()
  {
    return mDefinition;
  }

  /**
   * Removes this entry from the cache and clears its fields.
   */
  public boolean dropEntry()
  {
    // The cache-wide write lock makes the removal exclusive against other readers and writers of
    // the shared entry map.
    DeclarativePageDefinitionCacheImpl.gCache.mCacheLock.writeLock().lock();
    
    try{
       DeclarativePageDefinitionCacheImpl.gCache.mRSLEntries.remove(mCacheKey);
    }
    finally
    {
       DeclarativePageDefinitionCacheImpl.gCache.mCacheLock.writeLock().unlock();
    }
    
    // Fields are cleared after the lock is released; later calls return null definitions and a
    // zero access time.
    mCacheKey = null;
    mDefinition = null;
    mLastAccessTime = 0;
    return true;
  }

}
