package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.cache.AssemblyCache;
import com.lanritec.belvarex.generation.internal.assembly.staticassembly.AssemblyData;
import com.lanritec.belvarex.generation.internal.cache.appcentric.AppCentricAssemblyCache;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.MostRecentlyUsedMap;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Internal extension of AssemblyCache.
 */
public interface AssemblyCacheInternal extends AssemblyCache {
	static final String VERSION = ModuleVersion.register("$Id: AssemblyCacheInternal.java 92410 2014-06-06 15:14:57Z UserTwo $");

	/**
	 * Fraction of the target size used when draining assembled classes.
	 */
	public final static float DRAINMINSIZE_ASSEMBLEDCLASSES = 0.6f;
	/**
	 * Being a compile-time constant, code guarded by this flag is left out of every build until
	 * the value changes.
	 */
	static final boolean IMPLEMENTATION_PURGING_EXISTS = false; // Value is compiled in

	/**
	 * Database kinds distinguished by the cache; getDBType returns one of these.
	 */
	enum DBType {
		GENERIC,MSSQL,DB2UDB,DB2ZOS,ORACLE,APACHE,POSTGRES;
	}

	public AssembledClassEntry getAssembledClassEntry(String aAssembledClassName);

	public String getAssembledClassName(StringMap key);

	/**
	 * Method used to load an assembled class.
	 */
	public Object getAssembledClassInstance(PRThread thread, String aAssembledClassName, Object[] key,
			boolean isTransient, String reloadUniqueString) throws FirstUseAssemblerException;


	/**
	 * Returns the assembled Java class instance cached in JVM memory for the given assembled class name.
	 * @return the assembled Java class instance if found in memory, otherwise null.
	 * @throws FirstUseAssemblerException
	 */
	public Object getAssembledClassInstanceFromMemory(String aAssembledClassName) throws FirstUseAssemblerException;

	/**
	 * @return true if this rule cannot be run
	 * @throws FirstUseAssemblerException
	 */
	public boolean targetRuleIsNotCheckedOutByThisUser(Assembler aFUA, IExecutable aCaller, String aStartingAssembledClassName,
			String aActualRuleSetName, Object aActualRuleKey, String aActualRuleName, String key)
	throws FirstUseAssemblerException;

	/**
	 * Removes a class from the implementation cache.
	 * @param aForce - indicates whether this method call should really go
	 * through with removing the class from the cache.
	 */
	public boolean dropAssembledClassFromCache(AssembledClassEntry aEntry, boolean aForce);

	public boolean doesThisUserHaveAnyCheckedOutRules(PRThread aThread);

	public void resetBackgroundWritesCacheSizes(int saveIntervalMillis, double lowerLimitFractionOfFullOil);

	public void drainMostRecentAssembledClassEntry();

	public Set getAssembledClassEntryList();

	public int getAssembledClassEntryCount();

	public int getAssembledClassesDrainingTargetSize();

	public int getAssembledClassMRUCount();

	public String getJavaClassName(String aIdentifier);

	/**
	 * Same contract as AssemblerFunctions.assembleRule: returns the fully qualified name only when
	 * generated java is hackable, otherwise null.
	 */
	public String assembleRule(IExecutable aCaller, Assembler aFUA, String aStartingAssembledClassName,
			StringBuffer code, double[] totalRuleAssemblyTime, String aInApplicationName, String aInApplicationVersion) throws FirstUseAssemblerException;

	/**
	 * Compiles the code and loads the class, returning the loaded instance.
	 */
	public Object writeJavaFileAndCompileAndLoad(String aJavaName, Assembler aFUA, Object[] key, StringBuffer code,
			double[] totalRuleAssemblyTime, String hackableFileName, String aReloadSnapShotName) throws FirstUseAssemblerException;

	public boolean invalidate(String ruleKey);

	public MostRecentlyUsedMap getInvalidationHistory();

	public boolean isUsePropertyInvalidationFilterEnabled();

	public boolean isCachingAssemblyToDatabase();

	public boolean isEchoingPulseMessages(String aRuleClassName);

	public boolean isOracleDatabase();

	public boolean isDB2UDBDatabase();

	public boolean isDB2ZOSDatabase();

	public boolean isMSSQLDatabase();

	public boolean isPostgresDatabase();

	public DBType getDBType();

	public void updateEntrySaveCounts(int aTotalEntries, int aTotalFailedEntries);

	void removeRuleIndexes(String[] ruleIndexes, Object aAdditionalDetails);

	/**
	 * Populates the Rule Assembly cache.
	 */
	public void primeRACache(PRThread aThread,
			Set<String> assembledClassNames,
			BlockingQueue<AssemblyData>  aInAssemblyIndexPairs,
			String aAssemblyAuthorizationInfo, int aLlaidIdx, String applicationName, String versionName);

	/**
	 * Creates a new historical entry for a static assembly.
	 */
	public void createHistoricalEntry(String assembledClassName, Set<String> aLsNames,
			String aEnvironment, String aOwner, int aLlaidIdx, long aCompileStartTime, long aDroppedCount);

	/**
	 * resets the cache size limits.
	 */
	public void resetCacheSizes(int javaTargetSize,
			int classTargetSize,
			int entriesTargetSize,
			int mRUTargetSize,
			int appCentricClassTargetSize, int appCentricFamilyTargetSize);


	public boolean isPreloadEnabled();

	/**
	 * Clears the cache of which user(s) have checked out which rule(s) so it can be repopulated.
	 */
	public void clearCheckedOutRulesCache();


	public boolean isEnablePulseFeatures();

	public long getLastPulseTime();

	public long getPulseIntervalMillis();

	public String getFamilyName(StringMap aKey);

	/**
	 * Sets whether inline extension rules should run or not.
	 */
	public boolean setInlineExtensionRulesDisabled(boolean bInlineExtensionRulesDisabled);

	/**
	 * Shared flag object; callers may read and set it atomically.
	 */
	AtomicBoolean getHasPurgeHappenedSinceStartup();

	public AppCentricAssemblyCache getRAAppCentricAssemblyCache();

	public void setPulseInterval(long aValue);

	public boolean isEnableImmediateCacheSaves();

	void resetFUAReusableInUse(IPRThread aProcessingThread, GeneratedJava aConc);
}
