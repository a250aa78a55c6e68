package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.generation.external.cache.FUAEntryBase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the interface into Assembly Cache used when working with RA-based classes.
 */
public interface RACacheInternal extends AssemblyCacheInternal
{
  /** Version marker. */
  String VERSION = ModuleVersion.register("$Id: RACacheInternal.java 32829 2012-08-08 23:14:47Z AlexPoe $");	//$NON-NLS-1$

  /**
   * Figure 20% as a baseline drain minimum for FUA-based entries.
   */
  float DRAINMINSIZE_FUAENTRIES = 0.20f;

  /**
   * Gets the JUnitInterface associated with this cache implementation or null if no
   * such interface is supported.
   * 
   * @return The JUnitInterface or null if no such interface is supported.
   */
  public JUnitInterface getJUnitInstance();

  /**
   * Gets the global entry count.
   * 
   * @return The global entry count.
   */
  public int getGlobalEntryCount();

  /**
   * Gets the global MRU count.
   * 
   * @return The global MRU count.
   */
  public int getGlobalMRUCount();

  /**
   * Clones the global FUA entries associated with a specified entry vector.
   *
   * @param aUser            The user.
   * @param aOriginalEntries The original (source) entry vector.
   * @param aClonedEntries   The cloned (destination) entry vector.
   * @return The number of entries that were cloned.
   */
  public int cloneEntries(UserSpecializations aUser, List aOriginalEntries, List aClonedEntries);

  /**
   * acquireReadLock chooses whether the returned entry comes back under a read lock.
   */
  public FUAEntryBase getFUAEntry(String sysoid, boolean acquireReadLock);

  /**
   * Clear the sequential list of entries that need to be written
   * out to the DB cache.
   */
  public void clearDBSaveCandidates();

  /**
   * Remove an entry from the database cache.
   */
  public void deleteEntryFromDatabaseCache(final String sysSourceSiteID, final String pzPredecessorIdentity, final String pzPIPrincipalName,
    final String aSysoid, final boolean aPersonal, final String aAppliesTo, final String aRuleType, final String aLookupKey,
    final AssemblyInvalidationFilter aInvalidationFilter, final boolean aInlineAssembly);

  public boolean isAssemblyAvoidanceEnabled();

  public boolean isInferAdditionalEnabled();

  public boolean isFineGrainedInvalidationEnabled();

  /**
   * Update the load statistics for rules loaded by the
   * database implementation.
   */
  public void updateImplLoadCounts(int aSiteLoadCount);

  /**
   * update the save statistics for rules saved by the database
   * implementation.
   */
  public void updateImplSaveCounts(int sysoidsFlushed, int numberOfEntriesRemoved);

  /**
   * Update the save statistics for rules saved by the database
   * implementation.
   */
  public void updateSaveSize(int saveSize);

  public int getSharedMRUCount();

  public int getPersonalMRUCount();

  public int getDBSaveCandidatesCount();

  /**
   * A raw list. Callers cast the elements themselves.
   */
  public ArrayList getDBSaveCandidates();

  public int getSharedEntryCount();

  /**
   * querying the memory management signal that it should disregard
   * all requests for background save.
   *
   * @return boolean - if we are in that state, when true
   */
  public boolean isSuspendBackgroundSavesByRequestors();

  /**
   * memory management signaling whether or not requests for
   * background have been suspended.
   */
  public void setSuspendBackgroundSavesByRequestors(boolean bOldMode);

  /**
   * Determines whether .class files can be optionally saved to
   * the database for reuse.
   */
  public boolean isCacheJavaInDatabaseEnabled();

  /**
   * Enable or disable caching of .class files to the database.
   */
  public boolean setCacheJavaInDatabaseEnabled(boolean bOldMode);

  @Override
  public void resetBackgroundWritesCacheSizes(int savesToWaitFor, double maxMillisecondsToRequestorToWaitForBGWrite);

  public boolean isSharedMapLookupEnabled();

  public boolean setSharedMapLookupEnabled(boolean isEnabled);

  /**
   * Enable/disable shared unique entry lookup
   */
  public boolean setSharedUniqueEntryLookupEnabled(boolean bOldMode);

  /**
   * Set mode of immediate cache assembly writes.
   */
  public boolean setEnableImmediateCacheSaves(boolean bOldMode);

   /**
   * How long before the entry can be defended
   * against writing to the database from memory
   * when memory management governor inquires about it.
   */
  public long setMinimumWriteAge(long lTime);

  /**
   * Sets the drain and prune minimum sizes together, so each call sets both.
   */
  public void setDrainPruneMinSizes(int drainMinSize, int pruneMinSize);

  public void setDisablePersonalCache(boolean isDisabled);

  public void setDisableAllCaches(boolean isCacheDisabled);

  /**
   * Gets number of de-serialized rule assemblies in the in-memory session and requestor caches.
   * 
   * @param aThread
   *            The requestor thread
   * @return The de-serialized entry count.
   */
  public int getEntryCountThatAppliesTowardsPurgeMinimum(PRThread aThread) throws DatabaseException;

  /**
   * @return the number of entries to delete at once in a cluster database cached environment.
   */
  public int getMaxDeleteEntryPerQuery();

  public void setMaxDeleteEntryPerQuery(int maxDeleteEntryPerQuery);

  /**
   * Gets the most recently added global FUA entry.
   */
  public Object getMostRecentlyAddedToGlobalFuaEntry();

}
