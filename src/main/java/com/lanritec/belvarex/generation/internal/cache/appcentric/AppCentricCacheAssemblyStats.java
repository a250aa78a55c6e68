/*
 * Holds one shared set of atomic counters for app-centric shortcut loads, hits, misses,
 * shared-shortcut lookups, database writes and deletions, and rule-change invalidations. Callers
 * reach it through getInstance and read or update the public fields directly, while AtomicLong
 * keeps concurrent increments from being lost.
 */
package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.generation.external.cache.AssemblyCacheStats;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The Assembly Cache Stats class.
 */
public class AppCentricCacheAssemblyStats extends AssemblyCacheStats {

  private static final String VERSION = ModuleVersion.register("$Id: AppCentricCacheAssemblyStats.java 31262 2012-07-16 23:58:49Z DevUserB $");
  
  /**
   * Built eagerly when the class initializes, so getInstance needs no locking and always returns
   * this same object.
   */
  private static final AppCentricCacheAssemblyStats oStats = new AppCentricCacheAssemblyStats();
  /**
   * Return the single instance of <code>AppCentricCacheAssemblyStats</code>
   * @return the single instance of <code>AppCentricCacheAssemblyStats</code>
   */
  public static AppCentricCacheAssemblyStats getInstance() {
    return oStats;
  }

  /**
   * Each counter starts at zero, and nothing here resets or combines them.
   */
  public AtomicLong mNumLoadShortcutTrys = new AtomicLong();
  public AtomicLong mNumLoadShortcutHits = new AtomicLong();
  public AtomicLong mNumLoadShortcutMisses = new AtomicLong();
  public AtomicLong mNumShortcutMisses = new AtomicLong();
  public AtomicLong mNumShortcutHits = new AtomicLong();
  public AtomicLong mNumShareShortcutMisses = new AtomicLong();
  public AtomicLong mNumShareShortcutHits = new AtomicLong();
  public AtomicLong mNumShortcutWrittenToDB = new AtomicLong();
  public AtomicLong mNumShortcutsDeletedFromDatabase = new AtomicLong();
  public AtomicLong mNumEntryWrittenToDB = new AtomicLong();
  public AtomicLong mNumShortcutsInvalidatedByRuleChange = new AtomicLong();
}
