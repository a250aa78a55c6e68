/*
 * Declares the statistics calls a cache container exposes: add methods that take an entry size,
 * increment methods that each bump one hit, miss, removal or clear counter, and two reset calls.
 * Each add and increment method returns an int whose meaning is left to the implementation.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;

interface CacheContainerStats {
 
  public static final String VERSION = ModuleVersion.register ("$Id: CacheContainerStats.java 85565 2014-03-28 17:27:13Z AliceBuilder $");

  public void clearStats();

  public int addReused(int sz);

  public int addDiscardedOnProbation(int sz);

  public int addDiscardedNotCached(int sz);
  
  public int addPutIntoCache(int sz);

  /**
   * Instance-level miss counter that takes the class of the instance involved.
   */
  public int incrementInstanceNotCachedMissCounter(ClassDefinition anInstClass);

  public int incrementRRNotCachedMissCounter(ClassDefinition anCurrentDef);

  public int incrementInstancesRemovedCounter();

  /**
   * Overload of the rule-resolution not-cached miss counter that takes no class definition.
   */
  public int incrementRRNotCachedMissCounter();

  public int incrementRRCacheMissCounter();

  public int incrementRRCacheHitNotFoundCounter();

  public int incrementRRCacheHitCounter();

  public int incrementCacheMissCounter();

  public int incrementCacheHitNotFoundCounter();

  public int incrementCacheHitCounter();

  public int incrementSoftReferencesClearedByGCCounter();

  public int incrementCacheClearCounter();

  public void resetDateTimeCleared();

}
