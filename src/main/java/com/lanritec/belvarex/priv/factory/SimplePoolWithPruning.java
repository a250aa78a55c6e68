package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.MostRecentlyUsedMap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A simple pruning pool of a pre-set size.  Every instance registers itself so that
 * a combined report of all pools can be produced.
 *
 */
public abstract class SimplePoolWithPruning
{
  /*=======================================*/
  /*    Static Constants and Variables     */
  /*=======================================*/
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: SimplePoolWithPruning.java 0 2019-10-10 14:59:45Z - $");

/*=======================================*/
/*           Instance Variables          */
/*=======================================*/
  protected MostRecentlyUsedMap mPool;
  protected String mTypeName;
  protected  long mReuseCount;
  protected  long mNotFoundCount;
  protected final long mSecondClassBoundry;

/*=======================================*/
/*           Private Constants           */
/*=======================================*/
  
  private static final Set gRegisteredInstances = new HashSet(5);
  
/*=======================================*/
/*             Constructors              */
/*=======================================*/
  /**
   * Disallow the default constructor
   */
  private SimplePoolWithPruning()
  {
    mSecondClassBoundry = 0;
  }

  /**
   * Only one way to call this class
   * 
   * @param aMaxSize - at what pool size does pruning begin
   * @param aMinPruningAge - prune all repeats at least this old
   * @param aType - name to be used in the reports
   * @param aLoggingContext - who is logging
   */
  protected SimplePoolWithPruning(int aMaxSize, int aMinPruningAge, String aType, LogHelper aLoggingContext)
  {
    mTypeName     = aType;
    // The name "collections/mru/" plus the type identifies this map; the trailing true and the age
    // threshold are passed straight through to MostRecentlyUsedMap.
    mPool         = new MostRecentlyUsedMap("collections/mru/"+aType, aMaxSize, aMinPruningAge, aLoggingContext, true);
    mReuseCount   = 0;
    mNotFoundCount       = 0;
    
    // Second class objects are accepted until the pool has pruned this many entries, twice its
    // starting capacity; with a capacity of 100, pruning number 200 stops them.
    mSecondClassBoundry = mPool.getStartingCapacity() * 2;
    
    // Register the instance with the global list
    synchronized (gRegisteredInstances) {
      // Instances are never removed from this set, so every pool built stays reachable and appears
      // in getReport for the life of the class.
      gRegisteredInstances.add(this);
    }
  }
  
/*=======================================*/
/*            Public Methods             */
/*=======================================*/
  /**
   * Either return an object from the pool or signal the caller to manufacture one
   * @param aKey - an object which is the key to the map
   * @return object - null means no match in the pool
   */
  protected MostRecentlyUsedEntry getObject(Object aKey)
  {
    MostRecentlyUsedEntry result = null;
    // Counters are updated under the pool lock so that the request total in report() equals reuses
    // plus misses.
    synchronized (mPool) {
      result = (MostRecentlyUsedEntry) mPool.get(aKey);
      // Note that we might still have returned null if the key is not found
      if (result == null) {
        mNotFoundCount++;
      }
      else {
        mReuseCount++;
      }
    }
    return result;
  }

  /**
   * Return an object to the pool
   * @param aKey - an object which is the key to the map
   * @param aObject - the object to be returned
   */
  protected void putObject(Object aKey, MostRecentlyUsedEntry aObject)
  {
    putObject(aKey,aObject,false);
  }

  /**
   * @param aObject
   * @return bool - true if the given object instance is kept in the pool
   */
  protected boolean contains(MostRecentlyUsedEntry aObject)
  {
    // Checked without the pool lock, so the answer can be stale by the time the caller acts on it.
    return mPool.containsValue(aObject);
  }

  /**
   * Return an object to the pool.  Second class objects are only kept while the
   * pruned count is below the second class boundary.
   * @param aKey - an object which is the key to the map
   * @param aObject - the object to be returned
   * @param aIsSecondClassObject - true if this is a second class object
   */
  protected void putObject(Object aKey, MostRecentlyUsedEntry aObject, boolean aIsSecondClassObject)
  {
    synchronized (mPool) {
      // First class objects are always stored; second class objects are silently dropped once the
      // pruned count reaches the boundary, and the caller gets no signal.
      if (!aIsSecondClassObject || (mPool.getPrunedCount() < mSecondClassBoundry))
        mPool.put(aKey, aObject);
    }
  }
  
  /**
   * Remove a single object from the pool.
   * 
   * @param aKey
   * @return false if not there
   */
  protected boolean pruneObject(Object aKey)
  {
    synchronized (mPool) {
      return mPool.remove(aKey) != null;
    }
  }


  /**
   * Synchronized method to clear the pool and its counters
   * 
   */
  protected void clearAll()
  {
    synchronized (mPool) {
      // The pruned count belongs to the map and is not reset here, so a pool that has passed the
      // second class boundary stays past it after clearing.
      mPool.clear();
      mNotFoundCount       = 0;
      mReuseCount   = 0;
    }
  }

  /**
   * Verbose statistics about the pool expressed as a String 
   * @return the statistics as a String 
   */
  protected String report()
  {
    StringBuffer report = StringBufferFactory.acquire(1024);
    
    report.append("\n\n");
    report.append(mTypeName);
    report.append("Pool Report\n\n");
    report.append("  Limit      Current  Requests    Reused  NotFound    Pruned\n ");
    synchronized (mPool) {
      AbstractContainerFactory.format(report, mPool.getStartingCapacity(), 10, "-"); // Size limit
      AbstractContainerFactory.format(report, mPool.size(), 10, "-");                // Current contents
      AbstractContainerFactory.format(report, mReuseCount + mNotFoundCount, 10, "-");       // Number of requests
      AbstractContainerFactory.format(report, mReuseCount, 10, "-");               // Number of reuses
      AbstractContainerFactory.format(report, mNotFoundCount, 10, "-");            // Number of misses
      AbstractContainerFactory.format(report, mPool.getPrunedCount(), 10, "-");   // Number of prunings
      
      // Strictly greater than, while putObject stops at equal, so at exactly the boundary the note
      // is not yet shown though second class objects are already refused.
      if (mPool.getPrunedCount() > mSecondClassBoundry)
        report.append("  2nd class objects now ignored");
    }
    
    report.append("\n");
    
    return StringBufferFactory.exchangeForString(report);
  }

  /**
   * Verbose statistics about the set of pools expressed as a String 
   * @return the statistics as a String 
   */
  public static String getReport()
  {
    StringBuffer report = StringBufferFactory.acquire(8192);
    // Each pool's report takes its own lock while this global lock is held; the lock order is
    // always registry then pool.
    synchronized (gRegisteredInstances) {
      // Loop through all of the registered pools
      Iterator itr = gRegisteredInstances.iterator();
      while(itr.hasNext()) {
        SimplePoolWithPruning sf = (SimplePoolWithPruning)itr.next();
        report.append(sf.report());
      }
    }
  
    return StringBufferFactory.exchangeForString(report);
  }

}
