package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.runtime.PREngineCache;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Set;

/**
 * Storage behind the conclusion cache: it reads, queues, saves and deletes conclusion rows in the
 * database.
 */
public interface ConclusionCacheStorage {
	public static final String VERSION = ModuleVersion.register("$Id: " +
	"ConclusionCacheStorage.java 102007 2014-08-22 05:43:35Z jdoe $");

    public void setMinimumWriteAge(long value);

    public void pruneEntries();


	/**
	 * Returns a count of matches; nameFilter in the next method is used as a name filter rather
	 * than an exact key.
	 */
	public int listConclusions(ClipboardPage aCleanSlateCP, String type, String lUCConclsnKey);
	public int listConclusionsByNameFilter(ClipboardPage aCleanSlateCP, String type, String nameFilter);

	/**
	 * Force-save the specified conclusion to the database.
	 */
	public void writeConclusionToDatabase(Conclusion conclusion);

	/**
	 * Deletes the conclusion from the database.
	 */
	public void deleteConclusion(String type, String key, String changeID, String anUpperCaseTenantID);

	/**
	 * Loads a single conclusion by numeric type, key and change ID for the given tenant.
	 */
	public Conclusion loadConclusion(int type, String key, String changeID, TenantIdentifier tenantID, IPRThread aThread);

    /**
     * Depending on throttling and queue state, the save may be deferred rather than written at
     * once.
     */
    public void possiblyQueuedSave(Conclusion conclusion);

    /**
     * Spin off a save of all outstanding conclusions.
     */
    public boolean spinOffConclusionSaves(IPRThread aThread);

	/**
	 * Clear out all conclusions that match tenant's lowercase and uppercase keys.
	 */
	public int clear(String aTenantHash, String anUpperCaseTenantID);

    /**
     * Saves all queued conclusions.
     */
    public void saveAllOutstandingConclusions();

	/** Adds the cache to the set of caches to possibly be written to the database. */
    public void addToBeSaved(PREngineCache cache);

	/** Removes the cache from the set of caches to possibly be written to the database. */
    public void removeToBeSaved(PREngineCache aCache);
	/**
	 * Number of caches currently marked for a possible database write.
	 */
	public int toBeSavedSize();

    public boolean isToBeSaved(PREngineCache aCache);

	/** Resets the count of database save candidates. */
	public void clearDBSaveCandidatesCount();

	/** Saves the conclusions of the given caches to the database. */
	public void saveConclusions(Set<PREngineCache> cachesToSave);

	/**
	 * Iterates through all entries in the database of the conclusion type and deletes them.
	 */
	public int clearALLConclusionsFromDB();

	/**
	 * Re-sets the enableConclusionWriteThrottling flag in this conclusion cache
	 * @param value enable or disable write throttling
	 */
	public void setEnableConclusionWriteThrottling(boolean value);

	/**
	 * Records an updated conclusion name and version for later handling.
	 */
	public void addToUpdatesCache(String typeStr, String uppercaseNameFull, String conclsnKey, String uppercaseNameKey, String version);

	/**
	 * Removes stored versions of the key other than the given version.
	 */
	public void deleteOtherVersions(String pyAssemblyClass, String uppercaseNameKey, String version);

	public void spinOffConclusionSavesNow();
}
