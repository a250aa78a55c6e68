/*
 * Keeps one JVM-wide set of counters for rule-assembly cache activity: hits and misses by lookup
 * kind, database loads, invalidations caused by rule changes, pruned entries and classes saved to
 * the database. The single instance is built by the static initializer and reached through
 * getRuleAssemblyStats; the private constructor prevents any other instance. Each counter is an
 * AtomicLong, so concurrent increments need no outside locking, and a concurrent set records
 * distinct ruleset-list strings.
 */
package com.lanritec.belvarex.generation.internal.cache;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.generation.external.cache.AssemblyCacheStats;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * RuleAssemblyStats is the performance/reporting page that is used to monitor/trend distribution
 * of values.
 */
class RuleAssemblyStats extends AssemblyCacheStats
{
  /**
   * Version
   */
  private static final String VERSION = ModuleVersion.register("$Id: RuleAssemblyStats.java 21113 2012-02-22 19:08:57Z JohnRoe $");
  /**
   * Created eagerly during class initialization, which the JVM runs once, so every caller gets the
   * same object.
   */
  private static final RuleAssemblyStats oRuleAssemblyStats= new RuleAssemblyStats();

  /**
   * Get the singleton RuleAssemblyStats object for this JVM
   */
  public static RuleAssemblyStats getRuleAssemblyStats()
  {
    return oRuleAssemblyStats;
  }

  /**
   * Private constructor to prevent multiple instances being constructed
   */
  private RuleAssemblyStats()
  {}

  /**
   * Each counter starts at zero when the singleton is constructed; most come in hit/miss pairs so
   * a ratio can be formed from two reads.
   */
  AtomicLong mNumSecondUseHits= new AtomicLong(); 
  AtomicLong mNumSecondUseMisses= new AtomicLong(); 
  AtomicLong mNumGlobalDBLoadHits= new AtomicLong(); 
  AtomicLong mNumGlobalDBLoadMisses= new AtomicLong(); 
  AtomicLong mNumUniqueSharedDBLoadHits= new AtomicLong(); 
  AtomicLong mNumUniqueSharedDBLoadMisses= new AtomicLong(); 
  AtomicLong mNumNotUniqueSharedDBLoadHits= new AtomicLong();
  AtomicLong mNumNotUniqueSharedDBLoadMisses= new AtomicLong();
  AtomicLong mNumFUAEntryHits= new AtomicLong();
  AtomicLong mNumFUAEntryMisses= new AtomicLong();
  AtomicLong mNumFUAEntriesInvalidatedByRuleChange= new AtomicLong();
  AtomicLong mNumFUASharedEntriesInvalidatedByRuleChange= new AtomicLong();
  AtomicLong mTotalAssembledEntries= new AtomicLong();
  AtomicLong mTotalSharedEntries= new AtomicLong();
  AtomicLong mNumSharedEntryHits= new AtomicLong();
  AtomicLong mNumSharedEntryMisses= new AtomicLong();
  AtomicLong mSharedEntryLookupDisabledDueToInvalidContext= new AtomicLong();
  AtomicLong mNumUniqueSharedHits= new AtomicLong();
  AtomicLong mNumUniqueSharedMisses= new AtomicLong();
  AtomicLong mTotalNumOfSharedUniqueAssemblies= new AtomicLong();
  AtomicLong mNumPersonalEntriesPrunedByDraining= new AtomicLong();
  AtomicLong mTotalSizeOfClassesSavedToDatabase= new AtomicLong();
  AtomicLong mNumSharedInContextEntryHits = new AtomicLong();
  AtomicLong mNumSharedInContextEntryMisses = new AtomicLong();
  AtomicLong mNumSharedInContextEntryDBLoadHits = new AtomicLong();
  AtomicLong mNumSharedInContextEntryDBLoadMisses = new AtomicLong();

  /**
   * Unlike the other counters this one is public, so code outside the package can update or read
   * it directly.
   */
  public AtomicLong mNumClassesSavedToDatabase = new AtomicLong();
  /**
   * A set view over a ConcurrentHashMap: concurrent adds need no lock, and adding a string already
   * present leaves one copy.
   */
  Set<String> mRuleSetListsSeen= Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
}
