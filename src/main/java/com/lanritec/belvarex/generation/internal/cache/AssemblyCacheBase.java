/*
 * Caches, loads and indexes the generated Java classes behind assembled rules, and turns
 * rule-change notices into cache invalidations; subclasses supply the entry caches, pruning and
 * the database side. A request flows from getGeneratedJava through buildAndOrLoadJavaClass to
 * getAssembledClassInstance, which serves a hit from mAssembledClassCache or else loads the class
 * through the static gClassLoader, instantiates it and records it in mRuleIndex under every rule
 * it used; compilation runs only when no loadable class exists yet. noteChange maps a changed
 * instance to a family key and calls invalidateDbAndMemoryWithLock, which holds the write side of
 * cacheReadWriteLock while the subclass deletes database entries and then memory entries.
 * initialize must run before the first load, because the loader and the generated-file paths are
 * static and set only there. The same maps also feed the checked-out-rule checks, the pruned-entry
 * history and the CSV reports.
 */
package com.lanritec.belvarex.generation.internal.cache;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConfiguration;
import com.lanritec.belvarex.data.external.dictionary.DictionaryCache;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.cache.AssemblyCache;
import com.lanritec.belvarex.generation.external.cache.AssemblyCacheStats;
import com.lanritec.belvarex.generation.external.cache.FUAEntry;
import com.lanritec.belvarex.generation.external.cache.FUAEntryBase;
import com.lanritec.belvarex.generation.external.cache.HistoricalEntry;
import com.lanritec.belvarex.generation.external.cache.RAEntryBase;
import com.lanritec.belvarex.generation.external.cache.appcentric.AppCentricEntry;
import com.lanritec.belvarex.generation.internal.assembly.FUAHelperImpl;
import com.lanritec.belvarex.generation.internal.assembly.FUAManagerImpl;
import com.lanritec.belvarex.generation.internal.assembly.staticassembly.AssemblyData;
import com.lanritec.belvarex.generation.internal.assembly.staticassembly.SAHelper;
import com.lanritec.belvarex.generation.internal.assembly.staticassembly.metrics.PrimerStatCollector;
import com.lanritec.belvarex.generation.internal.cache.appcentric.RACacheAppCentricImpl;
import com.lanritec.belvarex.generation.internal.compiler.PRCompilerUtil;
import com.lanritec.belvarex.generation.internal.library.LibraryUtilityBase;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.collections.MapIterator;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.collections.map.MostRecentlyUsedMap;
import com.lanritec.belvarex.priv.context.DumpContextError;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseInformation;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.InitialConfiguration;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.belvarex.util.PRFileInternal;
import com.lanritec.platform.codegeneration.generator.JavaCompilationResults;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The class owns the shared maps, indexes and loading logic, while subclasses provide
 * noteChangeInternal, pruneEntries, deleteEntryFromDatabaseCache, addRulesetInfoToEntry and the
 * immediate-save switch that the code here calls into.
 */
public abstract class AssemblyCacheBase extends AssemblerFunctions implements AssemblyCache
{
  private static final String VERSION = ModuleVersion.register("$Id: AssemblyCacheBase.java 189483 2016-04-26 22:59:29Z builduser $");            

  protected static final int MAX_FAILED_DATABASE_OPS = 5;
  /**
   * Capacity of the pruned-entry ring in mPrunedEntryList; createHistoricalEntry maps its running
   * counter onto slots 0 to 99, so the 101st pruned entry overwrites slot 0 and the list never
   * holds more than 100 entries.
   */
  protected static final int MAX_PRUNED_ENTRIES_RECORDED = 100;

  protected static final LogHelper oLogConsolidated = new LogHelper("RuleAssemblyCache_Consolidated");
  protected static final LogHelper oPulseEchoLogger = new LogHelper("PulseEchoLogger");
  protected AssemblyInvalidationFilterFactory mInvalidationFilterFactory = null;
  /**
   * Database type code shared by every instance; -1 means not yet looked up. The is...Database
   * methods and getDBType fill it on first use from the database that stores the
   * System-AppCentric-Cache-Shortcut class, and never reset it afterwards.
   */
  protected static final AtomicInteger gDBType = new AtomicInteger(-1);
  /**
   * These settings-backed statics are read once, when the class is initialised, so the engine
   * settings must already be reachable at class load and later setting changes are not seen; the
   * second argument of each lookup is the value used when the setting is absent.
   */
  protected static final boolean oPersonalRulesetInvalidationEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enableinvalidationbypersonalruleset", true);
  /**
   * Elapsed-time limit for one assembly, 400 by default, that buildAndOrLoadJavaClass compares
   * against slot 0 of its timing array before raising the assembly-time alert; the alert text
   * reports it in ms.
   */
  protected static final int gJavaAssemblyTimeThreshold = PREngineProvider.getExec().getSettings().getAsInt("alerts/fua/assemblytime/threshold", 400);
  protected static final boolean oReloadEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enablereload", true);
  protected static final int oReloadEntryCount = PREngineProvider.getExec().getSettings().getAsInt("fua/reloadentrycount", 0);
  protected static final int oReloadEntryAge = PREngineProvider.getExec().getSettings().getAsInt("fua/reloadentryage", 96);
  /**
   * Left non-final so setCacheJavaInDatabaseEnabled can change it at runtime; because it is
   * static, the change applies to every instance at once.
   */
  protected static boolean gCacheJavaInDatabase = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enabledatabasecacheforjava", true);
  protected static boolean gInlineExtensionRulesDisabled = PREngineProvider.getExec().getSettings().getAsBoolean("fua/disableinliningextensionrules", false);
  public static final boolean gEnableSpecialPzAssemblePreProcessInvalidation = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enablespecialpreprocessinvalidation", true);
  public static final boolean gUsePropertyInvalidationFilter = PREngineProvider.getExec().getSettings().getAsBoolean("fua/invalidation/filter/PropertyChange", true);
  public static final boolean gUseDoFUAssemblerInvalidationFilter = PREngineProvider.getExec().getSettings().getAsBoolean("fua/invalidation/filter/dofuassembler", true);
  protected static final boolean gEnableDiagnosticOrphanedRSLAlert = PREngineProvider.getExec().getSettings().getAsBoolean("rslh/enableDiagnosticAlert", false);
  protected static final boolean gEnableDrainClasses = PREngineProvider.getExec().getSettings().getAsBoolean("fua/class/drainenabled", false);
  protected static final boolean gAssemblyAvoidanceEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enableAssemblyAvoidance", true);
  protected static final boolean gWriteSecondPulse = PREngineProvider.getExec().getSettings().getAsBoolean("fua/WriteSecondPulse", false);
  protected static final boolean checkinApprovalsEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("fua/RulesetBasedInvalidation/checkinApprovals", false);
  /**
   * The three reuse switches are static but each constructor call overwrites them from settings,
   * and the static setters below can change them too, so the last writer decides the behaviour of
   * every instance.
   */
  protected static boolean mFUAReusableEnabled;
  protected static boolean mFUAReusableEnabledStream;
  protected static boolean mConstructorReuseEnabled;
      
  /**
   * Personal ruleset name to the container of that operator's checked-out rules; filled lazily by
   * the checked-out-rule checks, dropped per name on database errors and emptied by
   * clearCheckedOutRulesCache or a full disableByName.
   */
  protected ConcurrentMap<String, PersonalRulesContainerImpl> mCheckedOutRulesCache;
  /**
   * Assembled class name to its loaded class entry, an MRU map created in the public constructor;
   * only non-transient classes are put here, and unloadAssembledClass is the path that removes
   * them.
   */
  protected ConcurrentMostRecentlyUsedMap<String, AssembledClassEntry> mAssembledClassCache;
  /**
   * History of invalidations, keyed by rule and holding InvalidateRuleHistoryEntry values, that
   * the two invalidation reports iterate; its capacity is derived from a setting in the
   * constructor.
   */
  protected MostRecentlyUsedMap mInvalidationHistory;
  
  // tracking of pruned cache entries
  private final ConcurrentMap<Integer, HistoricalEntry> mPrunedEntryList = new ConcurrentHashMap<Integer, HistoricalEntry>(MAX_PRUNED_ENTRIES_RECORDED);
  /**
   * Running counter for the ring of pruned entries, not a count of stored entries; it keeps
   * growing past 100 and may wrap to negative, which createHistoricalEntry handles.
   */
  private AtomicInteger mLastPrunedEntryIndex = new AtomicInteger(0);

  protected final AtomicBoolean mSuspendBackgroundSavesByRequestors = new AtomicBoolean(false);

  protected static final Class[] oPegaAssembledClassConstructorArgs = {PegaAPI.class};
  protected static PRClassLoader gClassLoader;
  /**
   * Rule dependency key to the set of objects built from that rule, each either an
   * AssembledClassEntry or an RAEntryBase; sets are concurrent, created by addObjectToRuleIndex
   * and removed by removeRuleIndexes once they become empty.
   */
  protected final ConcurrentMap<String, Set<Object>> mRuleIndex = new ConcurrentHashMap<String, Set<Object>>(4096);
  /**
   * Plain boolean switched off for the duration of primeRACache and restored in its finally block;
   * isEnablePulseFeatures exposes it.
   */
  protected boolean mEnablePulseFeatures = true;
  /**
   * Assembled class name to the cache entries that share that class; disableByName, getEntryList,
   * getEntryListSnapshot and reportOnNameIndex all read it.
   */
  protected final ConcurrentMap<String, Set<RAEntryBase>> mNameIndex = new ConcurrentHashMap<String, Set<RAEntryBase>>(4096);
  /**
   * Requestor id to the names of transient classes loaded for that requestor;
   * releaseTransientRules removes the set and invalidates each name in the loader.
   */
  protected ConcurrentMap<String, Set> mTransientRuleImpls;
  protected static final ArrayList<InvalidatedRuleInfo> EMPTY_LIST = new ArrayList<InvalidatedRuleInfo>();
  /**
   * When false, noteChange passes false for database invalidation, so only memory entries are
   * invalidated.
   */
  protected final AtomicBoolean mCacheAssemblyInDatabase = new AtomicBoolean(false);
  protected final AtomicBoolean mEnableGlobalInstanceCacheDuringAssembly = new AtomicBoolean(true);
  protected boolean mCacheSerializationToDatabaseEnabled = true;
  protected final AtomicInteger mAssembledClassesDrainingMinAge = new AtomicInteger();
  protected final AtomicInteger mAssembledClassesDrainingTargetSize = new AtomicInteger();
  protected final AtomicBoolean mPurgeSeenFirstExecution = new AtomicBoolean(false);
  protected final AtomicLong mLastPulseTime = new AtomicLong(0L);
  /**
   * Default pulse interval of 120000 ms; setPulseInterval replaces it with no floor, and
   * getTentativeTime raises any value below MINIMUM_PULSE_INTERVAL_MILLIS before using it.
   */
  protected final AtomicLong mPulseIntervalMillis = new AtomicLong(120000L);
  /**
   * Its write side is held across the whole database-then-memory invalidation in
   * invalidateDbAndMemoryWithLock, so both steps of one change run as one unit against other
   * holders of this lock.
   */
  protected final ReentrantReadWriteLock cacheReadWriteLock = new ReentrantReadWriteLock();
  /**
   * When either flag is set, the checked-out-rule checks build a container for the current call
   * only and do not store it in mCheckedOutRulesCache; mDisableAllCaches also stops
   * addTransientRule from creating new per-requestor sets.
   */
  protected AtomicBoolean mDisablePersonalCache = new AtomicBoolean(false);
  protected AtomicBoolean mDisableAllCaches = new AtomicBoolean(false);
  /**
   * 3650 days expressed in milliseconds; getInfiniteTime adds it to the current time to produce a
   * date that serves as no expiry.
   */
  public static long EFFECTIVE_INFINITY_MILLIS = 315360000000L;
  /**
   * Floor applied to the pulse interval by getTentativeTime, so a configured interval of 10000 ms
   * is treated as 30000 ms there.
   */
  public static long MINIMUM_PULSE_INTERVAL_MILLIS = 30000L;
     
  // handle log messages concerning a rule's checked-out status
  protected static final LogHelper oLogCheckedOutRules = new LogHelper("RuleAssemblyCache_CheckedOutRules");

  /**
   * Called from invalidateDbAndMemoryWithLock while the write lock is held, always after any
   * database deletion and always with aFromPulse false from this class.
   */
  protected abstract void noteChangeInternal(String aFamilyKey, String aRuleSetName, StringMap aKeys, AssemblyInvalidationFilter aInvalidationFilter, boolean isDelete, boolean aFromPulse);
  /**
   * Called by checkAccessAndPruneEntries when a save of the "FUACache" type is refused.
   */
  protected abstract void pruneEntries();
  /**
   * Called only when database invalidation is on for the change, and before the memory
   * invalidation, within the same write lock.
   */
  public abstract void deleteEntryFromDatabaseCache(String aFamilyKey, String aRuleType, String aFileType,
                                                    String  aPyClassName, boolean aIsCheckedOutRule, String aRuleSetNameForDbInvalidation, String aRuleSetVersion, String aChangeForCSSFile, AssemblyInvalidationFilter aInvalidationFilter, boolean isDelete);  
 

  // rule types that cannot be inlined; changes to them skip memory and database invalidation
  private static List<String> gRuleTypesThatCannotBeInlined = Arrays.asList( 
                                                                            "Rule-Application",
                                                                            "Rule-RuleSet-Name",
                                                                            "Rule-RuleSet-Version",
                                                                            "Rule-Obj-WorkParties",
                                                                            "Rule-Access-Role-Obj",
                                                                            "Rule-Declare-Pages",
                                                                            "Rule-Obj-AttachmentCategory");
    
  /** use the filter for invalidation based on rule types ? */
  public static final boolean gRuleTypesThatCannotBeInlinedFilter = PREngineProvider.getExec().getSettings().getAsBoolean("fua/invalidation/filter/NonInLineRuleTypes", true);

  /** alert threshold for invalidations */
  protected int mInvalidationAlertThreshold;
  
  /** Number of entries queued for saving before entries start getting pruned. */
  protected int mPruneThreshold = PREngineProvider.getExec().getSettings().getAsInt("fua/saveQueuePruneThreshold", 10000);
  
  /** A value slightly less than 1.0 which indicates the size of the queue (as portion of the prune threshold) retained when a pruning cycle occurs.
    * This value (together with the prune threshold) determines the frequency of pruning cycles.
    */    
  protected double mPruningMultiplier = 0.9;

  /**
   * The static setters change the reuse switches for every instance at once;
   * getAssembledClassInstance and resetFUAReusableInUse read them on each call, so a change takes
   * effect on the next instantiation.
   */
  public static void setmFUAReusableEnabled(boolean mFUAReusableEnabled)
  {
    AssemblyCacheBase.mFUAReusableEnabled = mFUAReusableEnabled;
  }
  
  public static void setmFUAReusableEnabledStream(boolean mFUAReusableEnabledStream)
  {
    AssemblyCacheBase.mFUAReusableEnabledStream = mFUAReusableEnabledStream;
  }
  
  public static void setmConstructorReuseEnabled(boolean mConstructorReuseEnabled)
  {
    AssemblyCacheBase.mConstructorReuseEnabled = mConstructorReuseEnabled;
  }
  
  /**
   * Returns true when the thread's authorization lists the engine ruleset named in the check,
   * ignoring version, so the save may proceed. Otherwise it logs the user identifier, prunes the
   * cache whose type is being saved and returns false; for a cache type other than the two named,
   * nothing is pruned and false is still returned.
   */
  @Override
  public boolean checkAccessAndPruneEntries( PRThread aThread, String aCacheType)
  {
    if ( ( (IAuthorization) aThread.getAuthorization() ).getRuleSets().containsIgnoreVersion("Pega-RulesEngine") ) {
      return true;
    }
    
    if ( parentLogHelper.isWarnEnabled() ) {
      parentLogHelper.warn("skipping save of entries to database; User " + 
                           aThread.getRequestor().getRequestorPage().getString("pyUserIdentifier") + 
                           " does not have access to \"Pega-RulesEngine\"" );
    }
    // prune the entries of the cache type being saved
    if ("FUACache".equals(aCacheType)) {
      pruneEntries();              
    } else if ("ConclusionCache".equals(aCacheType)) {
      PREngineProvider.getExec().getConclusionCache().pruneEntries();
    }
    return false;
  }

  /**
   * Utility method which uses the Data plugin to return the unique family name of the instance
   * represented by the passed in keys. 
   *
   * @param aKeys keys providing class name and instance name 
   */
  public String getFamilyName(StringMap aKeys)
  {
    String objClass = aKeys.getString("pxObjClass");
    ClassDefinition thisClass = PREngineProvider.getData().getClass(objClass);
    String familyName = PREngineProvider.getData().getInstanceName().getFamilyName(thisClass, aKeys);

    return familyName;
  }

  /**
   * Fills gDBType on first use and returns true when the code equals 4. Two threads may both see
   * -1 and both query; each stores the same value, so the race only costs an extra lookup. Any
   * failure, including no active thread context, is logged and rethrown as PRRuntimeException.
   */
  public boolean isOracleDatabase () {

    try {
      // determine the database type once and cache it
      if (gDBType.get() == -1) {
        Database db = ThreadContainer.get().getDatabase();
        gDBType.set(db.getDBInfo(((EngineClassDefinition.I)db.getClassDef("System-AppCentric-Cache-Shortcut")).getDatabase()).getDatabaseType());
      }
    } catch (Exception Ex) {
      parentLogHelper.error("Unable to determine database type (test for Oracle optimization)", Ex);
      throw new PRRuntimeException("Unable to determine database type (test for Oracle optimization)", Ex);
    }

    if (gDBType.get() == 4) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Same lazy fill as isOracleDatabase; returns true when the cached code equals 2.
   */
  public boolean isDB2UDBDatabase () {

    try {
      // determine the database type once and cache it
      if (gDBType.get() == -1) {
        Database db = ThreadContainer.get().getDatabase();
        gDBType.set(db.getDBInfo(((EngineClassDefinition.I)db.getClassDef("System-AppCentric-Cache-Shortcut")).getDatabase()).getDatabaseType());
      }
    } catch (Exception Ex) {
      parentLogHelper.error("Unable to determine database type (test for DB2UDB optimization)", Ex);
      throw new PRRuntimeException("Unable to determine database type (test for DB2UDB optimization)", Ex);
    }

    if (gDBType.get() == 2) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Same lazy fill as isOracleDatabase; returns true when the cached code equals 1.
   */
  public boolean isMSSQLDatabase()
  {
    try {
      // determine the database type once and cache it
      if (gDBType.get() == -1) {
        Database db = ThreadContainer.get().getDatabase();
        gDBType.set(db.getDBInfo(((EngineClassDefinition.I)db.getClassDef("System-AppCentric-Cache-Shortcut")).getDatabase()).getDatabaseType());
      }
    } catch (Exception Ex) {
      parentLogHelper.error("Unable to determine database type (test for MSQSL optimization)", Ex);
      throw new PRRuntimeException("Unable to determine database type (test for MSSQL optimization)", Ex);
    }

    if (gDBType.get() == 1) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Same lazy fill as isOracleDatabase; returns true when the cached code equals 3.
   */
  public boolean isDB2ZOSDatabase () {

    try {
      // determine the database type once and cache it
      if (gDBType.get() == -1) {
        Database db = ThreadContainer.get().getDatabase();
        gDBType.set(db.getDBInfo(((EngineClassDefinition.I)db.getClassDef("System-AppCentric-Cache-Shortcut")).getDatabase()).getDatabaseType());
      }
    } catch (Exception Ex) {
      parentLogHelper.error("Unable to determine database type (test for DB2ZOS optimization)", Ex);
      throw new PRRuntimeException("Unable to determine database type (test for DB2ZOS optimization)", Ex);
    }

    if (gDBType.get() == 3) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Same lazy fill as isOracleDatabase; returns true when the cached code equals 6.
   */
  public boolean isPostgresDatabase() {
    try {
      // determine the database type once and cache it
      if (gDBType.get() == -1) {
        Database db = ThreadContainer.get().getDatabase();
        gDBType.set(db.getDBInfo(((EngineClassDefinition.I)db.getClassDef("System-AppCentric-Cache-Shortcut")).getDatabase()).getDatabaseType());
      }
    } catch (Exception Ex) {
      parentLogHelper.error("Unable to determine database type (test for DB2ZOS optimization)", Ex);
      throw new PRRuntimeException("Unable to determine database type (test for DB2ZOS optimization)", Ex);
    }

    if (gDBType.get() == 6) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Uses the cached code as an ordinal into AssemblyCacheInternal.DBType.values(), so code 0 gives
   * the first constant and code 6 the seventh. A code outside the enum's range throws
   * ArrayIndexOutOfBoundsException inside the try, which the catch turns into PRRuntimeException.
   */
  public AssemblyCacheInternal.DBType getDBType()
  {
    try {
      // determine the database type once and cache it
      if (gDBType.get() == -1) {
        Database db = ThreadContainer.get().getDatabase();
        gDBType.set(db.getDBInfo(((EngineClassDefinition.I)db.getClassDef("System-AppCentric-Cache-Shortcut")).getDatabase()).getDatabaseType());
      }
      return AssemblyCacheInternal.DBType.values()[gDBType.get()];
    } catch (Exception Ex) {
      parentLogHelper.error("Unable to determine database type (test for DB2ZOS optimization)", Ex);
      throw new PRRuntimeException("Unable to determine database type (test for DB2ZOS optimization)", Ex);
    }
  }
  
  /**
   * Plain map lookup with no load on a miss; getAssembledClassInstance is the method that loads.
   */
  public AssembledClassEntry getAssembledClassEntry(String aAssembledClassName)
  {
    return mAssembledClassCache.get(aAssembledClassName);  
  }
  
  /**
   * Always returns null in this class.
   */
  public String getAssembledClassName(StringMap aInstanceKeys)
  {    
    return null;
  }

  /**
   * The log object is built only when consolidated debug logging is on; otherwise null is passed
   * and the three-argument overload skips all log setup. Always returns true.
   */
  public boolean dropAssembledClassFromCache(AssembledClassEntry aACE, boolean aCalledByMRU)
  {
	  RACommonLog commonLog=null;
	  if (oLogConsolidated.isDebugEnabled()) commonLog= new RACommonLog("dropAssembledClassFromCache2");
	  dropAssembledClassFromCache(aACE, aCalledByMRU, commonLog);
	  if (commonLog!=null) oLogConsolidated.debug(commonLog.finishAndGetString());
	 return true;
  }
  
  /**
   * Unloads the class and then removes the entry from mRuleIndex under each rule it used;
   * mNameIndex is not touched here. The log tags the cause as an MRU or a pulse invalidation from
   * aCalledByMRU. Always returns true.
   */
  public boolean dropAssembledClassFromCache(AssembledClassEntry aACE, boolean aCalledByMRU, RACommonLog aCommonLog)
  {
	if (aCommonLog!=null) {
		aCommonLog.setYouAreHere("dropAssembledClassFromCache");
		aCommonLog.setAssembleOrInvalidate(aCalledByMRU ? "inval-mru" : "inval-pulse");
		aCommonLog.startPAL();
		aCommonLog.setCache("Assembled");
	  }
    // unload the class
    unloadAssembledClass(aACE, aCalledByMRU);

    removeRuleIndexes(aACE.getRulesUsed(), aACE);

    return true;
  }
    
  /**
   * The entry is unloaded before it leaves mAssembledClassCache; both dropAssembledClassFromCache
   * and the failure paths of getAssembledClassInstance use this.
   */
  protected void unloadAssembledClass(AssembledClassEntry aACE, boolean aCalledByMRU)
  {
    aACE.unload();
    mAssembledClassCache.remove(aACE.getAssembledClassName());
  }
    
  /**
   * aFUAorClassEntry is either an AssembledClassEntry (classes used in the method) or a FUAwhatever (rules used by the method)
   */
  public void removeRuleIndexes(String[] aRulesUsed, Object aFUAorClassEntry)
  {
    if (aRulesUsed == null) {
      return;
    }
    
    for ( int i =0; i < aRulesUsed.length; i++ ) {
      String rule = aRulesUsed[i];          
      Set familySet = mRuleIndex.get(rule);
      if ( familySet != null ) {
        familySet.remove(aFUAorClassEntry);
        if (familySet.size() == 0 ) {
          mRuleIndex.remove(rule);
        }
      }
    }    
  }
  
  /**
   * aEntryOrClassEntry is either a RAentryBase (rules used by the method) or an AssembledClassEntry (classes used in the method)
   */
  protected void addObjectToRuleIndex(String[] aRulesUsed, Object aEntryOrClassEntry, boolean updateReferenceByRSLH)
  {    
    if (updateReferenceByRSLH) {
      addRulesetInfoToEntry(aEntryOrClassEntry);
    }

    if ( aRulesUsed != null ) {
      if ( aRulesUsed.length < 1 ) {
        parentLogHelper.error("Failed Sanity Check!! ===> usedRules has 0 entries listed");
      }        
      for ( int i = 0; i < aRulesUsed.length; i++ ) {
        String target = aRulesUsed[i];
        Set familySet = mRuleIndex.get(target);
        if ( familySet == null ) {
          Set newFamilySet = Collections.newSetFromMap(new ConcurrentHashMap<Object,Boolean>());
          familySet = mRuleIndex.putIfAbsent(target, newFamilySet);
          if (familySet == null) {
            familySet = newFamilySet;
          }
        }
        familySet.add(aEntryOrClassEntry);
      }
    }
  }
  
  /**
   * Load the assembled class from disk.
   */
  protected AssembledClassEntry loadAssembledClass(String aAssembledClassName, boolean aIsTransient) throws FirstUseAssemblerException
  {
    AssembledClassEntry ace = null;

    try {
      // check for an already loaded class first
      Class checkClass = gClassLoader.peekClass(aAssembledClassName);
      if (checkClass == null) {
        checkClass = gClassLoader.loadClass(aAssembledClassName);    
        if (checkClass != null) {
    	  assemblyStats.mNumClassLoads.getAndIncrement();
              }
    	if (aIsTransient) {
          addTransientRule(ThreadContainer.get().getRequestor().getId(), aAssembledClassName);
        }
      }

      Constructor constructor = null;

      if (checkClass != null) {
        // Looks up the one-argument constructor whose parameter types are in
        // oPegaAssembledClassConstructorArgs; a class lacking it raises NoSuchMethodException,
        // which is logged and leaves the result null.
        constructor = checkClass.getConstructor(oPegaAssembledClassConstructorArgs);
      }

      if (constructor != null) {
        // The entry records the class size reported by the loader, later shown in
        // reportOnAssembledClassEntries and the assembly-time alert.
        ace = new AssembledClassEntry(aAssembledClassName, constructor, gClassLoader.getClassSize(aAssembledClassName));
      }
    } catch(ClassNotFoundException e) {
      // a missing class is not an error; null is returned
    } catch(NoSuchMethodException e) {
      parentLogHelper.error("NoSuchMethodException: "+e.getMessage());
    } catch(DumpContextError dcErr) {
      parentLogHelper.error("Context Dump in AssemblyCacheBase.loadAssembledClass(): " + dcErr.getMessage());
      throw dcErr;
    } catch(Throwable aErr) {
      // DumpContextError is rethrown unchanged by the clause above, so only other failures reach
      // here; they are logged with the class name and wrapped with the message prefix
      // "RACacheImpl-FailedLoad" followed by a tab and the name.
      parentLogHelper.error("Failed to load " + aAssembledClassName, aErr);
      // invalidate the broken class so that it gets reassembled
      gClassLoader.invalidate(aAssembledClassName);
      throw new FirstUseAssemblerException("RACacheImpl-FailedLoad\t" + aAssembledClassName, aErr);
    }

    return ace;
     
  }
  
  /**
   * Detects a class reloaded behind a cached entry: if the loader holds no class for the name,
   * nothing is checked; if the cached constructor belongs to the same Class object, nothing
   * changes; otherwise the constructor is refreshed from the new class. Any failure invalidates
   * the name in the loader and throws, which getAssembledClassInstance treats as an invalidation.
   */
  protected void checkAssembledClass(AssembledClassEntry ace) throws FirstUseAssemblerException
  {
    String aAssembledClassName = ace.getAssembledClassName();
    try {
    
    Class checkClass = gClassLoader.peekClass(aAssembledClassName);
    if (checkClass == null) {
      return; // don't check it
    }
      if (ace.getConstructor().getDeclaringClass() == checkClass) {
        return; // don't check it
      }
      // the class was reloaded, so refresh the constructor
      ace.setConstructor(checkClass.getConstructor(oPegaAssembledClassConstructorArgs));
    } catch(Throwable aErr) {
        gClassLoader.invalidate(aAssembledClassName);
     

      throw new FirstUseAssemblerException("AssemblyCache-FailedLoad\t" + aAssembledClassName, aErr);
    }

    return ;
     
  }

  /**
   * Returns the cached entry of the assembled class if the class is loaded, else null.
   */
  public Object getAssembledClassInstanceFromMemory(String aAssembledClassName) throws FirstUseAssemblerException
  {
    if ( gClassLoader.isLoaded(aAssembledClassName)) {
    	
        return getAssembledClassEntry(aAssembledClassName);
      
    }
    else {
      return null;
    }
  }

  /**
   * Entries without an assembled class name are skipped; otherwise the entry joins the set for its
   * class name, created with the same putIfAbsent pattern as addObjectToRuleIndex.
   */
  protected void addEntryToNameIndex(RAEntryBase aEntry)
  {
    String className = aEntry.getAssembledClassName();
    if (className == null) {
      return;
    }

    Set entrySet = mNameIndex.get(className);
    if ( entrySet == null ) {
      Set newEntrySet = Collections.newSetFromMap(new ConcurrentHashMap<Object,Boolean>());
      entrySet = mNameIndex.putIfAbsent(className, newEntrySet);
      if (entrySet == null) {
        entrySet = newEntrySet;
      }
    }
    entrySet.add(aEntry);
  }

  /**
   * The entry is removed from its set, but an emptied set stays in mNameIndex, so the class name
   * remains a key and snapshots and reports can see empty sets.
   */
  protected void removeEntryFromNameIndex(RAEntryBase aEntry)
  {
    String className = aEntry.getAssembledClassName();
    if (className == null) {
      return;
    }

    Set entrySet = mNameIndex.get(className);

    if (entrySet == null) {
      return;
    } else {
      entrySet.remove(aEntry);
    }
  }

  /**
   * Returns null when the class map has no System-RuleSet-Index definition, after logging; callers
   * must handle null.
   */
  protected EngineClassDefinition.I getRuleSetIndexClass()
  {
    EngineClassDefinition.I ruleSetIndex = PREngineProvider.getData().getClassMap().getDefOrNull("System-RuleSet-Index");
    if ( ruleSetIndex == null ) {
      parentLogHelper.infoForced("System-RuleSet-Index class is not available, skipping fine grain invalidation");
    }    
    return ruleSetIndex;
  }
 
  /**
   * Returns one element per assembled class name, each replaced by an array of that name's entries
   * at the time of copying; concurrent changes made during the copy may or may not be seen.
   */
  public final Object[] getEntryList()
  {
    Object[] nameArray = mNameIndex.values().toArray();

    for (int i = 0; i < nameArray.length; i++) {
      Set entrySet = (Set) nameArray[i];
      if (entrySet != null) {
        nameArray[i] = entrySet.toArray();
      }
    }

    return nameArray;
  }

  /**
   * Track a rule class that was not put into the assembly cache, per requestor.
   */
  protected final void addTransientRule(String aRequestorId, String aJavaClassName)
  {
    
    Set rules = mTransientRuleImpls.get(aRequestorId);

    if (!mDisableAllCaches.get() && rules == null) {
      rules = new HashSet();
      mTransientRuleImpls.put(aRequestorId, rules);
    }
    
    if (rules != null) {
      rules.add(aJavaClassName);
    }
  }
  
  /**
   * The requestor's set is removed while it is read, so each recorded name is returned once; a
   * missing or empty set yields null, which releaseTransientRules treats as nothing to do.
   */
  protected final Object[] getTransientRules(String aRequestorId)
  {
    Object[] list = null;
    
    Set rules = mTransientRuleImpls.remove(aRequestorId);
    if (rules != null) {
      list = rules.toArray();
      if (list.length == 0) list = null;
    }
    
    return list;
  }
  
  /**
   * Wrapper for the gClassLoader.invalidate().
   *
   */
  public final boolean invalidate(String aClassName)
  {
    return gClassLoader.invalidate(aClassName);
  }

  /**
   * Important function to verify that this global class entry can be used in lieu of creating a new instance of the same class.
   * @param aFUA
   * @param aCaller
   * @param cacheId
   * @param assembledClassName
   * @param generatedJavaInstance
   * @param personalRSName
   * @param actualAppliesToClass
   * @return true if the existing global entry can be re-used, false if it depends on rules checked out by this user and should be created anew
   * @throws FirstUseAssemblerException
   */
  public boolean targetRuleIsNotCheckedOutByThisUser(Assembler aFUA, IExecutable aCaller, String cacheId, String assembledClassName, Object generatedJavaInstance, String personalRSName, String actualAppliesToClass) throws FirstUseAssemblerException
  {
    if ( personalRSName == null || personalRSName.length() == 0 ) {
      // no checked-out rules for operators without a personal ruleset
      if (oLogCheckedOutRules.isDebugEnabled()) {
        oLogCheckedOutRules.debug("Skipping checked-out rule lookup because oper does not have check-out enabled.");
      }
      return true;
    }

    // One container per personal ruleset; putIfAbsent keeps the first stored container when two
    // threads race. With caching disabled, the fresh container serves only this call and is built
    // again next time.
    PersonalRulesContainerImpl prsc = mCheckedOutRulesCache.get(personalRSName);
    if (prsc == null) {
      PersonalRulesContainerImpl newprsc = new PersonalRulesContainerImpl();
      if ((mDisableAllCaches.get() || mDisablePersonalCache.get())) {
        prsc = newprsc;
      }
      else {
        prsc = mCheckedOutRulesCache.putIfAbsent(personalRSName, newprsc);
        if (prsc == null) {
          prsc = newprsc;
        }
      }
    }
    
    // The family map is built from the caller's thread when there is one, otherwise from the
    // ruleset name. On a database error the stored container is discarded so a later call rebuilds
    // it, and this call continues with whatever the container holds.
    try {
      PRThread thread = aCaller.getThread();
      if (thread != null) {
        prsc.buildFamilyMap(thread);
      } else {
        prsc.buildFamilyMap(personalRSName);
      }  
    } catch (DatabaseException dbx) {
      parentLogHelper.error("Caught exception when attempting to gather checked-out rules for this user while verifying class " + assembledClassName + ". This user may not see checked-out rules for this class.", dbx);
      mCheckedOutRulesCache.remove(personalRSName);
    }
    
    if ( prsc.numberOfCheckedOutRules() <= 0) {                
      return true;
    }
    
    boolean canUseGlobalEntry = true;    

    // from this point on, the operator might care about an edited rule somewhere in the hierarchy
    StringBuffer temp = StringBufferFactory.acquire(512);            
    temp.append(aFUA.getKeys().getString("pxObjClass")).append(":").
      append(aCaller.getFamilyName(aFUA.getKeys()));       
    if ( prsc.sharesMembersOf(StringBufferFactory.exchangeForString(temp), actualAppliesToClass, aFUA.getKeys().getString("pyClassName")) ) {        
      if ( oLogCheckedOutRules.isInfoEnabled() ) {
        oLogCheckedOutRules.info("Decided to chuck a perfectly good implementation of '" + cacheId + "' in favor of a more personal vision of this rule...");
      }
        
      canUseGlobalEntry = false;
    }
    else {
      final FUASupport generatedJavaInstanceAsFUASupport;

      // The dependent rule list comes from FUASupport, so an instance of any other type cannot be
      // checked and the method throws with a bare Throwable as the cause.
      if ( !(generatedJavaInstance instanceof FUASupport) ) {
        parentLogHelper.error("FUACache: Sanity Check - could not execute methods of the newly" +
                     " instantiated class?!? - '" + assembledClassName + "'.");
          
        throw new FirstUseAssemblerException(assembledClassName, new Throwable());
      } else {
        generatedJavaInstanceAsFUASupport = (FUASupport) generatedJavaInstance;
      }

      if ( prsc.sharesMembersOf(generatedJavaInstanceAsFUASupport.getDependentRuleInfos(), aFUA.getKeys().getString("pyClassName")) ) {
        if ( oLogCheckedOutRules.isInfoEnabled() ) {
          oLogCheckedOutRules.info("Decided to chuck a perfectly good implementation of '" + cacheId + "' in favor of a more personal vision of something this rule depends upon...");
        }
        canUseGlobalEntry = false;
      }            
    }
    if ( oLogCheckedOutRules.isInfoEnabled() ) {
      oLogCheckedOutRules.info("Existing global entry " + cacheId + (canUseGlobalEntry ?  
                                                                     " does not have any" : 
                                                                     " has") + " dependent rules checked-out by this user.");
    }

    return canUseGlobalEntry;
  }

  /**
   * Scans for the presence of checked out rules that may impact the assembly
   * represented by the argument keys.
   * 
   * @param aClass
   * @param personalRSName
   * @param aThread
   * @param aKeys
   * @return true if the rule is checked out by this user, or if the user has no personal ruleset
   */
  @Override
  public boolean areCandidatesCheckedoutByThisUser(ClassDefinition aClass, String personalRSName, PRThread aThread, StringMap aKeys)
  {
    if ( personalRSName == null || personalRSName.length() == 0 ) {
      if (oLogCheckedOutRules.isDebugEnabled()) {
        oLogCheckedOutRules.debug("Skipping checked-out rule lookup because oper does not have check-out enabled.");
      }
      return true;
    }

    PersonalRulesContainerImpl prsc = mCheckedOutRulesCache.get(personalRSName);
    if (prsc == null) {
      PersonalRulesContainerImpl newprsc = new PersonalRulesContainerImpl();
      if ((mDisableAllCaches.get() || mDisablePersonalCache.get())) {
        prsc = newprsc;
      } else {
        prsc = mCheckedOutRulesCache.putIfAbsent(personalRSName, newprsc);
        if (prsc == null) {
          prsc = newprsc;
        }
      }
    }
    
    try {
      if (aThread != null) {
        prsc.buildFamilyMap(aThread);
      } else {
        prsc.buildFamilyMap(personalRSName);
      }
    } catch (DatabaseException dbx) {
      parentLogHelper.error("Caught exception when attempting to gather checked-out rules for this user while verifying RR candidates " + aKeys  + ". This user may not see checked-out rules for this class.", dbx);
      mCheckedOutRulesCache.remove(personalRSName);
    }
    
    if ( prsc.numberOfCheckedOutRules() <= 0) {                
      return false;
    }
    
    boolean canUseGlobalEntry = false;
    
    StringBuffer temp = StringBufferFactory.acquire(512);            
    temp.append(aKeys.getString("pxObjClass")).append(":");
    temp.append(PREngineProvider.getData().getInstanceName().getFamilyName(aClass, aKeys));       
    if ( prsc.sharesMembersOf(StringBufferFactory.exchangeForString(temp), aKeys.getString("pyClassName"), aKeys.getString("pyClassName")) ) {        
      if ( oLogCheckedOutRules.isInfoEnabled() ) {
        oLogCheckedOutRules.info("Decided to chuck a perfectly good implementation of '" + aKeys + "' in favor of a more personal vision of this rule...");
      }
      canUseGlobalEntry = true;
    }
    
    return canUseGlobalEntry;
  }
  /**
   * Checks whether the user of the thread has any checked-out rules.
   * @param thread
   * @return true if the user has checked-out rules
   */
  public boolean doesThisUserHaveAnyCheckedOutRules(PRThread thread)
  {
    String personalRSName = null;

    if ( thread != null ) {
	    personalRSName = thread.getAuthorization().getPersonalRuleSetName();
    }
    
    if ( personalRSName == null || personalRSName.length() == 0 ) {
      if (parentLogHelper.isDebugEnabled()) {
        parentLogHelper.debug("Skipping test to see if user has any checked-out rules because oper does not have check-out enabled.");
      }
      return false; // wouldn't be able to find any
    }   
    
    PersonalRulesContainerImpl prsc = mCheckedOutRulesCache.get(personalRSName);
    if (prsc == null) {
      PersonalRulesContainerImpl newprsc = new PersonalRulesContainerImpl();
      if ((mDisableAllCaches.get() || mDisablePersonalCache.get())) {
        prsc = newprsc;
      }
      else {
        prsc = mCheckedOutRulesCache.putIfAbsent(personalRSName, newprsc);
        if (prsc == null) {
          prsc = newprsc;
        }
      }
    }
    
    try {
      if (thread != null) {
        prsc.buildFamilyMap(thread);
      }
      else {
        prsc.buildFamilyMap(personalRSName);
      }
    } catch (DatabaseException dbx) {      
      parentLogHelper.error("Caught exception when attempting to gather checked-out rules for this user, " + personalRSName, dbx);
      mCheckedOutRulesCache.remove(personalRSName);
      return false;
    }

    return (prsc.numberOfCheckedOutRules() > 0); 
  }
  
  /**
   * Adds both counts to the shared statistics; there is no check on the values, so negative
   * arguments would lower the totals.
   */
  public void updateEntrySaveCounts (int aEntriesWritten, int aDependenciesWritten)
  {
    assemblyStats.mNumEntriesSavedToDatabase.addAndGet( aEntriesWritten );
    assemblyStats.mNumDependenciesSavedToDatabase.addAndGet( aDependenciesWritten );
  }

  /**
   * Abstract to isolate alternate forms of an entry key from the class lookup.
   * @param aAssembledClassName
   * @param aFUA
   * @param aCaller
   * @return a new instance of the specified Java class
   * @throws FirstUseAssemblerException
   */
  protected Object getAssembledClassInstanceWithDatabaseLookup(String aAssembledClassName, Assembler aFUA, IExecutable aCaller, Object[] aCtorArgs, String reusableKey) throws FirstUseAssemblerException
  {
    Object generatedJavaInstance = null;

    aFUA.getKeys().putString("pxAspect", aFUA.getAspect());
        
    generatedJavaInstance = getAssembledClassInstance(aCaller.getThread(), aAssembledClassName, aCtorArgs, aFUA.isTransientRuleImpl(), reusableKey);

    return generatedJavaInstance;
  }
  
  /**
   * True when aAppliesToClass is an ancestor of aPrimaryPageClass in the class map, per the
   * argument order of isAncestorOf.
   */
  protected boolean checkIfPrimaryPageClassIsDescendantOfAppliesToClass(String aAppliesToClass, String aPrimaryPageClass)
  {
    boolean isDescendantOfAppliesToClass = false;
    try 
    {
      isDescendantOfAppliesToClass =  PREngineProvider.getData().getClassMap().isAncestorOf(aAppliesToClass,  aPrimaryPageClass);
    } 
    catch(BadClassDefinitionException ex) 
    {
      // an unknown class is not treated as a descendant
      isDescendantOfAppliesToClass = false;
    } 

    return isDescendantOfAppliesToClass;  
  }

  /**
   * A hit is verified by checkAssembledClass; a miss goes to loadAssembledClass. The instance is
   * built from the entry's constructor. If that yields nothing, the entry is unloaded. A fresh
   * non-transient class is put in mAssembledClassCache and indexed by the rules it used; transient
   * classes are indexed but never cached, so each lookup goes back through loadAssembledClass,
   * which finds them via peekClass. Returns null when no class exists.
   */
  public Object getAssembledClassInstance(PRThread aThread, String aAssembledClassName, Object[] aConstructorArguments, boolean aIsTransient, String reusableKey) throws FirstUseAssemblerException
  {
    AssembledClassEntry ace = null;
    Object generatedJavaInstance = null;
    boolean checkClassFailed = false;
    boolean loadedClass = false;
    
    ace = getAssembledClassEntry(aAssembledClassName);

    // hit or miss?
    if (ace == null) {
      // miss
      ace = loadAssembledClass(aAssembledClassName, aIsTransient);
      loadedClass = true;
      assemblyStats.mNumAssembledClassMisses.getAndIncrement();
    } else {
      // the entry is cached, but the class may have been replaced since
      try {
        // A failed check counts as both a miss and a rule-change invalidation; the step status
        // recorded for the failure is backed out, and the entry is discarded below because no
        // instance is created for it.
        checkAssembledClass(ace);
      } catch (FirstUseAssemblerException ex) {
        checkClassFailed = true;
        
        if (parentLogHelper.isInfoEnabled()) {
          parentLogHelper.info("CheckAssembledClass failed for " + aAssembledClassName + ", treating as an invalidation and discarding class entry.");
          if (parentLogHelper.isDebugEnabled()) {
            parentLogHelper.debug(ex);
          }
        }
        // it just failed -- this is an invalidation of the entry.
        aThread.getStepStatus().backoutWorst();
      }
      
      if (checkClassFailed) {
        assemblyStats.mNumAssembledClassMisses.getAndIncrement();
        assemblyStats.mNumAssembledClassesInvalidatedByRuleChange.getAndIncrement();
      } else {
        assemblyStats.mNumAssembledClassHits.getAndIncrement();
      }
    }

    if ( ace != null && !checkClassFailed) {
      try { 
        // Each of the three reflective failures is logged and leaves the instance null, which
        // leads to unloading below; exceptions outside these three types are not caught here and
        // propagate to the caller.
        generatedJavaInstance = ace.getConstructor().newInstance( aConstructorArguments );
      }
      catch (IllegalAccessException e) {
        parentLogHelper.error("IllegalAccessException: "+e.getMessage());
        generatedJavaInstance = null;
      }
      catch (InstantiationException e) {
        parentLogHelper.error("InstantiationException: "+e.getMessage());
        generatedJavaInstance = null;
      }
      catch (InvocationTargetException e) {
        parentLogHelper.error("InvocationTargetException: "+e.getMessage());
        generatedJavaInstance = null;
      }
    }

    // Only an entry that came from the cache was indexed earlier, so rule indexes are removed only
    // then; a freshly loaded entry that failed to instantiate was never indexed.
    if (generatedJavaInstance == null) {
      // was there a class at all?
      if (ace != null) {
          unloadAssembledClass(ace, false);
          if (!loadedClass) removeRuleIndexes( ace.getRulesUsed(), ace );
      }
    } else {            
      // For a fresh load, the cast is checked so that a class not implementing FUASupport is
      // unloaded and reported instead of indexed; finishInitialization receives the instance
      // before the entry's rules are read for indexing.
      if (loadedClass) {
        final FUASupport genJavaInstanceAsFUASupport;
        try {
          genJavaInstanceAsFUASupport = (FUASupport) generatedJavaInstance;
        } catch (ClassCastException e) {
          parentLogHelper.error("RACacheAppCentricImpl: " + "Sanity Check - newly instantiated class" +
                                " does not implement FUASupport! - '" + aAssembledClassName + "'.");          
          // It was created, but it is bad, so invalidate the class.
          unloadAssembledClass(ace, false);
          throw new FirstUseAssemblerException(aAssembledClassName, e);
        }        
        
        ace.finishInitialization( genJavaInstanceAsFUASupport );                
        // add this class entry to the indexes
        addObjectToRuleIndex(ace.getRulesUsed(), ace, true);
      }
  
      if (loadedClass && !aIsTransient) {
        mAssembledClassCache.put(aAssembledClassName, ace);

        addRulesetInfoToEntry(ace);
      }
      // Touch and use count run for hits and fresh loads alike and feed the Last Use and Hits
      // columns of reportOnAssembledClassEntries.
      ace.touch();
      ace.incrementUseCount();  

      // Transient instances are flagged and never saved for reuse. With a reusable key, an
      // FUAReusable instance is saved on the thread and marked in use under its hashCode, which
      // resetFUAReusableInUse clears; otherwise, with constructor reuse on, only the constructor
      // is saved.
      if (aIsTransient) {
        ((FUASupport)generatedJavaInstance).setTransient();
      } else if (  reusableKey != null  ) {
        // remember the instance (or its constructor) on the thread for reuse
        if (  mFUAReusableEnabled && generatedJavaInstance instanceof FUAReusable) {
           aThread.saveRuleImpl(reusableKey, generatedJavaInstance);
           aThread.saveRuleImplInUseState(generatedJavaInstance.hashCode(), Boolean.TRUE);
        }
        else {
          // If reuse is enabled
          if ( mConstructorReuseEnabled   ) {
            aThread.saveRuleImpl(reusableKey, ace.getConstructor());
          }
        }
      }
    }

    return generatedJavaInstance;

  }
  
  /**
   * Never returns null: a compile result of "FAIL", a load failure or a null instance all end in
   * FirstUseAssemblerException. The "FAIL" exception is thrown inside the try, so the catch below
   * logs it a second time and wraps it again.
   */
  public Object writeJavaFileAndCompileAndLoad(String aClassName, Assembler aFUA,Object[] ctorArgs, StringBuffer code, double[] totalRuleAssemblyTime, String hackableFileName, String reusableKey) throws FirstUseAssemblerException
  {
    Object generatedJavaInstance = null;
    
    try {
      JavaCompilationResults result = writeJavaFileAndCompile( aClassName, aFUA, code, totalRuleAssemblyTime, hackableFileName );
      
      if ( result.is("FAIL")) {
        FirstUseAssemblerException err = new FirstUseAssemblerException(StringUtils.concat(0, "FUAInstance-CompileFailed\t", result.getClassName(), "\t", result.getMessages()));
        parentLogHelper.error("Failed to generate " + ( (FUAManagerImpl) aFUA.getManager() ).mJavaName, err);
        throw err;
      }

      aFUA.getKeys().putString("pxAspect", aFUA.getAspect());
      
      // a new copy of the rule has been compiled and loaded 
      generatedJavaInstance = getAssembledClassInstance(aFUA.getThread(), aClassName, ctorArgs, aFUA.isTransientRuleImpl(), reusableKey);
    } catch (FirstUseAssemblerException aErr) {
      parentLogHelper.error("Failed to generate " + ( (FUAManagerImpl) aFUA.getManager() ).mJavaName, aErr);
      throw new FirstUseAssemblerException(aErr.getMessage(), aErr);
    }

    if (generatedJavaInstance == null) {
      String javaName = ( (FUAManagerImpl) aFUA.getManager() ).mJavaName;
      parentLogHelper.error("Failed to generate " + javaName);
      throw new FirstUseAssemblerException("Failed to generate " + javaName);
    }

    return generatedJavaInstance;   
  }

  /**
   * Assembles the source into a pooled buffer, then tries to instantiate an existing class with
   * the generated name and compiles only if that gives nothing. The map always holds
   * "GeneratedJavaInstance" and holds "GeneratedJavaSourceCode" only after a compile; the finally
   * block releases the buffer and may raise the timing alert.
   */
  protected Map buildAndOrLoadJavaClass(IExecutable aCaller, Assembler aFUA,Object[] ctorArgs, String fuaKeys, String personalRSName, String reusableKey) throws FirstUseAssemblerException
  {
    Map aReturnMap = new HashMap();

    StringBuffer code = StringBufferFactory.acquire(102400);
    // Placeholder until assembleRule has run; the manager's Java name read right after it is what
    // gets loaded. If assembleRule throws, the finally block still sees the placeholder, so its
    // class entry lookup finds nothing and the alert carries no class details.
    String className  = "[this:is:not:a:classname]";  
    // Filled during assembly and compilation: slot 0 holds elapsed time and slot 1 CPU time; only
    // slot 0 is compared to the threshold.
    double[] totalRuleAssemblyTime = new double[2]; // 0-> elapsed, 1->cpu time

    try {
      // generate java code
      String hackableFileName = assembleRule(aCaller, aFUA, className, code, totalRuleAssemblyTime,null, null);
      className = ((FUAManagerImpl)aFUA.getManager()).mJavaName;
      if (oLogConsolidated.isDebugEnabled()) {
        RACommonLog commonLog = new RACommonLog("buildAndOrLoadJavaClass");
        commonLog.setAssembleOrInvalidate("assem");
        commonLog.setReason("assembleRule");
        commonLog.setFUA(aFUA);
        oLogConsolidated.debug(commonLog.finishAndGetString());
      }
      // attempt to load new class
      aFUA.getKeys().putString("pxAspect", aFUA.getAspect());

      Object generatedJavaInstance = getAssembledClassInstance(aCaller.getThread(), className, ctorArgs, aFUA.isTransientRuleImpl(), reusableKey);  
            
      // A non-null instance means a class with this name could already be loaded, so compilation
      // is skipped and counted in mTotalNumAssembliesButNoCompile, with a warning reporting the
      // running total.
      boolean classWasAlreadyOnDisk = generatedJavaInstance != null;
      
      if ( !classWasAlreadyOnDisk ) {        
        // if no class, compile it
        generatedJavaInstance = writeJavaFileAndCompileAndLoad(className, aFUA, ctorArgs, code, totalRuleAssemblyTime,hackableFileName, reusableKey);       
        if (oLogConsolidated.isDebugEnabled()) {
          RACommonLog commonLog = new RACommonLog("buildAndOrLoadJavaClass");
          commonLog.setAssembleOrInvalidate("assem");
          commonLog.setReason("compile");
          commonLog.setFUA(aFUA);
          oLogConsolidated.debug(commonLog.finishAndGetString());
        }        
      }
      else {
        if (parentLogHelper.isDebugEnabled()) {
          parentLogHelper.debug("Reusing implementation of '" + className + "' from PRGenClasses");
        }        
        assemblyStats.mTotalNumAssembliesButNoCompile.getAndIncrement();
        if (parentLogHelper.isWarnEnabled()) {
          parentLogHelper.warn("***Rule assembled, but no compilation:" + fuaKeys + ", class name="+className);
          parentLogHelper.warn("***Total number of assemblies but no compilation="+assemblyStats.mTotalNumAssembliesButNoCompile.intValue());
        }
      }

      if (!classWasAlreadyOnDisk) {
        // The source is copied out here because the buffer goes back to the pool in the finally
        // block.
        aReturnMap.put("GeneratedJavaSourceCode", code.toString());
      }
      aReturnMap.put("GeneratedJavaInstance", generatedJavaInstance);
      
      return aReturnMap;      
    } finally {               
      StringBufferFactory.release(code);
      // Runs whether or not assembly succeeded. Example: threshold 400 and elapsed 650.4 give
      // "650" once formatted with no fraction digits; the message adds delta assembly and compile
      // times from the assembler, class size and rule count when the class is cached, and the
      // thread's access group and application.
      if(totalRuleAssemblyTime[0] > gJavaAssemblyTimeThreshold)
      {
        
        NumberFormat nf = NumberFormat.getInstance();                
        nf.setMaximumFractionDigits(0);
        String ruleAssemblyProcessTimeMessage = StringUtils.concat(0,
                                                                   ";Total Rule assembly process: ",
                                                                   "ELAPSED time = ", nf.format(totalRuleAssemblyTime[0]),
                                                                   ";CPU time = ", nf.format(totalRuleAssemblyTime[1]));
        
        String javaAssembledTimeMessage = StringUtils.concat(0, ";Delta Java assembly process: ",
                                                             "Delta Assembly ELAPSED time = ", nf.format(aFUA.getDeltaJavaAssembleTime()[0]),
                                                             ";Delta Assembly CPU time = ", nf.format(aFUA.getDeltaJavaAssembleTime()[1]));
        
        String javaCompiledTimeMessage = StringUtils.concat(0, ";Delta Compile process: ",
                                                            "Delta Compile ELAPSED time = ", nf.format(aFUA.getDeltaJavaCompileTime()[0]),
                                                            ";Delta Compile CPU time = ", nf.format(aFUA.getDeltaJavaCompileTime()[1]));
      
        String timingInfoMessage = StringUtils.concat(0, "Rule assembly process has exceeded the threshold of ", 
                                                   nf.format(gJavaAssemblyTimeThreshold), " ms: ",
                                                   nf.format(totalRuleAssemblyTime[0]), " ms. Details: ",
                                                   ruleAssemblyProcessTimeMessage, javaAssembledTimeMessage, javaCompiledTimeMessage);

        String resultsMessage = null;
        AssembledClassEntry classEntry = getAssembledClassEntry(className);        
        if( classEntry != null)
        {
          long classSize = classEntry.getClassSize();
          int rulesCount = classEntry.getRuleCount();
          
          resultsMessage = StringUtils.concat(0,
                                                ";Assembled class name = ", className,
                                                ";Assembled class size = ", nf.format(classSize),
                                                ";Rules count = ", nf.format(rulesCount));
                                                
        }
        
        String  accessGroup = aCaller.getThread().getThreadPage().getString(".pxCurrentAccessGroup");
        String  application = aCaller.getThread().getThreadPage().getString(".pxCurrentApplication");
        
        String assemblyContextMessage = StringUtils.concat(0, 
                                                           ";Personal Ruleset = ", personalRSName,
                                                           ";AccessGroup = ", accessGroup,
                                                           ";Application = ", application,
                                                           ";FuaKeys = ", fuaKeys);
       
        String aMessage = StringUtils.concat(0, timingInfoMessage, resultsMessage, assemblyContextMessage);
        
        parentLogHelper.alert("PEGA0037", aMessage, (long)totalRuleAssemblyTime[0], gJavaAssemblyTimeThreshold, null, null);        
      }
    }
  }
 
  /**
   * Disables the entries of the specified assembled class name, or all entries for "*".
   */
  @Override
  public final boolean disableByName(String aName)
  {
    if ( aName.equals("*") ) {
      clearCheckedOutRulesCache();
            
      // remove ALL entries from cache
      Object[] classNames = mNameIndex.keySet().toArray();
      // Both key lists are copied to arrays first, so the recursive drops can change the maps
      // while the loop runs; each recursive call takes the single-name branch below.
      for (Object className : classNames ) {
        disableByName((String) className);
      }
      classNames = mAssembledClassCache.keySet().toArray();
      for (Object className : classNames ) {
        disableByName((String) className);
      }

      parentLogHelper.infoForced("Deleting all files in generated classes directory");

      // Synchronized on this instance, so the directory delete and counter reset are serialized
      // with other synchronized blocks and methods on this object, such as
      // setCacheSerializationToDatabaseEnabled.
      synchronized(this)
      {
      // A virtual file system path needs PRFileInternal for the delete; any other path is handled
      // as a plain java.io.File.
      if ( FileStorageManager.isVFSPath(gTempPathClasses) ) {
        PREngineProvider.getExec().getOSFileUtils().deleteDirectory(new PRFileInternal(gTempPathClasses), false);
      } else {
        PREngineProvider.getExec().getOSFileUtils().deleteDirectory(new File(gTempPathClasses), false);
      }
        
      // reset pruned entry indexes / counts as well
      assemblyStats.mNumPrunedEntries.set(0L);
      mLastPrunedEntryIndex.set(0);
      mPrunedEntryList.clear();
      }
      return false;
    } else {
      // drop the entries that use this assembled class
      boolean disabledAnEntry = false;
      Object[] cacheEntryList = null;
      Set entrySet = mNameIndex.get(aName);
      if (entrySet != null) {
        cacheEntryList = entrySet.toArray();
      }
      if ( cacheEntryList != null ) {
        for ( int i=0; i < cacheEntryList.length; i++ ) {
          // The cast requires this object to be an RACacheAppCentricImpl; any other subclass would
          // fail here with ClassCastException.
          disabledAnEntry |= ((RACacheAppCentricImpl)this).dropEntryFromCache((RAEntryBase) cacheEntryList[i], false);
        }
      }
      return disabledAnEntry;
    }
  }

  /**
   * Sets the class loader to use on cache misses.
   *
   * @param aClassLoader
   */
  @Override
  public void initialize(PRClassLoader aClassLoader)
  {
    gClassLoader = aClassLoader;     
    gTempPathClasses = InitialConfiguration.getGeneratedClassesPath();
    gTempPathSources = InitialConfiguration.getGeneratedJavaPath();
  }
  
  /**
   * Clears the cache of checked-out rules.
   */
  public void clearCheckedOutRulesCache()
  {
    mCheckedOutRulesCache.clear();

    if (oLogCheckedOutRules.isDebugEnabled()) {
      oLogCheckedOutRules.info("Clearing checked-out rules cache");
    }
  }
  
  public void removeCheckedOutRulesCache( String personalRSName )
  {
    mCheckedOutRulesCache.remove( personalRSName );
  }

  /**
   * The message is built only when warn logging is on; it names the rule, its pxObjClass, the
   * entry's primary page class and the pyClassName that the page class does not descend from.
   */
  protected void logSkipInvalidation(String ruleName , StringMap aKeys, FUAEntryBase fuaEntry)
  {
    if( parentLogHelper.isWarnEnabled() ) {
      StringBuffer logMsg = StringBufferFactory.acquire();
      logMsg.append("Skipping invalidation of fua entry ")
            .append(" for Rule ").append(ruleName)
            .append(" of type ").append(aKeys.getString("pxObjClass"))
            .append(" as the primary page ").append(fuaEntry.getPrimaryPageClassName())
            .append(" of the fua entry").append(" is not a sub class of ")
              .append(aKeys.getString("pyClassName"));
      parentLogHelper.warn(StringBufferFactory.exchangeForString(logMsg));
    }
  }
  
  protected void logNotSkipInvalidation(String ruleName , StringMap aKeys, FUAEntryBase fuaEntry)
  {
    if( parentLogHelper.isWarnEnabled() ) {
      StringBuffer logMsg = StringBufferFactory.acquire();
      logMsg.append("NOT Skipping invalidation of fua entry ")
            .append(" for Rule ").append(ruleName)
            .append(" of type ").append(aKeys.getString("pxObjClass"))
            .append(" as the primary page ").append(fuaEntry.getPrimaryPageClassName())
            .append(" of the fua entry").append(" is a sub class of ")
              .append(aKeys.getString("pyClassName"));
      parentLogHelper.warn(StringBufferFactory.exchangeForString(logMsg));
    }
  }
  
  /**
   * With warn logging on, the class definition lookup can throw BadClassDefinitionException for an
   * unknown primary page class, which propagates to the caller.
   */
  protected void logNotApplyingInvalidationBecauseOfPyClassName(StringMap aKeys, FUAEntryBase fuaEntry) throws BadClassDefinitionException
  {
    if( parentLogHelper.isWarnEnabled() ) {
      StringBuffer logMsg = StringBufferFactory.acquire();
      logMsg.append("Not applying class invalidation logic because pyClassName : "+aKeys.getString("pyClassName"))
            .append(" FUA entry primary page class name : ").append(fuaEntry.getPrimaryPageClassName());
      if(fuaEntry.getPrimaryPageClassName()!=null)
        logMsg.append("Class definition : ").append(PREngineProvider.getData().getClassMap().getDef(fuaEntry.getPrimaryPageClassName()));
      parentLogHelper.warn(StringBufferFactory.exchangeForString(logMsg));
    }
  }
  
  /**
   * The definition of pxObjClass is looked up twice, once for the text and once for
   * usesInheritance; either lookup can throw BadClassDefinitionException.
   */
  protected void logNotApplyingInvalidationBecauseOfPxObjClass( StringMap aKeys) throws BadClassDefinitionException
  {
    if( parentLogHelper.isWarnEnabled() ) {
      StringBuffer logMsg = StringBufferFactory.acquire();
      logMsg.append("Not applying class invalidation logic because pxObjClass : "+aKeys.getString("pxObjClass"));
      if(aKeys.getString("pxObjClass")!=null) {
        logMsg.append("Class Definition :"+PREngineProvider.getData().getClassMap().getDef(aKeys.getString("pxObjClass")));
        logMsg.append("Uses inheritance : "+PREngineProvider.getData().getClassMap().getDef(aKeys.getString("pxObjClass")).usesInheritance());
      }
      parentLogHelper.warn(StringBufferFactory.exchangeForString(logMsg));
    }
  }
  
  /**
   * An invalidation is reported as unnecessary when the history entry and the new info carry the
   * same non-null hash key. The cost is the entry's creation elapsed time formatted with "###.##",
   * so 1.23456 prints as 1.23, and the reason is taken from the newest source, the last in the
   * list.
   */
  protected void logUnnecessaryInvalidation(FUAEntryBase fuaEntry, InvalidatedRuleInfo oRuleInfo, String dependentRuleKey, InvalidateRuleHistoryEntry oExistingRuleEntry)
  {
    if ((oExistingRuleEntry.getHashKey() != null) && (oRuleInfo.getHashKey() != null)) {
      if (oExistingRuleEntry.getHashKey().equals(oRuleInfo.getHashKey())) {
        StringBuffer logMessage = StringBufferFactory.acquire();

        logMessage.append("Unnecessary Invalidation detected for the rule ");
        logMessage.append(dependentRuleKey);
        logMessage.append(" with assembled hash key ");
        logMessage.append(oRuleInfo.getHashKey());
        logMessage.append(" and Invalidation cost(secs) is ");

        DecimalFormat formatter = new DecimalFormat("###.##");
        logMessage.append(formatter.format(fuaEntry.getEntryCreationElapsedTime()));

        InvalidatedRuleInfo invalidationSource = oExistingRuleEntry.getInvalidationSource().get(oExistingRuleEntry.getInvalidationSource().size()-1);
        if (invalidationSource != null) {
          logMessage.append(".Reason for invalidation is Rule ");
          logMessage.append(invalidationSource.getRuleName());
          logMessage.append(" in ").append(invalidationSource.getRuleSet()).append(":");
          logMessage.append(invalidationSource.getRuleSetVersion()).append(" got changed");
        }

         if (parentLogHelper.isWarnEnabled()) {
          parentLogHelper.warn(StringBufferFactory.exchangeForString(logMessage));
        }
      }
    }
  }

  /**
   * Returns the text after the last underscore, so "a_b_h1" gives "h1"; a name without any
   * underscore is returned whole, since lastIndexOf gives -1 and the substring starts at 0.
   */
  protected String getHashKeyFromAssembledClassName(String assembledClassName)
  {
    return assembledClassName.substring(assembledClassName.lastIndexOf('_') + 1);
  }

  /**
   * Example: "com.belvarex.generated.rule.a_b_my_name_h1" gives "rule:my_name". The prefix is
   * skipped by its length, not compared, so a name shorter than it or with no dot after it yields
   * null.
   */
  protected static String parseDescriptionFromAssembledClassName(String aAssembledClassName)
  {
    // extracts "type:name" from the assembled class name
    if (aAssembledClassName==null) return null;
    // The name must look like "com.belvarex.generated.<type>.<x>_<y>_<name>_<hash>". The text
    // between the second and the last underscore is taken as the name, and anything else yields
    // null.
    int endType=aAssembledClassName.indexOf('.',"com.belvarex.generated.".length());
    if (endType<0) {
     debugAssembledClass(aAssembledClassName);
      return null;
    }
    String type= aAssembledClassName.substring("com.belvarex.generated.".length(),endType);
    int firstUnderscore=aAssembledClassName.indexOf('_',endType);
    int secondUnderscore =aAssembledClassName.indexOf('_',firstUnderscore+1);
    int lastUnderscore=aAssembledClassName.lastIndexOf('_');
    if (firstUnderscore<0 || secondUnderscore<0 || lastUnderscore<=secondUnderscore) {
      debugAssembledClass(aAssembledClassName);
      return null;
    }
    String name= aAssembledClassName.substring(secondUnderscore+1,lastUnderscore);
        return StringUtils.concat(0,type,":",name);
  }

  /**
   * Logs the name that failed to parse, only when consolidated debug logging is on.
   */
  private static void debugAssembledClass(String aAssembledClassName) {
    if (oLogConsolidated.isDebugEnabled()) oLogConsolidated.debug("The assembledClass is"+aAssembledClassName);
  }

  /**
   * Invalidates the rule assembly cache entries affected by a change to the given instance.
   *
   * @param aDatabase database object used to get class definitions
   * @param aKeys holds keys for object undergoing a key change
   * @param isDelete indicates that the object is being deleted
   * @param fromPulse indicates that the change arrived through a pulse
   */
  @Override
  public void noteChange(Database aDatabase, StringMap aKeys, boolean isDelete, boolean fromPulse)
  {
    String objClass = aKeys.getString("pxObjClass");
    boolean invalidateDB = mCacheAssemblyInDatabase.get();
    // changes received by pulse are not written to the database again
    if (fromPulse) {
      invalidateDB = false;
    }

    //collect some stats
    assemblyStats.mNumNoteChangeEventsThisNode.incrementAndGet();

    // get family key and invalidate if key exists for this object's class
    if (objClass.equals("Rule-Circumstance-Definition")) {
      // A circumstance definition invalidates its template, keyed by the definition's class and
      // its owner used as the template purpose, giving "Rule-Circumstance-Template:<family>".
      StringMap templateKeys = new HashStringMap(3);

      templateKeys.putString("pxObjClass", "Rule-Circumstance-Template");
      templateKeys.putString("pyClassName", aKeys.getString("pyClassName"));
      templateKeys.putString("pyPurpose", aKeys.getString("pyOwner"));
      String changeSpec = StringUtils.concat(0, "Rule-Circumstance-Template", ":", getFamilyName(templateKeys));
      String pxInstanceLockedKey = aKeys.getString("pxInstanceLockedKey");
      // A non-blank lock key marks the changed instance as a checked-out copy; with checkin
      // approvals enabled, every branch treats it as an ordinary rule instead.
      boolean bThisIsACheckedOutRule = (pxInstanceLockedKey != null && pxInstanceLockedKey.trim().length() > 0);
      
      if(checkinApprovalsEnabled){
        bThisIsACheckedOutRule = false;
      }
      
      invalidateDbAndMemoryWithLock(invalidateDB,changeSpec, "Rule-Circumstance-Template", null, null, bThisIsACheckedOutRule, null, null, null, AssemblyInvalidationFilter.EMPTY_FILTER, isDelete, aKeys, aKeys.getString("pyRuleSet"));
    } else if (objClass.equals( "System-Declare-Changes" )){
     String changeType = aKeys.getString("pxChangeType");
     // Declared changes other than When and Will return without any invalidation. For type Will
     // and property ".total" the key becomes "System-Declare-Changes:Will:.TOTAL".
     if(!changeType.equals("When") &&  !changeType.equals("Will")){
        return;
      } else {
        // build the invalidation key of the declared change from its type and property
        StringBuffer buff = StringBufferFactory.acquire(256);
        buff.append( "System-Declare-Changes" ).append(":").
        append( changeType ).append( ":" ).
        append( StringUtils.toUpperCase(null, aKeys.getString("pxChangeProperty")) );
        String tmpFamilyKey = StringBufferFactory.exchangeForString(buff);
        String pxInstanceLockedKey = aKeys.getString("pxInstanceLockedKey");
        boolean bThisIsACheckedOutRule = (pxInstanceLockedKey != null && pxInstanceLockedKey.trim().length() > 0);

        if(checkinApprovalsEnabled){
          bThisIsACheckedOutRule = false;
        }

        invalidateDbAndMemoryWithLock(invalidateDB,tmpFamilyKey, objClass, null, null, bThisIsACheckedOutRule, null, null, null, AssemblyInvalidationFilter.EMPTY_FILTER, isDelete, aKeys, null);
      }
    } else if ( objClass.equals("Rule-Utility-Library") || objClass.equals("Rule-Utility-Function") ){
      // any function library or function change invalidates the entries that used an unresolved function
      invalidateDbAndMemoryWithLock(invalidateDB, "Rule-Utility-Library:PZUNRESOLVEDFUNCTION!PEGA-RULES", "", "", "", false, null, null, null, AssemblyInvalidationFilter.EMPTY_FILTER, isDelete,LibraryUtilityBase.oUnresolvedFunctionMarkerKeys, "Pega-RULES");
     } else if(objClass.equals("Data-Admin-DB-Table")){
      // a table mapping change invalidates the class rule
      StringMap templateKeys = new HashStringMap(2);
      templateKeys.putString("pxObjClass", "Rule-Obj-Class");
      templateKeys.putString("pyClassName", aKeys.getString("pyClassName"));
      AssemblyInvalidationFilter invalidationFilter = mInvalidationFilterFactory.create(templateKeys);
      String pxInstanceLockedKey = aKeys.getString("pxInstanceLockedKey");
      boolean bThisIsACheckedOutRule = (pxInstanceLockedKey != null && pxInstanceLockedKey.trim().length() > 0);

      if(checkinApprovalsEnabled){
        bThisIsACheckedOutRule = false;
      }
      StringBuffer buff = StringBufferFactory.acquire(256);
      buff.append("Rule-Obj-Class").append(":").append( StringUtils.toUpperCase(null, aKeys.getString("pyClassName")));
      String tmpFamilyKey = StringBufferFactory.exchangeForString(buff);
        
      invalidateDbAndMemoryWithLock(invalidateDB,tmpFamilyKey, "Rule-Obj-Class", null,  null, bThisIsACheckedOutRule, null, null, null, invalidationFilter, isDelete,templateKeys, null);
      return;
    } else {
      // For every other class, a known non-rule class returns without invalidation; a class with
      // no definition continues as if it were a rule.
      ClassDefinition cd = aDatabase.getClassDef(objClass);
      if ((cd != null) && (!cd.isRule())) {
        // this isn't a rule class
        return;
      }
    }

    String pxInstanceLockedBy = aKeys.getString("pxInstanceLockedBy");
    // An instance with a non-blank pxInstanceLockedBy is only logged at info level and not
    // invalidated.
    boolean bThisIsAnOriginalRuleThatIsCheckedOut = pxInstanceLockedBy != null && pxInstanceLockedBy.trim().length() > 0;

    if(!bThisIsAnOriginalRuleThatIsCheckedOut)
    {
      String familyKey = StringUtils.concat(0, objClass, ":", getFamilyName(aKeys));
      String rulesetName = aKeys.getString("pyRuleSet");
    
      // A class rule change replaces aKeys with just four fields, so the filter and the subclass
      // calls see only those, and both ruleset arguments become null.
      if (objClass.equals("Rule-Obj-Class")) {
        // create a key map with the fields that cause this class and attributes to be rebuilt
        rulesetName = null;
        StringMap templateKeys = new HashStringMap(4);
        templateKeys.putString("pxObjClass", "Rule-Obj-Class");
        templateKeys.putString("pyClassName", aKeys.getString("pyClassName")) ;
        templateKeys.putString("pxInstanceLockedKey", aKeys.getString("pxInstanceLockedKey")) ;
        templateKeys.putString("pzInvalidateCss", aKeys.getString("pzInvalidateCss")) ;

        aKeys = templateKeys;
      }

      AssemblyInvalidationFilter invalidationFilter = mInvalidationFilterFactory.create(aKeys);
      String pxInstanceLockedKey = aKeys.getString("pxInstanceLockedKey");

      boolean bThisIsACheckedOutRule = (pxInstanceLockedKey != null && pxInstanceLockedKey.trim().length() > 0);
      if (checkinApprovalsEnabled) {
        bThisIsACheckedOutRule = false;
      }

      // Types in the non-inline list return here, after the filter has been built, with no memory
      // or database invalidation.
      if (gRuleTypesThatCannotBeInlinedFilter && gRuleTypesThatCannotBeInlined.contains(objClass)) {
        if (parentLogHelper.isDebugEnabled()) {
          parentLogHelper.debug("Memory & Database invalidation skipped for Rule Type = %s", objClass);
        }
        return;
      }
      
      // The same ruleset name serves the database and the memory invalidation; pyFileType,
      // pyClassName, pyRuleSetVersion and pzInvalidateCss come from aKeys, which may be the
      // reduced class-rule map.
      invalidateDbAndMemoryWithLock(invalidateDB,familyKey, objClass, aKeys.getString("pyFileType"), aKeys.getString("pyClassName"), bThisIsACheckedOutRule, rulesetName, aKeys.getString("pyRuleSetVersion"), aKeys.getString("pzInvalidateCss"), invalidationFilter, isDelete, aKeys, rulesetName);
    }
    else if (oLogCheckedOutRules.isInfoEnabled()){
      oLogCheckedOutRules.info("skipping invalidation of locked rule "+aKeys.getString("pzInsKey"));
    }
    
  }
  
  // In this function we invalidate database and memory Cache operations in a single write lock
  private void invalidateDbAndMemoryWithLock(boolean invalidateDb,String aFamilyKey, String ruleType, String fileType,
                                             String  pyClassName, boolean aIsCheckedOutRule, String ruleSetNameForDbInvalidation, String ruleSetVersion, String aChangeForCSSFile,
                                             AssemblyInvalidationFilter aInvalidationFilter, boolean isDelete, StringMap aKeys,
                                             String ruleSetNameForMemInvalidation)
  {
    ReadWriteLockUpgrade upgradedWriteLock = null;
    try{
      upgradedWriteLock = ReadWriteLockUpgrade.acquireWriteLock(cacheReadWriteLock);
      
      if(invalidateDb) {
        deleteEntryFromDatabaseCache(aFamilyKey, ruleType, fileType, pyClassName, aIsCheckedOutRule, 
                                     ruleSetNameForDbInvalidation, ruleSetVersion, aChangeForCSSFile,
                                     aInvalidationFilter, isDelete);
        if (gWriteSecondPulse) {
          writePulseEntryAgain(aKeys, isDelete);
        }
      }
      
      noteChangeInternal(aFamilyKey, ruleSetNameForMemInvalidation, aKeys, aInvalidationFilter, isDelete, false);

    }finally{
      if(upgradedWriteLock != null){
        upgradedWriteLock.releaseWriteLock();
      }
    }
  }

  /**
   * @param aClassDef the class of the instance to analyze
   * @param aInsKey the insKey of the instance to analyze
   * @param aParams pulse parameters, used for declared changes
   * @return a key for use in dependency indexes with the given instance or null
   */
  public String getFamilyKeyFromInsKey(ClassDefinition aClassDef, String aInsKey,String aParams)
  {
    // Null class definition or null key returns null without parsing.
    if (aClassDef != null && aInsKey != null)
    {        
      String objClass = aClassDef.getName();
      String depKey;
      
      try 
      {
        // Parsed keys missing from the key can surface as NullPointerException while building the
        // template keys; it is logged and null is returned.
        if (objClass.equals("Rule-Circumstance-Definition"))
        {
          StringMap keysFromInsId;
          keysFromInsId = PREngineProvider.getData().getInstanceName().getKeysFromRuleInsKey(aInsKey);
          StringMap templateKeys = new HashStringMap(3);
          try {      
            templateKeys.putString("pxObjClass", "Rule-Circumstance-Template");
            templateKeys.putString("pyClassName", keysFromInsId.getString("pyClassName"));
            templateKeys.putString("pyPurpose", keysFromInsId.getString("pyOwner"));   
            depKey = StringUtils.concat(0, "Rule-Circumstance-Template", ":", getFamilyName(templateKeys));
          } catch (NullPointerException ex) {
            parentLogHelper.error("Got null value for key part to Rule-Circumstance-Template entry from pulse. pzInsKey is: "+aInsKey+", parsed keys are: "+keysFromInsId, ex);
            depKey = null;
          }
          return depKey;
        } else if (objClass.equals( "System-Declare-Changes")) { 
          String property = null;
          String changeType = null;

          // Parameters are split on "&"; tokens of three characters or fewer are ignored.
          // "pxChangeType=When&pxChangeProperty=.total" yields
          // "System-Declare-Changes:When:.TOTAL", and with no property null is returned. A missing
          // type is only logged as an error and a key is still built.
          if(aParams!=null){
              StringTokenizer stk =  new StringTokenizer(aParams, "&");
          
              while(stk.hasMoreTokens()){
                String aToken = stk.nextToken();
                if(aToken.length()>3){
                  if(aToken.startsWith("pxChangeProperty=")) property = aToken.substring("pxChangeProperty=".length());
                  else if(aToken.startsWith("pxChangeType=")) changeType = aToken.substring("pxChangeType=".length());
                }
              }
          }

          if(property!=null){
            if(changeType == null) parentLogHelper.error("tried to parse decl. change pulse params which are missing pxChangeType, invalidations will be skipped! "+aParams);
            depKey = StringUtils.concat(0, "System-Declare-Changes", ":"+changeType+":" , StringUtils.toUpperCase(null, property));
            return depKey;
          } else {
            return null;
          }
        } else {
          // The family part starts after the first space, or after the second for classes using
          // inheritance; no space, or an inheriting key with only one, makes head 0 and returns
          // null. With rule resolution the text from the last " #" on is cut, so "TYPE CLASS NAME
          // #123" gives "NAME". A head past the tail returns null.
          boolean ruleDelimiter = false;
          // parse key for portion that identifies family
          int head  = aInsKey.indexOf(' ') + 1;
          if ( head > 0 && aClassDef.usesInheritance() ) {
            head = aInsKey.indexOf(' ',head)+1;
          } else if ( aClassDef.isRule() ){
            ruleDelimiter = true;
          }

          if (head < 1) { 
            return null;
          }
          
          // classes using rule resolution end the key with " #<timestamp>"
          String familyName;
          int tail = -1;

          if ( aClassDef.usesRuleResolution() ) {
            tail = aInsKey.lastIndexOf(" #");
          }
          if ( tail > 0 ) {
            if (head > tail) {
              parentLogHelper.warn("ignoring corrupt or stale key: " + aInsKey);
              return null;
            }
            familyName = aInsKey.substring(head, tail);
          } else {
            familyName = aInsKey.substring(head);  
          }

          // handle rules with a composite key
          if(ruleDelimiter)
          {
            // For rule classes with more than one key property, the handle delimiter inside the
            // first part is replaced by the instance name delimiter, and any part starting at that
            // delimiter is appended unchanged; a delimiter at index 0 is not treated as a split.
            int nKeyProps = aClassDef.getKeyPropertyList().size();
            if(nKeyProps > 1)
            {
              String firstPart = null;
              String secondPart = null;
              
              int nInsNameDelimiterIndex = familyName.indexOf(PREngineProvider.getData().getInstanceName().getInstanceNameDelimiter());
              if(nInsNameDelimiterIndex > 0)
              {
                firstPart = familyName.substring(0, nInsNameDelimiterIndex);
                secondPart = familyName.substring(nInsNameDelimiterIndex);
              }
              else
              {
                firstPart = familyName;
              }
              
              int nHandleDelimiterIndex = firstPart.indexOf(PREngineProvider.getData().getInstanceName().getHandleDelimiter());
              if(nHandleDelimiterIndex > 0)
              {
                StringBuffer sbFamilyName = StringBufferFactory.acquire(512);
                String firstKey = firstPart.substring(0, nHandleDelimiterIndex);
                String secondKey = firstPart.substring(nHandleDelimiterIndex+1);
                sbFamilyName.append(firstKey).append(PREngineProvider.getData().getInstanceName().getInstanceNameDelimiter()).append(secondKey);
                if(secondPart != null)
                {
                  sbFamilyName.append(secondPart);
                }
                familyName = StringBufferFactory.exchangeForString(sbFamilyName);
              }
            }
          }
          // The key is the class definition's name, a colon and the family part.
          depKey = StringUtils.concat(0, aClassDef.getName(), ":", familyName);
        }
      }
      catch (BadClassDefinitionException ex)
      {
        // Both checked data-layer exceptions become unchecked RuntimeExceptions, so callers see
        // key failures as runtime errors rather than a null key.
        throw new RuntimeException("caught BadClassDefinitionException during dependency key calculation", ex);
      }
      catch (BadInputException ex)
      {
        throw new RuntimeException("caught BadInputException during dependency key calculation", ex);
      }

      return depKey;
    }
    
    return null;
  }  

  /**
   * @return the number of cached Java classes
   */
  protected int classCount()
  {
    int size = 0;   
    size = mAssembledClassCache.size();
    return size;
  }

  /**
   * Returns the number of entries which would be queued for disk writes before entries start getting pruned. 
   */
  @Override
  public int getPruneThreshold()
  {
    return mPruneThreshold;
  }

  /**
   * Returns the portion as measured in 0 to 1 of {@link #getPruneThreshold() pruneThreshold} which would be retained after a prune cycle.
   */  
  @Override
  public double getPruningMultiplier()
  {
    return mPruningMultiplier;
  }

  /**
   * True only while the map is below its size target; at or above the target the caller gets
   * false.
   */
  protected final boolean canAddToCache(ConcurrentMostRecentlyUsedMap aMRU)
  {
    boolean canAdd = (aMRU.size() < aMRU.getSizeTarget());
    
    if(canAdd)
      return true;
    
    return false;     
  }    

  /**
   * Invalidates the transient rule classes recorded for the requestor.
   * 
   * @param aRequestorId the id of the requestor whose transient rule classes are released
   */
  @Override
  public void releaseTransientRules(String aRequestorId)
  {    
    Object[] classNames = getTransientRules(aRequestorId);
    
    if (classNames != null) {
      int l = classNames.length;  
      if (l > 0) {
        for (int i = 0; i < l; i++) {
          this.invalidate((String) classNames[i]);
        }
      }
    }
  }

  /**
   * Zero-length typed array passed to toArray so the result is a HistoricalEntry array of the
   * right size.
   */
  private static final HistoricalEntry[] HISTORICAL_ENTRY_ARRAY = new HistoricalEntry[0];
  
  // to order the entries from most recently pruned to least recently pruned.
  private static final Comparator<HistoricalEntry> HISTORICAL_ENTRY_COMPARATOR = new Comparator<HistoricalEntry>()
  {
    // Orders by prune time, newest first. The long difference is reduced to its sign instead of
    // cast to int, because casting a large difference would keep only the low bits and could flip
    // the sign.
    @Override
    public int compare(HistoricalEntry o1, HistoricalEntry o2) 
    {
      // to avoid truncation for extremely small variance, or loss of sign
      long delta = (o2).getPruneTime() - (o1).getPruneTime();      
      return (delta ==0) ? 0 : (delta> 0) ? 1 : -1 ;
    }
  };
  
  /**
   * Returns a sorted copy of at most MAX_PRUNED_ENTRIES_RECORDED entries; sorting the copy leaves
   * the stored map unchanged.
   */
  public HistoricalEntry[] getRecentPrunedEntries()
  {
    
    // most recently pruned first
    Collection<HistoricalEntry> entries = mPrunedEntryList.values();
    HistoricalEntry[] entryArray = entries.toArray(HISTORICAL_ENTRY_ARRAY);
    Arrays.sort(entryArray, HISTORICAL_ENTRY_COMPARATOR);
    
    return entryArray;
  }
  
  /**
   * Does the math involved with showing efficiency as a ratio of hits to total lookups
   * 
   * @param hits num hits
   * @param misses num entries that were computed (not loaded in cache)
   * @return the ratio or 0 if there were no hits (as opposed to NaN)
   */
   protected final double calculateEfficiency(long hits, long misses)
  {
    return (hits == 0) ? 0 : (double) hits / (hits + misses);
  }
   
   /**
    * Writes one CSV row per pair of rule dependency and indexed object; commas in the dependency
    * become semicolons so the columns stay aligned, and objects are labelled "Class" for class
    * entries and "Alias" for cache entries. Null entries are logged and skipped.
    */
   public void reportOnRuleIndex(PRWriter aWriter) throws IOException
   {
      aWriter.write( "Rule Dependency,Assembled Class Name,Alias Or Class\n" );
      Set<Map.Entry<String, Set<Object>>> entrySet = mRuleIndex.entrySet();
      for (Map.Entry<String, Set<Object>> entry : entrySet) {
        if (entry == null) {
          parentLogHelper.error("Bad (null) entry found on mRuleIndex during creation of RuleIndex report" );
          continue;
        }
        String dependency = entry.getKey(); 
        Set<Object> assembledClassesSet = entry.getValue();
        for (Object classOrFUAEntry : assembledClassesSet) {
          if (classOrFUAEntry == null) {
            parentLogHelper.error("Bad (null) classOrFUAEntry found on set attached to entry in mRuleIndex during creation of RuleIndex report" );
            continue;
          }
          String assembledClassName;
          String aliasOrClass;         
          if (classOrFUAEntry instanceof AssembledClassEntry) {
            assembledClassName = ((AssembledClassEntry)classOrFUAEntry).getAssembledClassName();
            aliasOrClass = "Class";
          } else {
            assembledClassName = ((RAEntryBase)classOrFUAEntry).getAssembledClassName();
            aliasOrClass = "Alias";
          }
          if (dependency == null) { 
            parentLogHelper.error("Bad (null) entry.getKey() found on mRuleIndex during creation of RuleIndex report. " + classOrFUAEntry.toString() );
            aWriter.write("null dependency");
          } else { 
            aWriter.write(dependency.replace(',', ';'));
          } 
          aWriter.write(',');
          aWriter.write(assembledClassName);
          aWriter.write(',');
          aWriter.write(aliasOrClass);
          aWriter.write('\n');
        }
      } 
   }
  /**
   * One row for an entry's global key and one per personal key of an FUAEntry. An AppCentricEntry
   * is labelled Shared when its type is SHARE, Personal when "!Pers!" occurs after the first
   * character of its key, and Global otherwise; other entry types and entries without a key
   * produce no row.
   */
  public void reportOnNameIndex(PRWriter aWriter) throws IOException
  {
    aWriter.write( "Assembled Class Name,FUA Alias Entry Key (commas replaced with semicolons),Global/Personal/Shared Key\n" );
    Set<Map.Entry<String, Set<RAEntryBase>>> entrySet = mNameIndex.entrySet();
    for (Map.Entry<String, Set<RAEntryBase>> entry : entrySet) { 
      String assembledClassName = entry.getKey();      
      Set<RAEntryBase> raEntrySet = entry.getValue();
      for (RAEntryBase raEntry : raEntrySet) {
        if (raEntry instanceof FUAEntry) {
          if( ((FUAEntry)raEntry).getEntryKey() != null) {
            aWriter.write(assembledClassName);
            aWriter.write(',');
            aWriter.write( ((FUAEntry)raEntry).getEntryKey().replace(',', ';') );   
            aWriter.write(",Global\n");
          }          

          Set<String> personalKeySet = ((FUAEntry)raEntry).getPersonalKeys().keySet();
          if (personalKeySet != null && personalKeySet.size() > 0) {
            for (String pKey : personalKeySet) {              
              aWriter.write(assembledClassName);
              aWriter.write(',');       
              aWriter.write(pKey.replace(',', ';'));
              aWriter.write(",Personal\n");
            }
          }
        } else if (raEntry instanceof AppCentricEntry ) {
          if( ((AppCentricEntry)raEntry).getEntryKey() != null) {
            aWriter.write(assembledClassName);
            aWriter.write(',');
            aWriter.write( ((AppCentricEntry)raEntry).getEntryKey().replace(',', ';') );
            String entryType = ((AppCentricEntry)raEntry).getEntryType();
            Boolean isPersonal = ((AppCentricEntry)raEntry).getEntryKey().indexOf("!Pers!") > 0;
            if ( (entryType != null) && 
                  (entryType.compareToIgnoreCase(AppCentricEntry.EntryType.SHARE.toString()) == 0)) {
              aWriter.write(",Shared\n");
            } else {
              if (isPersonal) {
                aWriter.write(",Personal\n");
              } else {
                aWriter.write(",Global\n");
              }
            }
          }
        }
          
      } 
    } 
  }  
  /**
   * For each history entry, changed rules are paired with dependent-rule lists by position, and
   * the loop stops once the dependent lists run out; every dependent rule gives one row, missing
   * values print as "NA", and the ruleset column is "ruleset:version" when a version exists.
   */
  public void reportOnInvalidatedRulesbyCost(PRWriter aWriter) throws IOException
  {
    aWriter.write("ChangedRuleName, RuleInsKey, Ruleset, InvalidatedRuleName, InvalidatedRuleHashKey," + 
                "RulesetListHash, InvalidatedTime, InvalidationCost");
    aWriter.write('\n');

    InvalidateRuleHistoryEntry entry = null;
    MostRecentlyUsedMap invalidationHistory = getInvalidationHistory();
    MapIterator mapIter = invalidationHistory.mapIterator();

    while ( mapIter.hasNext() ) {
      String entryKey = (String)mapIter.next();

      if (entryKey != null) {
        entry = (InvalidateRuleHistoryEntry)mapIter.getValue();
      }

      if (entry != null) {
        ArrayList<InvalidatedRuleInfo> changedRulesInfo = entry.getInvalidationSource();
        ArrayList<ArrayList<InvalidatedRuleInfo>> dependentRuleList = entry.getDependentRules();
        int numOfDependentRuleSets = dependentRuleList.size();
        int index = 0;
        if ( numOfDependentRuleSets != 0) {
          for (InvalidatedRuleInfo changedRule : changedRulesInfo) {
            ArrayList<InvalidatedRuleInfo> invalidatedRuleInfoList = dependentRuleList.get(index);
            if (invalidatedRuleInfoList.size() > 0) {
              for (InvalidatedRuleInfo invRuleInfo :invalidatedRuleInfoList) {    
                aWriter.write(changedRule.getRuleName() == null?"NA":changedRule.getRuleName());              
                aWriter.write(',');
                aWriter.write(changedRule.getInskey() == null?"NA":changedRule.getInskey());
                aWriter.write(',');
                String ruleset = (changedRule.getRuleSet() == null?"NA":changedRule.getRuleSet())+
                              (changedRule.getRuleSetVersion() == null? "" :(":"+changedRule.getRuleSetVersion()));
                aWriter.write(ruleset);                                           
                aWriter.write(',');
                aWriter.write(invRuleInfo.getRuleName()==null?"NA":invRuleInfo.getRuleName());
                aWriter.write(',');
                aWriter.write(invRuleInfo.getHashKey()==null?"NA":invRuleInfo.getHashKey());
                aWriter.write(',');                
                aWriter.write(invRuleInfo.getRuleSetListHash()==null?"NA":invRuleInfo.getRuleSetListHash());
                aWriter.write(',');
                Date date=new Date(invRuleInfo.getInvalidatedTime());
                aWriter.write(date.toString()==null?"NA":date.toString());
                aWriter.write(',');                
                aWriter.write(String.valueOf(invRuleInfo.getInvalidationCost()));
                aWriter.write('\n');
              }              
            }
            index++;
            if ( index == numOfDependentRuleSets ) {
              break;
            }
          }
        }
      }
    }    
  }
  
  /**
   * Writes one row per history key: the key, the number of invalidation sources, and a per-source
   * count. Sources named A, B and A give "A(2):B(1)", though the pair order follows the hash map
   * and is not fixed; a source without a name is counted under an empty name.
   */
  public void reportOnInvalidatedRulesbyReason(PRWriter aWriter) throws IOException
  {    
    aWriter.write("Rule Class:Name, Invalidations count, Reason for Invalidation \n");
    String currentRuleKey;
    ArrayList invalidationSourceList;           
    InvalidateRuleHistoryEntry entryRef = null;
    MostRecentlyUsedMap invalidationHistory = getInvalidationHistory();
    MapIterator mapIter = invalidationHistory.mapIterator();
    
    while ( mapIter.hasNext() ) {
      currentRuleKey = (String)mapIter.next();
      
      if (currentRuleKey != null) {
        entryRef = (InvalidateRuleHistoryEntry)mapIter.getValue();
      }
      
      if ( entryRef == null ) {
        continue;
      }
      
      invalidationSourceList = entryRef.getInvalidationSource();          
      aWriter.write(currentRuleKey);
      aWriter.write(',');
      aWriter.write(String.valueOf(invalidationSourceList.size()));      
      aWriter.write(',');      
      Map<String, Integer> invalidSourceRuleAndCount = new HashMap<String, Integer>();
      Integer initialInvalidCount = 1;
      Iterator iteratorForReason = invalidationSourceList.iterator();
      
      while(iteratorForReason.hasNext()){
        Integer invalidCountForThisRule;
        InvalidatedRuleInfo invRule = (InvalidatedRuleInfo)iteratorForReason.next();
        String ruleName =  (invRule.getRuleName()==null?"":invRule.getRuleName());
                      
        if(invalidSourceRuleAndCount.containsKey(ruleName)){
          invalidCountForThisRule = invalidSourceRuleAndCount.get(ruleName);
          invalidSourceRuleAndCount.put(ruleName,++invalidCountForThisRule);
        } else{
          invalidSourceRuleAndCount.put(ruleName,initialInvalidCount);
        }
      }
                
      Set<Map.Entry<String,Integer>> invalidRuleDetails = invalidSourceRuleAndCount.entrySet();                          
      Map.Entry<String,Integer> ruleNameInvalidCountPair;
      Iterator<Map.Entry<String,Integer>> invalidRulesIter = invalidRuleDetails.iterator();
                          
      if(invalidRulesIter.hasNext()){                    
        ruleNameInvalidCountPair = invalidRulesIter.next();
        aWriter.write(ruleNameInvalidCountPair.getKey()+"("+ruleNameInvalidCountPair.getValue()+")");
      }

      while(invalidRulesIter.hasNext()){                    
        aWriter.write(":");
        ruleNameInvalidCountPair = invalidRulesIter.next();
        aWriter.write(ruleNameInvalidCountPair.getKey()+"("+ruleNameInvalidCountPair.getValue()+")");
      }                  
      aWriter.write('\n');
    }
  }
  
  /**
   * One row per cached class; the rules used are printed as a bracketed list with commas replaced
   * by semicolons, and last use as a short date with a long time.
   */
  public void reportOnAssembledClassEntries(PRWriter aWriter) throws IOException
  {
    aWriter.write( "Assembled Class Name,Actual Applies-To Class,Class Size,Rules Used,Rule Count,Last Use,Hits\n" );
    
    for ( AssembledClassEntry ace : mAssembledClassCache.values() ) {
      aWriter.write(ace.getAssembledClassName());
      aWriter.write(',');
      aWriter.write(ace.getActualAppliesToClassName());
      aWriter.write(',');
      aWriter.write(Long.toString(ace.getClassSize()));
      aWriter.write(',');
      aWriter.write( Arrays.toString(ace.getRulesUsed()).replace(',', ';') );
      aWriter.write(',');
      aWriter.write(Integer.toString(ace.getRuleCount()));
      aWriter.write(',');
      aWriter.write(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(new Date(ace.getLastUse())));
      aWriter.write(',');
      aWriter.write(Integer.toString(ace.getUseCount()));
      aWriter.write('\n');
    
    } 

    
  }

  /**
   * Drains all assembled classes from the cache
   */
  @Override
  public void drainAll()
  {
    if ( gEnableDrainClasses ) {
      mAssembledClassCache.drain();
    }
  }

  /**
   * Drops the entry returned by getFirst and counts it as pruned by draining; any exception is
   * logged and swallowed, so a failed drain leaves the cache as it was.
   */
  public void drainMostRecentAssembledClassEntry()
  {
    try {
      AssembledClassEntry ace = null;
            
      ace = (AssembledClassEntry) mAssembledClassCache.getFirst();

      if (ace != null)
      {
        dropAssembledClassFromCache(ace, false);
        assemblyStats.mNumAssembledClassesPrunedByDraining.getAndIncrement();
      }      
    } 
    catch (Exception ex)
    {
      parentLogHelper.error("Caught exception during assembled class drain: ", ex);
    }
  }
  
  @Override
  public boolean isInlineExtensionRulesDisabled()
  {
    return gInlineExtensionRulesDisabled;
  }
  
  /**
   * The rule definition's ruleset is compared, exactly and case-sensitively, to the text of each
   * ruleset in the list of the first ancestor application; a null list gives false.
   */
  protected boolean isRuleInBelvaRexApplicationRuleSet(Assembler aFUA, PRThread aThread)
  {
    boolean inPegaRuleSet = false;
    String ruleSet = aFUA.getDefinition().getString(".pyRuleSet");
    List ruleSetList = ((IAuthorization) aThread.getAuthorization()).getRuleSetListForFirstAncestorApplication();
    if(ruleSetList != null) {
      Iterator iterator = ruleSetList.iterator();
      for ( ; iterator.hasNext(); ) {
        if(iterator.next().toString().equals(ruleSet)){
          inPegaRuleSet = true;
          break;
        }
      }
    }

    return inPegaRuleSet;
  }
  public long getLastPulseTime()
  {
    return mLastPulseTime.get();
  }
  
  public long getPulseIntervalMillis()
  {
    return mPulseIntervalMillis.get();
  }

  public boolean isCacheJavaInDatabaseEnabled()
  {
    return gCacheJavaInDatabase;
  }
  
  /**
   * Returns the previous value so callers can restore it later.
   */
  @Override
  public synchronized boolean setCacheSerializationToDatabaseEnabled(boolean aNewValue)
  {
    boolean oldValue = mCacheSerializationToDatabaseEnabled;
    parentLogHelper.infoForced("Cache Serialization to database " + (aNewValue ? "enabled" : "disabled"));
    mCacheSerializationToDatabaseEnabled = aNewValue;
    return oldValue;
  }

  @Override
  public boolean isCacheSerializationToDatabaseEnabled()
  {
    return mCacheSerializationToDatabaseEnabled;
  }

  public MostRecentlyUsedMap getInvalidationHistory()
  {
    return mInvalidationHistory;
  }

  /**
   * Logs an error and returns null when no requestor thread is active; callers must handle null.
   */
  protected Database getDatabase()
  {
    PRThread thread = ThreadContainer.get();

    if (thread == null) {
      parentLogHelper.error("Method MUST be called from within an active requestor");
    }

    return thread != null ? thread.getDatabase() : null;
  }

  public boolean isEnablePulseFeatures()
  {
    return mEnablePulseFeatures;
  }

  public boolean isCachingAssemblyToDatabase()
  {
    return mCacheAssemblyInDatabase.get();
  }
   
  public final JUnitInterface getJUnitInstance()
  {
    return JUnitInterfaceHolder.oJUnitInstance;
  }
    
  /**
   * Replaces both values without the constructor's 10000 minimum.
   */
  public void resetBackgroundWritesCacheSizes(int aPruneThreshold, double aPruningMultiplier)
  {
    mPruneThreshold = aPruneThreshold;
    mPruningMultiplier = aPruningMultiplier;
  }

  /**
   * Returns the new value, unlike setCacheJavaInDatabaseEnabled, which returns the previous one;
   * the change is static and applies to every instance.
   */
  public boolean setInlineExtensionRulesDisabled(boolean aValue)
  {
    gInlineExtensionRulesDisabled = aValue;
    return aValue;
  }

  public final Set getAssembledClassEntryList()
  {
    return mAssembledClassCache.entrySet();
  }

  public int getAssembledClassEntryCount()
  {
    return mAssembledClassCache.size();
  }
  
  public int getAssembledClassesDrainingTargetSize()
  {
    return mAssembledClassesDrainingTargetSize.get();
  }
  
  public int getAssembledClassMRUCount()
  {
    int size = 0;
    size = mAssembledClassCache.size();
    return size;
  }
  
  /**
   * Returns the previous value; the change is static and applies to every instance.
   */
  public boolean setCacheJavaInDatabaseEnabled(boolean aValue) 
  {
    boolean oldValue = gCacheJavaInDatabase;
    gCacheJavaInDatabase = aValue;

    return oldValue;
  }
  
  /**
   * Synchronizing on the entry keeps two deletions of the same class's files from overlapping; the
   * hackable flag is passed negated to the delete.
   */
  public void removeFromDisk( AssembledClassEntry assembledClassEntry )
  {
    synchronized( assembledClassEntry )
    {
      PRCompilerUtil.deleteClassArtifacts(assembledClassEntry.getAssembledClassName(), !isHackable());
    }
  }
  
  public boolean isSuspendBackgroundSavesByRequestors()
  {
    return mSuspendBackgroundSavesByRequestors.get();
  }
  
  public void setSuspendBackgroundSavesByRequestors(boolean aSuspendBackgroundSavesByRequestors)
  {
    mSuspendBackgroundSavesByRequestors.set(aSuspendBackgroundSavesByRequestors);
  }

  /**
   * Returns null when there is no step page and "" when the page has no class name. For a defining
   * class that uses inheritance, getClassName is called with that value and its result is not
   * used, but any FirstUseAssemblerException it throws reaches the caller.
   */
  protected String validateAndGetStepClass(Assembler aFUA, ClipboardPage stepPage)
    throws FirstUseAssemblerException
  {
    String stepClass = null;

    if (stepPage != null) {
      stepClass = stepPage.getClassName();

      if (stepClass == null) {
        stepClass = "";
      }
    }

    if (aFUA.getDefiningClass().usesInheritance()) {
      aFUA.getClassName(stepClass);
    }

    return stepClass;
  }

  /**
   * The class for assembly is the step page's class when a step page exists, else a non-empty
   * pyClassName, else null; finishCtor always runs, the assembly page is pushed only when a class
   * was found, and the manager is marked runtime before building or loading the class.
   */
  protected Map getGeneratedJava(Object[] ctorArgs, IExecutable aCaller, Assembler aFUA, String personalRSName,
                                 String fuaKeys, String reusableKey) throws FirstUseAssemblerException
  {
    StringMap keyMap = aFUA.getKeys();
    ClipboardPage stepPage = aCaller.getStepPage();
    String stepClass = validateAndGetStepClass(aFUA, stepPage);

    String primaryForAsm = null;

    if (stepPage != null) {
      primaryForAsm = stepClass;
    } else if ((keyMap.getString("pyClassName") != null) &&
               (keyMap.getString("pyClassName").length() > 0)) {
      if (parentLogHelper.isInfoEnabled()) {
        parentLogHelper.info("No step page found, assuming step page of class " +
                     keyMap.getString("pyClassName") + " for entire assemlby");
      }

      primaryForAsm = keyMap.getString("pyClassName");
    }

    aFUA.finishCtor(aCaller, primaryForAsm);
    if (primaryForAsm != null) {
      aFUA.pushStepPage(aFUA.getPageForAssembly(), false);
    }

    ((FUAManagerImpl) aFUA.getManager()).mRuntime = true;
    if (parentLogHelper.isInfoEnabled()) {
      parentLogHelper.info("An attempt was made to assemble at: " + System.currentTimeMillis());
    }
    return buildAndOrLoadJavaClass(aCaller, aFUA, ctorArgs, fuaKeys, personalRSName, reusableKey);
  }

  public void setDisableAllCaches(boolean aValue)
  {
    mDisableAllCaches.set(aValue);
  }
  
  public AtomicBoolean getHasPurgeHappenedSinceStartup()
  {
    return mPurgeSeenFirstExecution;
  }

  protected boolean isRulesetIndexAndClassAncestorDataValid()
  {
    return PREngineProvider.getData().getClassMap().isClassMapInDatabaseActive() && 
            PREngineProvider.getSession().isRuleSetIndexActive();
  }
  
  public boolean isPreloadEnabled()
  {
    return oReloadEnabled;
  }
  
  public void setDisablePersonalCache(boolean aValue)
  {
    mDisablePersonalCache.set(aValue);
  }
  
  public boolean isUsePropertyInvalidationFilterEnabled()
  {
    return gUsePropertyInvalidationFilter;
  }
  
  /**
   * Pulse features are turned off, the global instance cache on and immediate saves on while the
   * queue is consumed, and all three are restored in finally. take blocks until data arrives; an
   * end-of-data item writes the summary and returns. Any exception, including an interrupt during
   * take, is logged and ends priming.
   */
  public void primeRACache(PRThread aThread, Set<String> accessGrp , BlockingQueue<AssemblyData> queue, String aJvmName,int total,String aApplicationName,String aApplicationVersion) {
    
    boolean currentEnablePulseFeatures = mEnablePulseFeatures;
    boolean currentEnableInstanceCacheFeatures = mEnableGlobalInstanceCacheDuringAssembly.get();
    LogHelper primLog = new LogHelper("primingLogger");
    
    PrimerStatCollector psc = new PrimerStatCollector();
    boolean enableImmediateCacheSaves = false;
    try {
      mEnablePulseFeatures =  false;
      mEnableGlobalInstanceCacheDuringAssembly.set(true);
      enableImmediateCacheSaves = isEnableImmediateCacheSaves();
      setEnableImmediateCacheSaves(true);
      
      primLog.debug("Starting Static Asssembly ....");
      String dbName = PREngineProvider.getData().getConnectionManager(false , true, aThread).getBaseDBName();
      DatabaseConfiguration dbConfig = PREngineProvider.getData().getConnectionManager(false, true, aThread).getDBConfig(dbName);
      DatabaseInformation dbMetaInfo = PREngineProvider.getData().getConnectionManager(false, true, aThread).getDBMetaInfo(dbName);
      psc.getConfigDetails().setDBUrl(dbConfig.getURL());
      psc.getConfigDetails().setUserName(dbConfig.getUserName());
      psc.getConfigDetails().setProductName(dbMetaInfo.getProductName());
      psc.getConfigDetails().setProductVersion(dbMetaInfo.getProductVersion());
      psc.getConfigDetails().setDriverName(dbMetaInfo.getDriverName());
      psc.getConfigDetails().setDriverVersion(dbMetaInfo.getDriverVersion());
      
      psc.getSummary().setStartTime(System.currentTimeMillis());
      psc.getSummary().setAccessGrps(accessGrp);
      while (true) {
        AssemblyData aData = queue.take();
        if (aData.isEndOfData()) {
          psc.getSummary().setEndTime(System.currentTimeMillis());
          psc.logAssemblyInfo(primLog, aJvmName);
          psc.generateReports(primLog);
          return;
        }
        else {
          FUAHelperImpl.getInstance().primeAssemblyCache(aThread, psc, accessGrp, aData, aJvmName, total, aApplicationName, aApplicationVersion );
        }
      }
      
    } catch (Exception ex) {
      SAHelper.logMessage(parentLogHelper, primLog, true, "Caught exception during assembling of Rule Asssembly Cache. Please refer Static Assembly logs for details.", ex);
    } finally {   
      mEnablePulseFeatures =  currentEnablePulseFeatures;
      mEnableGlobalInstanceCacheDuringAssembly.set(currentEnableInstanceCacheFeatures);
      setEnableImmediateCacheSaves(enableImmediateCacheSaves);
    }
  }
  
  
  /**
   * Returns a list of keys, in the order that matches the assembly process used in the assembler methods.
   * @param aFUA
   * @return
   */
  protected List<String> getKeys(Assembler aFUA)
  {
    StringMap keyMap = aFUA.getKeys();
    EngineClassDefinition.I definingClass = aFUA.getDefiningClass();
    String upperCaseDefiningClassName = definingClass.getUCName();

    return FUAUtil.getKeyStringsForRuleAssembly(definingClass,
      upperCaseDefiningClassName, keyMap, aFUA.getAspect(),
      true);

    
  }
  
 /**
  * Called by addObjectToRuleIndex when its flag is true, and again by getAssembledClassInstance
  * for fresh non-transient classes.
  */
 abstract protected void addRulesetInfoToEntry(Object aEntryOrClassEntry);
  
  /**
   * The prune time is stamped with the current clock; useCount and lastUse are copied as given,
   * and the pruned-entry statistic is incremented for each call.
   */
  public void createHistoricalEntry(String identifier, Set< String > personalKeys, 
                                    String globalKey, String sharedKey, int useCount, 
                                    long lastUse, long pruneTime)
  {
    HistoricalEntry histEntry = new HistoricalEntryImpl();
    
    histEntry.setIdentifier(identifier);
    histEntry.setGlobalKey(globalKey);
    histEntry.setPersonalKey(personalKeys);
    histEntry.setSharedKey(sharedKey);
    
    histEntry.setUseCount(useCount);
    histEntry.setLastUse(lastUse);
    histEntry.setPruneTime(System.currentTimeMillis());

    assemblyStats.mNumPrunedEntries.getAndIncrement();
    
    // The counter value 250 lands in slot 50. Once the counter wraps, Integer.MIN_VALUE % 100 is
    // -48, so the slot becomes 48 after the sign is flipped, keeping every slot within 0 to 99.
    int index = mLastPrunedEntryIndex.getAndIncrement() % MAX_PRUNED_ENTRIES_RECORDED; // negative once the counter overflows
    if(index < 0) {
      index = -index;
    }
    mPrunedEntryList.put(index, histEntry);
  }
  
  
  /**
   * One array per assembled class, keyed by the class name of the array's first entry; a set that
   * is empty at the time gets the key "", so several empty sets overwrite each other under that
   * key.
   */
  @Override
  public final Map<String, RAEntryBase[]> getEntryListSnapshot()
  {
    Set<Map.Entry<String, Set<RAEntryBase>>> fuaEntries = mNameIndex.entrySet();
    Map<String, RAEntryBase[]> ruleAssemblyMap = new HashMap<String, RAEntryBase[]>(fuaEntries.size());
    Set<RAEntryBase> entrySet;
    for (Map.Entry<String, Set<RAEntryBase>> mapEntry : fuaEntries)
    {
      entrySet = mapEntry.getValue();
      if (entrySet != null)
      {
        String assembledClassName = "";
        RAEntryBase[] entryArray = new RAEntrySnapshot[entrySet.size()];
        int iii = 0;

        for (RAEntryBase fuaEntry : entrySet)
        {
          if (fuaEntry != null)
          {
            entryArray[iii] = new RAEntrySnapshot(fuaEntry);

            if (iii == 0) {
              assembledClassName = fuaEntry.getAssembledClassName();
            }
          }
          iii++;
        }
        ruleAssemblyMap.put(assembledClassName, entryArray);
      }
    }
    return  ruleAssemblyMap;
  }
  
  /**
   * Ten years of 3650 days from now, recomputed on every call.
   */
  public static Date getInfiniteTime() {return new Date(System.currentTimeMillis()+EFFECTIVE_INFINITY_MILLIS);}

  /**
   * With the default 120000 ms interval, the expiry is 180000 ms ahead when immediate saves are on
   * and 300000 ms ahead otherwise; an interval of 10000 ms is first raised to 30000, giving 45000
   * or 75000.
   */
  public static Date getTentativeTime()
  {
    AssemblyCacheInternal assemblyCacheInternal = (AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
    long pulseInterval=assemblyCacheInternal.getPulseIntervalMillis();
    if (pulseInterval<MINIMUM_PULSE_INTERVAL_MILLIS) {
      pulseInterval = MINIMUM_PULSE_INTERVAL_MILLIS;
    }
    long lengthOfExpirationTime=pulseInterval*3/2;
    if(!assemblyCacheInternal.isEnableImmediateCacheSaves()) {
      lengthOfExpirationTime = pulseInterval * 5 / 2L;
    }
    Date result=new Date(System.currentTimeMillis()+lengthOfExpirationTime);
    return result;
  }

  /**
   * No floor is applied here; getTentativeTime raises small values when it uses them.
   */
  public void setPulseInterval(long newInterval)
  {
    mPulseIntervalMillis.set(newInterval);
  }


  
  /**
   * Returns {noOverrides, isUnique}. If the assembled rule itself is overridden, its dependencies
   * are not checked. Otherwise each inlined dependency is looked up, where an override clears
   * noOverrides and a non-unique result clears isUnique; a non-inlined dependency other than the
   * top rule and two named exemptions clears noOverrides and stops the loop. The lists are filled
   * only when bLogEnabled is true.
   */
  protected boolean[] getOverridesOnBelvaRex(FUASupport genJavaInstanceAsFUASupport, PRThread thread, Assembler aFUA, String firstAncestorApplicationVersion, ArrayList<String> listOverrides, ArrayList<String> listSharedNotUnique, boolean bLogEnabled) throws FirstUseAssemblerException
  {
    boolean noOverrides = true;
    boolean isUnique = true;
    
    DependentRuleInfo[] depInfos = genJavaInstanceAsFUASupport.getDependentRuleInfos();
    String sTopLevelRuleType = aFUA.getDefiningClass().getName();
    String sTopLevelFamilyName = getFamilyName(aFUA.getKeys());
    String sTopLevelNameAsInRulesUsed = StringUtils.concat(1, sTopLevelRuleType, ":", sTopLevelFamilyName);
    boolean[] bOverrideUniqueInfo;
    
    // Always check the top level rule to see if its parent is overridden.
    try
    {
    // On the first encounter with a new assembled rule type, the OverriddenBelvaRex conclusions
    // are cleared, the type list is reset and the lookup is retried once. The retry is not
    // guarded.
    bOverrideUniqueInfo = DictionaryCache.getPegaRuleOverriddenUniqueInfo(sTopLevelFamilyName, firstAncestorApplicationVersion, sTopLevelRuleType, null);

    noOverrides = !bOverrideUniqueInfo[0];
    isUnique = bOverrideUniqueInfo[1];
    }
    catch(FirstUseAssemblerException fuae)
    {
      // a new assembled rule type was found; reset and recalculate
      ProcessingStatus stepStatus = thread.getStepStatus();
      if ( stepStatus != null ) {
        stepStatus.backoutWorst();
      }
      PREngineProvider.getExec().getConclusionCache().clear("OverriddenBelvaRex");
      PREngineProvider.getGen().getFUAHelper().resetAssembledRuleTypes();
      parentLogHelper.warnForced("Found a new assembled rule type \"" + sTopLevelRuleType + "\", which resulted in clearing all OverriddenBelvaRexConclusion conclusions.");
      bOverrideUniqueInfo = DictionaryCache.getPegaRuleOverriddenUniqueInfo(sTopLevelFamilyName, firstAncestorApplicationVersion, sTopLevelRuleType, null);
      noOverrides = !bOverrideUniqueInfo[0];
      isUnique = bOverrideUniqueInfo[1];

    }
    if ( noOverrides ) {
      if ( !isUnique && bLogEnabled ) {                
        listSharedNotUnique.add( sTopLevelNameAsInRulesUsed.toUpperCase() );
      }
      // Check all rule uses to see if any of their ancestors are overridden.
      for ( DependentRuleInfo oneDep : depInfos )
      {
        String ruleType = oneDep.getRuleType();
        String familyName = oneDep.getRuleName();
        if ( FUAHelperImpl.getInstance().isInlinedRuleType(ruleType) )
        {
          // A field-value rule in the ruleset and version named in this condition is treated as
          // overridden without a lookup.
          if (oneDep.getRuleType().equals("Rule-Obj-FieldValue") && oneDep.getRulesetName().equalsIgnoreCase("Pega-RULES") && oneDep.getRulesetVersion().equals("01-01-01")){
              bOverrideUniqueInfo = new boolean[] { true, false };
          } else {
              bOverrideUniqueInfo = DictionaryCache.getPegaRuleOverriddenUniqueInfo(familyName, firstAncestorApplicationVersion, ruleType, sTopLevelRuleType);
          }
          
          // we have inlined the rule, so check all of its parents...
          boolean isRuleOverridden = bOverrideUniqueInfo[0];

          if (isRuleOverridden)
          {
            noOverrides = false;
            if (bLogEnabled)
            {                       
              listOverrides.add(ruleType + ":" + familyName); 
            }
          }
          else {
            boolean isThisDependantRuleUnique = bOverrideUniqueInfo[1];
            isUnique &= isThisDependantRuleUnique;
            if ( !isThisDependantRuleUnique && bLogEnabled ) {                
              listSharedNotUnique.add( ruleType.toUpperCase() + ":" + familyName);              
            }
          }
        } else {
          // a rule of a non-inlined type other than the top level rule marks the entry as overridden
          String sRuleUsedUC = ruleType.toUpperCase() + ":" + familyName;
          if ( !sTopLevelNameAsInRulesUsed.equals(sRuleUsedUC) &&
               !sRuleUsedUC.equals("RULE-OBJ-ACTIVITY:PZASSEMBLEPREPROCESS") &&
               !sRuleUsedUC.startsWith("SYSTEM-DECLARE-CHANGES:")) {
            
            if (parentLogHelper.isWarnEnabled())
            {
              parentLogHelper.info("System asserted that rule type \"" + ruleType + "\" was inlined, but this type was not expected to be inlined." + sRuleUsedUC);
            }
            noOverrides = false;
            break; 
          }
        }
      }
    }
    else {            
      if ( bLogEnabled ) {
        listOverrides.add(sTopLevelNameAsInRulesUsed);
      }
    }        
    return new boolean [] {noOverrides, isUnique};
  }

  /**
   * primeRACache sets immediate saves on temporarily and restores the previous value, and
   * getTentativeTime reads it to pick the shorter expiry.
   */
  public abstract boolean setEnableImmediateCacheSaves(boolean aValue);
  public abstract boolean isEnableImmediateCacheSaves();

  /**
   * Tells whether a change to an inlined rule of this type on a new class requires invalidation:
   * Rule-Obj-When and the descendants of Rule-Stream.
   * @param ruleType
   * @return true if invalidation is required, else false
   */
  public static boolean isInlinedTypeWhichRequiresInvalidatingWhenAddingOnANewClass(String ruleType)
  {
    boolean inlinedTypeWhichRequiresInvalidatingWhenAddingOnANewClass = false;
    inlinedTypeWhichRequiresInvalidatingWhenAddingOnANewClass = ("Rule-Obj-When".equalsIgnoreCase(ruleType));
    if ( !inlinedTypeWhichRequiresInvalidatingWhenAddingOnANewClass ) {
      ClassDefinition cd = PREngineProvider.getData().getClassMap().getDefOrNull("Rule-Stream");
      if (cd != null) {
        inlinedTypeWhichRequiresInvalidatingWhenAddingOnANewClass = cd.isAncestorOf(ruleType);
      }
    }
    return inlinedTypeWhichRequiresInvalidatingWhenAddingOnANewClass;
  }
  
  /**
   * Clears the in-use mark that getAssembledClassInstance set under the same hashCode, so the
   * thread may hand the instance out again.
   */
  public void resetFUAReusableInUse(IPRThread aThread, GeneratedJava genCode)
  {
    if (mFUAReusableEnabled && genCode instanceof FUAReusable){
      aThread.saveRuleImplInUseState(genCode.hashCode(), Boolean.FALSE);
    }
  }
  
  /**
   * A null type returns the second-pulse setting as is. Non-inline types never echo. Otherwise
   * echoing needs the setting on and a type that is neither the class rule, nor one starting with
   * "Rule-File-", nor served by the VTable; the pooled key map is released in finally.
   */
  public boolean isEchoingPulseMessages(String ruleType)
  { 
    if (ruleType == null  ) {  
      return gWriteSecondPulse;
    } 
    
    if (gRuleTypesThatCannotBeInlinedFilter && gRuleTypesThatCannotBeInlined.contains(ruleType)){
      return false;
    }
    boolean vtableIsServingThisRuleType = false;
    StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
    StringMap aKeys = null;
    try {
      aKeys = smFactory.acquire();
      aKeys.put("pxObjClass", ruleType);
      vtableIsServingThisRuleType = PREngineProvider.getGen().isRuleProcessedByVTable(aKeys, false);
    }
    finally {
      smFactory.release(aKeys);
    }
    return gWriteSecondPulse && !"Rule-Obj-Class".equals(ruleType) && !ruleType.startsWith("Rule-File-") && !vtableIsServingThisRuleType;      
  }
    
  /**
   * Raises a prune threshold below 10000 to 10000, the same minimum the public constructor
   * applies.
   */
  private AssemblyCacheBase()
  {
    super(null);
    if  ( mPruneThreshold < 10000 ) {
      mPruneThreshold = 10000;
    }            
  }

  /**
   * Constructor.
   * @param parentLoghelper
   * @param assemblyStats
   */
  public AssemblyCacheBase(LogHelper parentLoghelper, AssemblyCacheStats assemblyStats)
  {
   super(parentLoghelper,assemblyStats);
    
    mAssembledClassCache = new ConcurrentMostRecentlyUsedMap("fua/class", new LogHelper(AppCentricEntry.class));
    mCheckedOutRulesCache = new ConcurrentHashMap(); 
    mTransientRuleImpls = new ConcurrentHashMap();
  
    mInvalidationAlertThreshold = PREngineProvider.getExec().getSettings().getAsInt("alerts/fua/invalidation/threshold", 10);
     
    int FUAInvalidationCount = PREngineProvider.getExec().getSettings().getAsInt("FUA/ReportInvalidationCount", 50);
    // The history holds about 1.67 times the configured report count plus one, so the default 50
    // gives 83.5 + 1 = 84.5, truncated to 84.
    FUAInvalidationCount = (int)(FUAInvalidationCount * 1.67 + 1);
    mInvalidationHistory = new MostRecentlyUsedMap("RuleInvalidationStatistics",
                                      FUAInvalidationCount, -1, new LogHelper(FUAEntry.class), false);
    
    if (  mPruneThreshold < 10000 ) {
      parentLogHelper.infoForced("Configured prune threshold (fua/saveQueuePruneThreshold) is less than the min, " + mPruneThreshold + ". Resetting Prune threshold to the min.");
      mPruneThreshold = 10000;
    }
    parentLogHelper.infoForced("Prune threshold is " + mPruneThreshold);

    mFUAReusableEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enableFUAReusable", true);
    mFUAReusableEnabledStream = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enableFUAReusableStream", true);
    mConstructorReuseEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enableConstructorReuse", false);
    if ( !mFUAReusableEnabled || mConstructorReuseEnabled ) {
      parentLogHelper.infoForced("mFUAReusableEnabled = " + mFUAReusableEnabled + ", mConstructorReuseEnabled = " + mConstructorReuseEnabled + ", mFUAReusableEnabledStream = " + mFUAReusableEnabledStream);              
    }         
  }
  
  /**
   * Wraps the objects and cache type in a new page and queues the pzPersistCacheObjects batch
   * activity on the thread's requestor; the returned object is whatever that queueing call
   * returns.
   */
  @Override
  public Object spawnChildRequestorForDBSaves(Set<Object> aObjectsToSave, String aCacheType, PRThread aThread)
  {
    ClipboardPage cpPrimary = aThread.createPage("Code-Pega-Child","");
    cpPrimary.putString("pzCacheType", aCacheType);
    cpPrimary.putObject("pzObjectsToSave", aObjectsToSave);
    
    Object oChild = ((IPRRequestor)aThread.getRequestor()).queueBatchActivityForEngine("Code-", "pzPersistCacheObjects", null, cpPrimary);        
    return oChild;
  }
  
  /**
   * Does nothing in this class; invalidateDbAndMemoryWithLock calls it only when database
   * invalidation is on and the second-pulse setting is set.
   */
  protected void writePulseEntryAgain( StringMap aKeys, boolean isDelete ) { }
   }
