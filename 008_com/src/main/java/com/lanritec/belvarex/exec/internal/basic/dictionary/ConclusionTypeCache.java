package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.runtime.PREngineCache;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.PrintWriter;
import java.util.Map;

/**
 * This interface provides the functionality to manage instances of conclusions
 * of a single type.
 * @javadoc-summary
 */
public interface ConclusionTypeCache<T extends Conclusion> {
	String VERSION = ModuleVersion.register("$Id: ConclusionTypeCache.java 199664 2016-06-22 09:58:48Z jsmith $");

	/**
	 * Manages all instances of one conclusion type: lookup, creation, invalidation, persistence
	 * and statistics.
	 */
	public T get(String pKeyString, String strTypeName);

	public int getTypeId();

	public String getTypeName();

	public String getVersion();

	public void add(T aConclusion, boolean cacheToMemory);

	public T getOrCreate(String pKeyString);

	// drain etc should really be in the cache
	// and a ConclusionTypeCache should only reference the members of a single type
	// rather than having the job of selecting by type.
	public T peek(String aName);
	public T getForDebug(String aName);

	/**
	 * Evicts from memory in response to the engine cache and returns the removed conclusion.
	 */
	public Conclusion removeFromMemory(PREngineCache aEngineCache);

	void drain();

	/**
	 * Memory and database clears return how many conclusions were removed.
	 */
	public int clearFromMemory(String indexKey);

	public int clear();

	public int clearFromDataBase(String indexKey);

	public int size();
	public int size(String typeName);
	public void dump(PrintWriter writer);
	public void conclusionUsageReport(StringBuilder builder);

	public ConclusionTypeConfig getConfig();

	public long estimateSize();

	/**
	 * This is used to get dependent rules from an access role name or from a type name.
	 * @param accesRoteOrTypeName
	 * @return true if the rule is dependent or false.
	 */
	public boolean checkIfDependentRule(String accesRoteOrTypeName);

	public Conclusion getOrCreate(String keyString, Map creationContext);
	
	public int dumpFromDataBase(PrintWriter aWriter);
	public void deleteConclusion(String ruleName, String ruleVersion, String instanceHandle);

	/**
	 * Invalidation works from instance keys of a changed object; with inheritance set, dependents
	 * through class inheritance are included.
	 */
	void invalidate(StringMap instanceKeys, boolean inheritance, String[] classesToInvalidate);
	public void invalidateByKey(StringMap instanceKeys, String depKey, boolean inheritance, Map overrides);
	public void flushRuleApplicationConclusionByToken(String aToken, boolean aReconnect, IPRThread aThread);	
    
    public int listConclusions(ClipboardPage pageToLoadTo);
    public int listConclusions(ClipboardPage pageToLoadTo, String ruleName);
	
	public int getNumConclusionsCreated();
	public int getCacheHitCount();
	public int getCacheMissCount();
	/**
	 * Cumulative count minus size gives how many conclusions have been unloaded.
	 */
	public int getCumulativeConclusionsCount();

	/**
	 * This method should get all the conclusions from memory and save to database
	 */
	public void saveAllOutstandingConclusions();

	/**
	 * Starts saving pending conclusions on the given thread; the result reports whether work was
	 * started.
	 */
	public boolean spinOffConclusionSaves(IPRThread thread);

    public int clearALLConclusionsFromDB();

	public void clearDBSaveCandidatesCount();
	
	void pruneEntries();
	
	void saveConclusion(PREngineCache arg);

	public double getToBeSavedToDBCount();
	
    public long getDependencyConclusionSize();
    
    public void setEnableConclusionWriteThrottling(boolean arg);

	public boolean isPreLoad();
	public void setMinimumWriteAge(long newSetting);

	public void saveConclusionsNow();
	
}
