package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.runtime.PREngineCache;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Set;

/**
 * ConclusionCacheStorage controls the protocol between the ConclusionCache and its storage in the database.
 */
public interface ConclusionCacheStorage
{
  public static final String COPYRIGHT = "Copyright (c) 2014  Example Vendor";

  static final String VERSION = ModuleVersion.register("$Id: ConclusionCacheStorage.java 0 2019-10-10 14:58:58Z - $");

  /** set how long conclusions must remain unused before write throttling is contemplated */ 
  public abstract void setMinimumWriteAge(long milliseconds);

  /** dump conclusion cache entries exceeding age or memory count thresholds */
  public abstract void pruneEntries();

  /**
   * list conclusions in cache
   *
   * @param page - page on which to publish results
   * @param type - conclusion type or null for all types
   * @param expression - name wildcard expression, or null for all names
   * @return number of conclusions processed
   */
  public abstract int listConclusions(ClipboardPage page,
                                      String        type,
                                      String        expression);

   /**
    * list conclusions in cache that match a given regex on the name
    * 
    * @param page     - page on which to publish results
    * @param type     - conclusion type or null for all types
    * @param name     - regex expression for the instance name
    * 
    * @return number of conclusions which match the regex.
    */
    public int listConclusionsByNameFilter(ClipboardPage page,
                                            String type,
                                            String name);

  /** write a conclusion's bytes to the database */
  public abstract void writeConclusionToDatabase(Conclusion aConclusion);

 
  /** delete conclusion from storage */
  void deleteConclusion(String aType, String aName, String aVersion, String pTenantName);

  /**
   * Loads the conclusion from the database.
   */
  Conclusion loadConclusion(int id, String name, String version,
    TenantIdentifier tenantIdentifier, IPRThread thread);


  
 
  /**
   * Saves the conclusion now or queues it, depending on the implementation's throttling.
   */
  void possiblyQueuedSave(Conclusion aConclusion);

  /**
   * Starts saving the conclusions queued by the committing thread; the boolean tells whether
   * anything was started.
   */
  boolean spinOffConclusionSaves(IPRThread aCommittingThread);

  /** 
   * Clears ConclusionCache entries for the specified type and key in both memory and the database.
   * 
   * @param type - conclusion type or null for all types
   * @param key  - search key or null for all names
   * @return count of entries deleted from the cache
   */
  public int clear(String type, String key);

  /** Writes all cached conclusions which are queued for save to database. */
  public void saveAllOutstandingConclusions();

  /**
   * The methods below manage the set of cache elements waiting to be written to the database.
   */
  public void addToBeSaved(PREngineCache theElmt);
  
  public void removeToBeSaved(PREngineCache theElmt);

  public int toBeSavedSize();

  public boolean isToBeSaved(PREngineCache theElmt);
  
  public void clearDBSaveCandidatesCount();

  /** saves the passed coclusions to the database */
  public void saveConclusions(Set<PREngineCache> coclusions);

  /** Clears ALL conclusions from the database
   * 
   * @return The number of conclusions deleted from database
   */
  int clearALLConclusionsFromDB();


  /** 
   * sets the flag that decides to throttle the conclusions-storage-table writes, or not 
   * @param enable
   */
  public void setEnableConclusionWriteThrottling(boolean enable);
  
  /**
   * Records that an instance of the given type changed, with its version, save date and the thread
   * that changed it.
   */
  public void addToUpdatesCache(String type, String insId, 
    String version, String saveDate, String mutatingThreadId);
  
  /**
   * Removes stored conclusions with the same type and name but a version other than the one given.
   */
  public void deleteOtherVersions(String type, String name, String version);

  /**
   * Drains the queued saves at once, without waiting for the throttled write interval.
   */
  public void spinOffConclusionSavesNow();

}
