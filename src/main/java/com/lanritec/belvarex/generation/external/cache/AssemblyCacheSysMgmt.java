package com.lanritec.belvarex.generation.external.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRWriter;

import java.io.IOException;
import java.util.Map;

/**
     * This interface exists solely to ensure that the methods that appear
     * in more than one SysMgmt implementation are correctly in synch.
    **/
public interface AssemblyCacheSysMgmt
{
  /**
   * Shared management contract, so each SysMgmt implementation keeps these methods in step.
   */
  static final String VERSION = ModuleVersion.register("$Id: AssemblyCacheSysMgmt.java 68204 2013-09-09 14:18:27Z SamFletcher $");

  /* Indexes into the array returned by estimateSize(). */
  public static final int ESTIMATEDSIZE_INDEX_INFRASTRUCTURE         = 0;
  /**
   * Each index must stay below ESTIMATEDSIZE_ARRAY_SIZE; adding an index means raising that size
   * and every array that estimateSize returns.
   */
  public static final int ESTIMATEDSIZE_INDEX_CLASSES                = 1;
  public static final int ESTIMATEDSIZE_INDEX_PERSONALALIASES        = 2;
  public static final int ESTIMATEDSIZE_INDEX_PERSONALONLYALIASES    = 3;
  public static final int ESTIMATEDSIZE_INDEX_UNIQUESHARED           = 4;
  public static final int ESTIMATEDSIZE_ARRAY_SIZE                   = 5;

  /**
   * Returns the raw entries; the element type depends on the implementation.
   */
  public Object [] getEntryList();
   /**
     *  Get the cache summary
     *
     **/
     public Map<String, String> getCacheSummary();

  /**
     * Returns the number of entries managed by this cache.
     *  
     * @return the number of total number of entries in all caches.
    **/
    public int entryCount();

    /**
     * Returns the estimated sizes of the cache lists.
     *
     * @return an array of ESTIMATEDSIZE_ARRAY_SIZE values, indexed by the ESTIMATEDSIZE_INDEX_* constants.
     */
    public long[] estimateSize();

  /*
   * Report on entries for cache debug
   */
  public void reportOnAssembledClassEntries(PRWriter out) throws IOException ;

  /*
   * Report on rule index for cache debug
   */
  public void reportOnRuleIndex(PRWriter pOut) throws IOException;

  /*
   * Report on name index for cache debug
   */
  public void reportOnNameIndex(PRWriter pOut) throws IOException;

  /**
   * Returns stats on assembly cache activity
   */
  public AssemblyCacheStats getStats();

  /**
   * Updates cache stats with counts
   */
  public void updateEntrySaveCounts(int entryCount, int saveCount);

  /**
   * Generates a report on invalidated rules from the last x saves, by number of rules affected
   */
  public void reportOnInvalidatedRulesbyCost(PRWriter out) throws IOException ;

  /**
   * Generates a report on invalidated rules from the last x saves, by cause of invalidation
   */
  public void reportOnInvalidatedRulesbyReason(PRWriter out) throws IOException ;

  /**
   * Holds records on last x pruned entries for debugging purposes
   */
  public HistoricalEntry [] getRecentPrunedEntries();
  
}
