/*
 * Wraps the pruning MRU map so that its public reads and writes go through one read-write lock per
 * instance. Calls that change the map or reorder its recency list take the write lock, and that
 * includes get. Pure lookups take the read lock. The key, value and entry views are copied while
 * the read lock is held, so callers iterate a snapshot without holding any lock.
 */
package com.lanritec.belvarex.priv.collections.map;

import edu.emory.mathcs.backport.java.util.concurrent.locks.Lock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantReadWriteLock;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SynchMRUMapWithPruning extends MRUMapWithPruningStrategy // NOPMD
{

  public static final String COPYRIGHT = "Copyright (c) 2012  Example Software Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: SynchMRUMapWithPruning.java 0 2019-10-10 14:59:41Z - $");

  ReentrantReadWriteLock readWriterLock = new ReentrantReadWriteLock();

  private final Lock  readLock = readWriterLock.readLock();
  private final Lock  writeLock = readWriterLock.writeLock();

  
  public SynchMRUMapWithPruning(String aMRUType, int aCapacity,
      int aMinPruningAge, int aDrainTargetSize, int aAminDrainPruneAge,
      LogHelper aLoggingContext){
    super(aMRUType, aCapacity, aMinPruningAge, aDrainTargetSize, aAminDrainPruneAge, aLoggingContext);
  }

  public SynchMRUMapWithPruning(String aMRUType, int aCapacity,
                                int aMinPruningAge,
                                LogHelper aLoggingContext,
                                boolean aGenerateAlerts){
    super(aMRUType, aCapacity, aMinPruningAge, aLoggingContext, aGenerateAlerts);
  }
  
  
  /**
   * The write lock covers the whole inherited put, which may first prune old entries and then link
   * the new entry at the head of the recency list.
   */
  public Object put(Object key, Object value)
  {
    Object returnObj = null;
    try
    {
      writeLock.lock();
      returnObj = super.put(key, value);
    }
    finally
    {
      writeLock.unlock();
    }
    
    return returnObj;
  }
  
  public Object get(Object key)
  {// write lock: a hit reorders the MRU list
    Object returnObj = null;

    try
    {
      // A hit relinks the entry at the head of the list and refreshes its timestamp, and every
      // call may drain-prune one entry, so this needs the write lock even though it only reads a
      // value.
      writeLock.lock();
      returnObj = super.get(key);
    }
    finally
    {
      writeLock.unlock();
    }
    return returnObj;
  }

  public void clear()
  {
    try
    {
      writeLock.lock();
      super.clear();
    }
    finally
    {
      writeLock.unlock();
    }
  }

  public boolean containsKey(Object key)
  {// read lock
    boolean contains;
    try
    {
      readLock.lock();
      contains = super.containsKey(key);
    } 
    finally
    {
      readLock.unlock();
    }
    return contains;
  }

  public boolean containsValue(Object value)
  {
    boolean contains;
    try
    {
      writeLock.lock();
      contains = super.containsValue(value);
    } 
    finally
    {
      writeLock.unlock();
    }
    return contains;
  }

  
  public Set entrySet()
  {// read lock
    // The copy is filled under the read lock and returned after the lock is released, so later
    // puts and removes do not change it.
    Set copySet = new HashSet();
    try
    {
      readLock.lock();
      Set set = super.entrySet();
      copySet.addAll(set);
    }
    finally
    {
      readLock.unlock();
    }
    return copySet;
  }

  public Object remove(Object obj)
  {

    Object result;
    try
    {
      writeLock.lock();
      result = super.remove(obj);

    }
    finally
    {
      writeLock.unlock();
    }
    return result;
  }

  /**
   * Builds a string map of counters and sizes for monitoring. Every value is converted to a
   * string, and the drain prune counter is the static one shared by all maps of this class.
   */
  public StringMap getCacheSummary() {
    StringMap summaryData = new HashStringMap();
    try
    {
      readLock.lock();
      summaryData.put(MostRecentlyUsedMap.PRUNED_COUNT,mPrunedCount+"");
      summaryData.put(MostRecentlyUsedMap.STARTING_CAPACITY,mStartingCapacity+"");
      summaryData.put(MostRecentlyUsedMap.TARGET_CAPACITY,mTargetCapacity+"");
      summaryData.put(MostRecentlyUsedMap.LIMIT_CAPACITY,mLimitCapacity+"");
      summaryData.put(MostRecentlyUsedMap.LAST_ACCESS_TIME,mLastAccess+"");
      summaryData.put(MostRecentlyUsedMap.GENERATE_ALERTS,mGenerateAlerts+"");
      summaryData.put(MostRecentlyUsedMap.DRAIN_MIN_AGE,mDrainMinAge+"");
      summaryData.put(MostRecentlyUsedMap.TIME_PRUNE_THRESHOLD,mTimePruneThreshold+"");
      summaryData.put(MostRecentlyUsedMap.DRAIN_TARGET_SIZE,mDrainTargetSize+"");
      summaryData.put(MostRecentlyUsedMap.DRAIN_PRUNE_COUNTER,mDrainPruneCounter+"");
      // size() takes the read lock again here, which a thread that already holds the read lock can
      // do without blocking.
      summaryData.put(MostRecentlyUsedMap.CACHE_SIZE,size()+"");

      // Walks every entry from most to least current, so this costs time in proportion to the map
      // size while the read lock is held.
      summaryData.put(MostRecentlyUsedMap.CACHE_CONTENT,toMRUString(true));

    }
    finally{
      readLock.unlock();
    }


    return summaryData;
  }
  
  protected void updateMRU(MostRecentlyUsedMap.MRUHashEntry entry)

  {
    // Locks the object's monitor, the same one drainPrune and resetWithNewParams use, in addition
    // to whatever read-write lock the caller holds.
    synchronized(this)
    {
      super.updateMRU(entry);
    }
  }
  
  public Set keySet()
  {
    Set copySet = new HashSet();
    try
    {
      readLock.lock();
      copySet.addAll(super.keySet());
    }
    finally{
      readLock.unlock();
    }
    return copySet;
  }

  public Collection values()
  {
    Collection copySet = new ArrayList();
    try
    {
      readLock.lock();
      copySet.addAll(super.values());
    }
    finally{
      readLock.unlock();
    }
    return copySet;
  }

  /**
   * Also reached from the pruning code inside put and get while the write lock is held. The holder
   * of the write lock may also take the read lock, so that call does not block.
   */
  public int size()
  {
    int size = 0;
    try
    {
      readLock.lock();
      size = super.size();
    }
    finally
    {
      readLock.unlock();
    }
    return size;
  }
}
