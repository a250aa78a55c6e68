/*
 * Caches generated Java for rule requests, keyed by rule name, rule type, requested class, aspect
 * and an application hash, both in memory and in the AppCentric database tables. find() tries, in
 * order, a reusable instance, a shared or personal shortcut, an in-memory or database shortcut and
 * an inferred database match, and otherwise assembles a new class through addEntryToMemoryCache.
 * noteChange and noteChangeInternal drop in-memory shortcuts and assembled classes that depend on
 * a changed rule, and deleteEntryFromDatabaseCache builds DELETE statements for the matching
 * database rows. find holds cacheReadWriteLock's read lock while invalidation holds its write
 * lock. finishInit must set mCacheAssemblyInDatabase before the database paths run, and
 * postPulseOperations flushes queued saves and settles expirations.
 */
package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.generation.external.cache.AppCentricCacheSysMgmt;
import com.lanritec.belvarex.generation.external.cache.appcentric.AppCentricEntry;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheBase;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.generation.internal.cache.AssemblyInvalidationFilterFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.session.external.engineinterface.etier.engine.InitializationParameters;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.internal.cache.RACommonLog;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.generation.internal.assembly.FUAManagerImpl;
import com.lanritec.belvarex.generation.internal.cache.AssembledClassEntry;
import com.lanritec.belvarex.internal.etier.interfaces.DatabaseBILocal;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import java.util.Set;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.generation.external.cache.AssemblyCacheStats;
import com.lanritec.belvarex.generation.internal.cache.FUAEntryBaseImpl;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import com.lanritec.belvarex.generation.internal.assembly.FUAHelperImpl;
import com.lanritec.belvarex.generation.internal.cache.AssemblyInvalidationFilter;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import java.util.HashMap;
import java.util.TreeSet;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.generation.external.cache.RAEntryBase;
import com.lanritec.belvarex.generation.internal.cache.InvalidateRuleHistoryEntry;
import com.lanritec.belvarex.generation.internal.cache.InvalidatedRuleInfo;
import com.lanritec.belvarex.pub.database.PerformanceSettings;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.internal.cache.PropertyChangeInvalidationAvoider;
import com.lanritec.belvarex.generation.internal.cache.RAPurge;
import com.lanritec.belvarex.generation.internal.cache.ReadWriteLockUpgrade;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import java.io.PrintWriter;

@SuppressWarnings({"squid:S3398","squid:S00117","squid:S1192","squid:S134","squid:S1643","squid:ClassVariableVisibilityCheck"})
public class RACacheAppCentricImpl extends AssemblyCacheBase implements AssemblyCacheInternal, AppCentricCacheSysMgmt
{

	private static final String VERSION = ModuleVersion.register("$Id: RACacheAppCentricImpl.java 191442 2016-05-06 13:18:56Z AlexMorgan $");

	protected static final LogHelper oLog = new LogHelper(RACacheAppCentricImpl.class);
	// These separately named loggers let database invalidation timing and the branch-ruleset clone
	// diagnostics be turned on without enabling this class's main debug log. Each guarded block
	// below checks its own logger.
	protected static final LogHelper oLogACDBInvalidationPerformance = new LogHelper("ACDBInvalidationPerformance");
	protected static final LogHelper oLogACBranchQueryPerformance = new LogHelper("ACBranchQueryPerformance");

	private static final int TARGET_INVALIDATED_RULE = 200;
	// Becomes true once doesAcTablesExist has resolved all six required table names. Nothing in
	// this class sets it back to false, so later calls skip the lookups entirely. A false result
	// is recomputed on every call.
	private static boolean tablesFound = false;
	// Read once when the class loads. The database dump methods use it to select pzTenantId as
	// pzSavedTenantID and to print an extra TenantID column.
	private static final boolean isMTEnvironment = PREngineProvider.getData().isMultiTenantEnvironment();
	// Holds the assembler version hash and is written by every constructor call, so the most
	// recently built instance decides its value. It is bound as cacheConfigId in the invalidation
	// DELETE statements and as pzCacheConfigID in the listing queries, which limits both to rows
	// of the current assembler configuration.
	private static String oAsmIDValue;
	// Used as a concurrent set: each key maps to itself. addShortcutToMemoryCache adds shortcuts
	// when pulse features are on. updateExpirations removes them once their database expiration is
	// settled, and resetCacheSizes clears the whole set.
	protected Map<AppShortcutImpl, AppShortcutImpl> mExpirationCheckList = new ConcurrentHashMap<>();

	// skip the database load when the rule is already invalidated
	protected static boolean enableSkipDBLoadIfRuleInvalidated = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enableSkipDBLoadIfRuleInvalidated", false);
	// Maps a shortcut key to the System.currentTimeMillis() time at which a non-pulse change
	// invalidated it on this node. find consumes at most one record per lookup.
	// cleanUpInvalidatedRuleThisNode trims the map after each pulse, and noteChangeInternal also
	// trims it whenever it holds more than 200 records.
	protected ConcurrentMap<AppCentricEntry.Key, Long> mInvalidatedRuleThisNode;
	// One stats object is shared by every AppCentric cache instance. The constructor hands it to
	// the base class, every counter incremented in this class lands in it, and getStats and
	// getCacheSummary report from it.
	private static final AppCentricCacheAssemblyStats mRuleAssemblyStats = AppCentricCacheAssemblyStats.getInstance();
	
	// enables lookups of shared entries
	private static boolean gSharedMapLookupEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enableappcentricsharedentrieslookup", true);
	// Optimization Hints to the Postgres DB for appcentric invalidation
	private static boolean gEnablePostgresPerformanceOpt = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enablepostgresperformanceopt", true);
	// When true, addShortcutToDatabase queues shortcuts on mShortcutQueue and
	// saveDatabaseCandidates writes them after a pulse. When false, shortcuts are saved on the
	// calling thread at once. setEnableImmediateCacheSaves can flip this flag at run time.
	protected boolean mEnableBackgroudShortcutSaves = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enablebackgroundshortcutsaves", true);
	// When true, addEntryToMemoryCache may also save a clone of a new entry under the
	// application's pure hash. The flag is also passed through to the inferred-shortcut query.
	protected boolean mEnableDistributedAA4Branch = PREngineProvider.getExec().enableDistributedAA4Branch();
	// Chooses between the read lock and the write lock of cacheReadWriteLock for the post-pulse
	// writes in saveDatabaseCandidates and updateExpirations. With the read lock, those writes can
	// overlap running find calls but still wait for noteChangeInternal, which takes the write
	// lock.
	protected boolean gUseReadLockForPostPulseWrites = PREngineProvider.getExec().getSettings().getAsBoolean("fua/useReadLockForPostPulseWrites", true);

	// Holds the in-memory shortcut maps and the shortcut MRU. It is built in the constructor with
	// a back reference to this object, and every shortcut add, lookup and drop in this class goes
	// through it.
	private final AppCentricAssemblyCacheImpl mAppCentricAssemblyCache;
	// Holds shortcuts waiting for a background save. pullObjectsForDBSaves offers shortcuts,
	// saveDatabaseCandidates polls until the queue is empty, and saveAllOutstandingEntries clears
	// whatever is left after its own drain.
	protected Queue<AppShortcutImpl> mShortcutQueue = new ConcurrentLinkedQueue<>();
	// When this is true and isOracleDatabase() reports Oracle, the targeted invalidation methods
	// add OPTIMIZER_FEATURES_ENABLE to the result page's performance settings.
	private static boolean overrideoracleoptimizerfeaturelevel = PREngineProvider.getExec().getSettings().getAsBoolean("fua/overrideoracleoptimizerfeaturelevel",true);

	// Resolves the cache-entry table name on first use and caches it in a static field. If the
	// class map lookup throws, the default name is stored and an error is logged. That default is
	// non-empty, so it stays cached and doesAcTablesExist counts it as found.
	public static String getsAppCachedEntry(PRThread aThread) {
		if(sAppCachedEntry == null || sAppCachedEntry.length() == 0) {
			try {
				EngineDatabase db = (EngineDatabase)aThread.getDatabase();
				sAppCachedEntry = PREngineProvider.getData().getClassMap().getTableName("System-AppCentric-Cache-Entry", db).getFullyQualifiedTableName();
			} catch (Exception Ex) {
				sAppCachedEntry = "pr_sys_appcache_entry";
				oLog.error("Failed to get fully qualified table name for System-AppCentric-Cache-Entry taking default value = " + sAppCachedEntry);
			}
		}
			return sAppCachedEntry;
	}

	// Same lazy pattern for the dependency table. The first call resolves the name through the
	// thread's database, later calls return the cached name, and a failed lookup falls back to the
	// default.
	public static String getsAppCachedDependency(PRThread aThread) {
		if(sAppCachedDependency == null || sAppCachedDependency.length() == 0) {
			try {
				EngineDatabase db = (EngineDatabase)aThread.getDatabase();
				sAppCachedDependency = PREngineProvider.getData().getClassMap().getTableName("System-AppCentric-Cache-Dependency", db).getFullyQualifiedTableName();
			} catch (Exception Ex) {
				sAppCachedDependency = "pr_sys_appcache_dep";
				oLog.error("Failed to get fully qualified table name for System-AppCentric-Cache-Dependency taking default value = " + sAppCachedDependency);
			}
		}
			return sAppCachedDependency;
	}

	// Resolves the shortcut table name. reloadCache builds its usage query with this name, so a
	// failed lookup leaves that query using the default table name.
	public static String getsAppCachedShortcut(PRThread aThread) {
		if(sAppCachedShortcut == null || sAppCachedShortcut.length() == 0) {
			try {
				EngineDatabase db = (EngineDatabase)aThread.getDatabase();
				sAppCachedShortcut = PREngineProvider.getData().getClassMap().getTableName("System-AppCentric-Cache-Shortcut", db).getFullyQualifiedTableName();
			} catch (Exception Ex) {
				sAppCachedShortcut = "pr_sys_appcache_shortcut";
				oLog.error("Failed to get fully qualified table name for System-AppCentric-Cache-Shortcut taking default value = " + sAppCachedShortcut);
			}
		}
			return sAppCachedShortcut;
	}

	// Lazily resolves the flattened application hierarchy table, with the same fallback-and-cache
	// behaviour as the getters above.
	public static String getsAppHierarchyFlat(PRThread aThread) {
			if(sAppHierarchyFlat == null || sAppHierarchyFlat.length() == 0) {
				try {
					EngineDatabase db = (EngineDatabase)aThread.getDatabase();
					sAppHierarchyFlat = PREngineProvider.getData().getClassMap().getTableName("System-Application-Hierarchy-Flat", db).getFullyQualifiedTableName();
				} catch (Exception Ex) {
					sAppHierarchyFlat = "pr_sys_app_hierarchy_flat";
					oLog.error("Failed to get fully qualified table name for System-Application-Hierarchy-Flat taking default value = " + sAppHierarchyFlat);
				}
			}
			return sAppHierarchyFlat;
		}

	// Lazily resolves the application ruleset index table. A fallback name is cached exactly like
	// the others.
	public static String getsAppRuleSetIndex(PRThread aThread) {
		if(sAppRuleSetIndex == null || sAppRuleSetIndex.length() == 0) {
			try {
				EngineDatabase db = (EngineDatabase)aThread.getDatabase();
				sAppRuleSetIndex = PREngineProvider.getData().getClassMap().getTableName("System-Application-RuleSetIndex", db).getFullyQualifiedTableName();
			} catch (Exception Ex) {
				sAppRuleSetIndex = "pr_sys_app_ruleset_index";
				oLog.error("Failed to get fully qualified table name for System-Application-RuleSetIndex taking default value = " + sAppRuleSetIndex);
			}
		}
		return sAppRuleSetIndex;
	}

	// Lazily resolves the class ancestor table, falling back to the default name if the class map
	// lookup fails.
	public static String getsClassAncestors(PRThread aThread) {
		if(sClassAncestors == null || sClassAncestors.length() == 0) {
			try {
				EngineDatabase db = (EngineDatabase) aThread.getDatabase();
				sClassAncestors = PREngineProvider.getData().getClassMap().getTableName("Data-Rule-ClassAncestor", db).getFullyQualifiedTableName();
			} catch (Exception Ex) {
				sClassAncestors = "pr_sys_class_ancestors";
				oLog.error("Failed to get fully qualified table name for Data-Rule-ClassAncestor taking default value = " + sClassAncestors);
			}
		}
		return sClassAncestors;
	}

	// Lazily resolves the rule usage log table that reloadCache reads. A failed lookup caches the
	// default name.
	public static String getsLogRuleUsage(PRThread aThread) {
		if (sLogRuleUsage == null || sLogRuleUsage.length() == 0) {
			try {
				EngineDatabase db = (EngineDatabase) aThread.getDatabase();
				sLogRuleUsage = PREngineProvider.getData().getClassMap().getTableName("Log-RuleUsage", db).getFullyQualifiedTableName();
			} catch (Exception Ex) {
				sLogRuleUsage = "pr4_log_rule_usage";
				oLog.error("Failed to get fully qualified table name for Log-RuleUsage taking default value = " + sLogRuleUsage);
			}
		}
		return sLogRuleUsage;

	}

	// Lazily resolves the rule usage details table. reloadCache joins it between usage rows and
	// shortcut rows.
	public static String getsLogRuleUsageDetails(PRThread aThread) {
		if (sLogRuleUsageDetails == null || sLogRuleUsageDetails.length() == 0) {
			try {
				EngineDatabase db = (EngineDatabase) aThread.getDatabase();
				sLogRuleUsageDetails = PREngineProvider.getData().getClassMap().getTableName("Log-RuleUsage-Details", db).getFullyQualifiedTableName();
			} catch (Exception Ex) {
				sLogRuleUsageDetails = "pr4_log_rule_usage_details";
				oLog.error("Failed to get fully qualified table name for Log-RuleUsage-Details taking default value = " + sLogRuleUsageDetails);
			}
		}
		return sLogRuleUsageDetails;

	}

	// Static table-name cache shared by the getters above and by doesAcTablesExist. A null or
	// empty value means the name is not resolved yet. sDataRuleSummary has no getter; only
	// doesAcTablesExist fills it, and that method does not require it.
	protected static String sAppCachedEntry = null;
	protected static String sAppCachedDependency = null;
	protected static String sAppCachedShortcut = null;
	protected static String sAppHierarchyFlat = null;
	protected static String sAppRuleSetIndex = null;
	protected static String sClassAncestors = null;
	protected static String sLogRuleUsage = null;
	protected static String sLogRuleUsageDetails = null;
	protected static String sDataRuleSummary = null;

	// Reports whether the AppCentric table names can all be resolved, and caches a true answer in
	// tablesFound.
	public static boolean doesAcTablesExist() {

		if (tablesFound)
			return tablesFound;	// on future calls
		// Get the tableNames for AC tables.
		IPRThread  iObj =(IPRThread)ThreadContainer.get();

		// Every unresolved name is looked up inside this single try, so the first lookup that
		// throws leaves all remaining names unresolved for this call. The exception is only
		// debug-logged.
		try {
			EngineDatabase aThread = (EngineDatabase)iObj.getDatabase();
			if (sAppCachedEntry == null || sAppCachedEntry.length() == 0) {
				sAppCachedEntry = PREngineProvider.getData().getClassMap().getTableName("System-AppCentric-Cache-Entry", aThread).getFullyQualifiedTableName();
			}
			if (sAppCachedDependency == null || sAppCachedDependency.length() == 0) {
				sAppCachedDependency = PREngineProvider.getData().getClassMap().getTableName("System-AppCentric-Cache-Dependency", aThread).getFullyQualifiedTableName();
			}
			if (sAppCachedShortcut == null || sAppCachedShortcut.length() == 0) {
				sAppCachedShortcut = PREngineProvider.getData().getClassMap().getTableName("System-AppCentric-Cache-Shortcut", aThread).getFullyQualifiedTableName();
			}
			if (sAppHierarchyFlat == null || sAppHierarchyFlat.length() == 0) {
				sAppHierarchyFlat = PREngineProvider.getData().getClassMap().getTableName("System-Application-Hierarchy-Flat", aThread).getFullyQualifiedTableName();
			}
			if (sAppRuleSetIndex == null || sAppRuleSetIndex.length() == 0) {
				sAppRuleSetIndex = PREngineProvider.getData().getClassMap().getTableName("System-Application-RuleSetIndex", aThread).getFullyQualifiedTableName();
			}
			if (sClassAncestors == null || sClassAncestors.length() == 0) {
				sClassAncestors = PREngineProvider.getData().getClassMap().getTableName("Data-Rule-ClassAncestor", aThread).getFullyQualifiedTableName();
			}
			if (sDataRuleSummary == null || sDataRuleSummary.length() == 0) {
				sDataRuleSummary = PREngineProvider.getData().getClassMap().getTableName("Data-Rule-Summary", aThread).getFullyQualifiedTableName();
			}
		} catch (Exception ex) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Unable to get fully qualified tablename from ClassMap " + ex.getMessage());
			}
		}

		// Only these six names decide the result. Example: if the ruleset index lookup threw,
		// sAppRuleSetIndex is still null, so the check fails, tablesFound stays false and the next
		// call tries the lookups again.
		if (isNotNullOrEmpty(sAppCachedEntry, sAppCachedDependency, sAppCachedShortcut, sAppHierarchyFlat, sAppRuleSetIndex, sClassAncestors)) {
			tablesFound = true;
		}

		return tablesFound;

	}

	// Returns false at the first null or empty argument, and true otherwise, including when no
	// arguments are passed.
	private static boolean isNotNullOrEmpty(String... strings) {
		for (String s : strings) {
			if (s == null || s.length() == 0) {
				return false;
			}
		}
		return true;
	}

	// Wires the AppCentric stats and the APPCENTRIC_DEFAULT invalidation filter factory into the
	// base class and records the assembler hash in the static oAsmIDValue. It then logs the chosen
	// save, branch and Postgres options. Whether the database is used is decided later, in
	// finishInit.
	public RACacheAppCentricImpl() {
		super(oLog, mRuleAssemblyStats); // use separate stats for AppCentric caching
		mInvalidationFilterFactory = AssemblyInvalidationFilterFactory.APPCENTRIC_DEFAULT;
		oAsmIDValue = PREngineProvider.getGen().getAssemblyInfo().getAssemblerVersionHash();
		// The shortcut cache takes this object as its owner, so it is created after the super call
		// and the filter setup.
		mAppCentricAssemblyCache = new AppCentricAssemblyCacheImpl(this);
		mInvalidatedRuleThisNode = new ConcurrentHashMap<>();
		if(!PREngineProvider.getGen().usePureVTable() && oLog.isDebugEnabled())
			oLog.debug("Using RACacheAppCentricImpl for assembly cache implementations ");
		if (!mEnableBackgroudShortcutSaves)
			oLog.infoForced("Writing shortcuts to the database immediately ");
		if (mEnableDistributedAA4Branch) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Assembly avoidance will use branch ruleset optimization");
			}
		} else {
			oLog.infoForced("Assembly avoidance will not use branch ruleset optimization");
		}
		if (!gEnablePostgresPerformanceOpt)
			oLog.infoForced("Invalidation queries will not use Postgres Performance Optimization - see fua/enablepostgresperformanceopt");
		
	}

	// Decides in two steps whether assembly entries go to the database and whether the global
	// instance cache stays on during assembly. Until this runs, mCacheAssemblyInDatabase holds
	// whatever the base class gave it, and every database path in this class checks that flag.
	@Override
	public void finishInit(InitializationParameters aStartupParams)
	{
		// Starts as true, but every branch below assigns it again. It becomes false for an
		// emergency system, a missing Entry or Dependency class definition, or
		// fuacache/enabledatabasecache turned off. It is true only when both class definitions are
		// found.
		boolean cacheAssemblyInDatabase = true;
		// 1) Decide whether to store cache entries in database
		if (isHackable()) {

			// Do NOT store cache entries in database on an emergency system.
			oLog.warnForced("Will not read or store assembly cache entries in database due to system type 'emergency'.");
			cacheAssemblyInDatabase = false;

		} else if (PREngineProvider.getExec().getSettings().getAsBoolean("fuacache/enabledatabasecache", true)) {

			// Check if System-AppCentric-Cache-Entry class exists
			ClassDefinition cd = PREngineProvider.getData().getClassMap().getDefOrNull("System-AppCentric-Cache-Entry");

			// Do not store cache entries in database, if Class is not present in SR
			if ( cd == null ) {

				// During bootstrap the missing class is only logged as a plain warning.
				boolean onBootstrap = (aStartupParams.getParameters() & 0x4000000) != 0;

				// A missing Entry class gives a forced warning normally and a plain warning during
				// bootstrap. Database caching is turned off in both cases.
				String message = "Will not store assembly appcache entries in database; cannot find definition for class System-AppCentric-Cache-Entry";
				if ( ! onBootstrap ) {
					oLog.warnForced(message);
				} else {
					oLog.warn(message);
				}

				cacheAssemblyInDatabase = false;

			} else {
				try
				{
					// The Entry definition exists, so the Dependency definition is looked up next.
					// The invalidation queries later join the entry and shortcut tables to this
					// dependency table.
					cd = PREngineProvider.getData().getClassMap().getDef("System-AppCentric-Cache-Dependency");
				}
				catch (BadClassDefinitionException bce)
				{
					if (oLog.isDebugEnabled())
					{
						oLog.debug("Error getting  definition for class System-AppCentric-Cache-Dependency");
					}
				}

				if ( cd == null ) {
					oLog.warnForced("Will not store assembly appcache entries in database; cannot find definition for class System-AppCentric-Cache-Dependency", new PRRuntimeException());
					cacheAssemblyInDatabase = false;
				}
				else {
					cacheAssemblyInDatabase = true;
				}
			}

		} else {
			oLog.error("SEVERE: The system should not run in this configuration!!! Will not store assembly cache entries in database due to specified fuacache/enabledatabasecache configuration setting!");
			cacheAssemblyInDatabase = false;
		}

		// Publishes the decision through the atomic flag read by checkExpiration,
		// updateExpirations, cleanUpInvalidatedRuleThisNode, postPulseOperations and the database
		// listing methods.
		mCacheAssemblyInDatabase.set(cacheAssemblyInDatabase);

		// 2) Decide whether to enable global instance cache during assembly
		synchronized (this)
		{
			// With no database cache the instance cache is forced on. Otherwise the
			// fuacache/enableinstancecacheduringassembly setting decides, defaulting to true. find
			// applies this value to the thread for the duration of each lookup.
			mEnableGlobalInstanceCacheDuringAssembly.set(!mCacheAssemblyInDatabase.get()
					|| PREngineProvider.getExec().getSettings().getAsBoolean("fuacache/enableinstancecacheduringassembly", true));

			// Pulse features are on in junit mode, otherwise per setting, defaulting to whether the agent is enabled
			boolean junitMode = (aStartupParams.getParameters() & 0x40000000) != 0;
			// mEnablePulseFeatures gates the expiration check list in addShortcutToMemoryCache.
			// With it off, no shortcut added there reaches updateExpirations.
			mEnablePulseFeatures = junitMode || PREngineProvider.getExec().getSettings().getAsBoolean("fuacache/enablepulsefeatures", PREngineProvider.getSession().static_Agent().isEnabled());


			// Warnings
			if ( ! mEnablePulseFeatures )
			{
				oLog.warnForced("Assembly pulse-based features disabled.");
			}

			// Info
			if (oLog.isInfoEnabled())
			{
				oLog.info(
						"Cache Entries in DB: " + mCacheAssemblyInDatabase+
						", Cache Java in DB: " + isCacheJavaInDatabaseEnabled() +
						", Enable Instance Cache During Assembly: " + mEnableGlobalInstanceCacheDuringAssembly);
			}
		}
	}

  /** {@inheritDoc} */
  @Override
  public final GeneratedJava find(IExecutable aCaller, Assembler aFUA) 
      throws FirstUseAssemblerException
  { 
    // The generated java instance that will be returned up. Will be null if the request can't be handled.
    GeneratedJava generatedJavaInstance = null;
    
    // Arguments when we assemble a class.
    final Object [] ctorArgs = {aCaller};
    // find works in a fixed order and returns at the first hit: transient stream, reused instance
    // or constructor, shared shortcut, personal shortcut, in-memory or database shortcut, inferred
    // match, then new assembly. Every path passes through the outer finally, which restores the
    // thread's cache flag and releases the read lock if it was taken.
    PRThread thread = aCaller.getThread();
    // psf may be null. Every PAL timer and counter below is guarded by it, so without it find runs
    // with no PAL bookkeeping at all.
    PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
    IAuthorization authorization = (IAuthorization)thread.getAuthorization();
    
    // This consolidated debug record is created only when that logger is at debug level; every
    // later use checks it for null.
    RACommonLog statsLog = null;
    if (oLogConsolidated.isDebugEnabled())
    {
      statsLog = new RACommonLog(thread,"find");
      statsLog.setFUA(aFUA);
    }
    
    // Saved so the outer finally can restore the caller's cache setting after the lookup has
    // overridden it.
    boolean origCacheSetting = thread.getCacheEnabled();
    // Stays null on every early return before the shortcut lookup, so the finally unlocks only
    // when lock() was actually called.
    ReentrantReadWriteLock.ReadLock readLock = null;
    try
    {
      // Apply the global instance cache setting for the duration of the lookup;
      // the original setting is restored in the finally block.
      thread.setCacheEnabled(mEnableGlobalInstanceCacheDuringAssembly.get());

      // Counted for every request, transient and reused ones included. getCacheSummary derives
      // CacheOverallEfficiency from this counter and mNumAssemblies.
      mRuleAssemblyStats.mNumCacheRequests.getAndIncrement();

      ClipboardPage stepPage = aCaller.getStepPage();
      validateAndGetStepClass(aFUA, stepPage);

      StringMap keyMap = aFUA.getKeys();
      InstanceNameAPI instanceNameAPI = PREngineProvider.getData().getInstanceName();
      // All rule names are uppercase in the FUA cache.
      String ruleNameUpper = instanceNameAPI.getRuleName(keyMap).toUpperCase();
      String ruleType = keyMap.getString("pxObjClass");
      String requestClass = keyMap.getString("pyClassName");
      String aspect = aFUA.getAspect();
      // The personal ruleset name is passed on to getGeneratedJava, to inference and to
      // targetRuleIsNotCheckedOutByThisUser.
      String personalRSName = authorization.getPersonalRuleSetName();

      // This section handles transient rules.
      if (!(keyMap instanceof HashStringMap))
      {
        // Only a ClipboardPage key map carrying .pyJavaClassName can yield a handle. Any other key
        // map that is not a HashStringMap leaves this null and continues to the normal lookup.
        String insHandle = null;
        if ((keyMap instanceof ClipboardPage))
        {
          // If we have the gen java class property then it is a properties step
          boolean javaStream = (((ClipboardPage)keyMap).getIfPresent(".pyJavaClassName") != null);
          // If it is a java stream then get the ins handle.
          if (javaStream)
            insHandle = ((ClipboardPage)keyMap).getStringIfPresent(".pxInsHandle");
        }

        // A non-empty handle makes this a transient rule. It is assembled without shortcuts or
        // database entries, and find returns here, with null if assembly produced nothing.
        boolean isStreamWithHandle = (insHandle != null && insHandle.length() > 0);
        if (isStreamWithHandle)
        {
          // The flag makes logGeneratedJavaDetails report the assembly type as RUN. It is set back
          // to false below for key maps that turn out not to be transient. HashStringMap key maps
          // skip this block and leave the flag as it was.
          aFUA.setTransientRuleImpl(true);
          PALDuration JavaAssemblyHL = null;
          PALDuration JavaAssembly = null;

          if (psf != null)
          {
            // Both PAL durations are fetched and started together and stopped in the nested
            // finally below. The two counts record one transient assembly and one Java assembly.
            JavaAssemblyHL = (PALDuration)((IPAL)thread.getPAL()).getStatVal(psf.getJavaAssembleHLTime());
            JavaAssembly = (PALDuration)((IPAL)thread.getPAL()).getStatVal(psf.getJavaAssembleTime());
            ((PALCount)((IPAL)thread.getPAL()).getStatVal(psf.getTransientJavaAssembleCount())).increment();
            ((PALCount)((IPAL) thread.getPAL()).getStatVal(psf.getJavaAssembleCount())).increment();                        
            JavaAssemblyHL.startRecursiveTiming();
            JavaAssembly.startRecursiveTiming();
          }

          try
          {
            mRuleAssemblyStats.mNumTransientRequests.getAndIncrement();
            if (statsLog != null)
              statsLog.startPAL();
            // Passes null as the shortcut key because the transient result is not cached under any
            // key.
            generatedJavaInstance = findGeneratedJavaForTransientRule(ctorArgs, aCaller, aFUA, personalRSName, keyMap, statsLog, null);
            if (generatedJavaInstance != null)
            {
              if (statsLog != null)
              {
                statsLog.setAssembleOrInvalidate("assem");
                statsLog.setReason("transient");
                oLogConsolidated.debug(statsLog.finishAndGetString());
              }
              return generatedJavaInstance;
            }
            else
            {
              if (statsLog != null)
                statsLog.releaseResources(); 
              return null;
            }
          }
          finally 
          {
            // Nested try/finally so the second timer is still stopped if stopping the first one
            // throws.
            try
            {
              if (JavaAssemblyHL != null)
                JavaAssemblyHL.stopTiming();
            }
            finally
            {
              if (JavaAssembly != null)
                JavaAssembly.stopTiming();
            }
          }
        }
        aFUA.setTransientRuleImpl(false);
      }

      ClassMap classMap = PREngineProvider.getData().getClassMap();
      // getDef throws BadClassDefinitionException for an unknown class. The outer catch logs it
      // and rethrows it as FirstUseAssemblerException.
      ClassDefinition requestClassCD = classMap.getDef(requestClass);

      Object reusedClassOrConstructor = null;

      // Shortcuts are keyed to the shortcut-owning application, not the top application. A
      // personal application, or an application without rulesets, therefore shares the key of the
      // application it is built on (see getShortcutOwningApp).
      AppInfo topLevelApp = getShortcutOwningApp(thread);
      
      // The key holds the upper-case rule name, the rule type, the resolved requested class name,
      // the aspect and the owning application's hash. The same key string also indexes reusable
      // instances on the thread.
      AppEntryBaseImpl.AppCentricShortcutKey shortcutKey = new AppEntryBaseImpl.AppCentricShortcutKey(ruleNameUpper, ruleType, 
        requestClassCD.getName(), aspect, topLevelApp.getHash());
      String scKey = shortcutKey.toString();      
      if (statsLog != null)
      {
        //for a shortcut store the key in the common log as a collection. Insert twice.  
        List<String> sckeys = new ArrayList<String>(2);
        sckeys.add(scKey);
        sckeys.add(scKey);
        statsLog.setKeys(sckeys);
      }

      // Look for a reusable instance or constructor for this request
      if (mFUAReusableEnabled || mConstructorReuseEnabled)
      {
        // The thread keeps reusable instances or constructors under the shortcut key string. A hit
        // here can bypass every cache lookup below.
        reusedClassOrConstructor = ((IPRThread)thread).getRuleImpl(shortcutKey.toString());

        if (reusedClassOrConstructor != null)
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("Found a FUAReusable instance, shortcutKey=" + shortcutKey);
          }

          // A FUAReusable instance is handed out again only if instance reuse is on, stream reuse
          // is also on for StreamBuilder instances, and the instance is not already in use.
          // Otherwise the code falls through to the shortcut lookups, which yield a fresh
          // instance.
          if (mFUAReusableEnabled && reusedClassOrConstructor instanceof FUAReusable)
          {

            boolean okToUseFUAReusable = true;
            if (reusedClassOrConstructor instanceof StreamBuilder)
            {
              // Instance reuse for streams has its own switch.
              if (!mFUAReusableEnabledStream)
              {
                okToUseFUAReusable = false;  
              }
            }
            if (okToUseFUAReusable) // If okToUseFUAReusable is false, we'll still lookup a shortcut, just won't return the constructor or instance
            {  
              // See if the reusable instance is in use.
              boolean bInUse = thread.getRuleImplInUseState(reusedClassOrConstructor.hashCode());
              if (!bInUse)
              {
                // Mark the instance as in use and clean it before handing it out again.
                thread.saveRuleImplInUseState(reusedClassOrConstructor.hashCode(), Boolean.TRUE);
                ((FUAReusable)reusedClassOrConstructor).cleanForReuse(aCaller);
                mRuleAssemblyStats.mNumReusedInstancesReturned.getAndIncrement();

                // The instance is returned directly rather than through generatedJavaInstance. The
                // outer finally therefore records no PAL statistics and no class touch for it, and
                // the same holds for the constructor path below.
                return (GeneratedJava)reusedClassOrConstructor; // return the reused instance  
              }
            }
          }
          else if (mConstructorReuseEnabled && reusedClassOrConstructor instanceof Constructor)
          {
            GeneratedJava genJava = null;
            try
            {
              // Builds a new instance from the saved constructor, with aCaller as the only
              // argument. If newInstance throws, the error is logged and find returns null without
              // trying any cache path below.
              genJava = (GeneratedJava)((Constructor<?>)reusedClassOrConstructor).newInstance(aCaller);  
            }
            catch (Exception Ex)
            {
              oLog.infoForced("Error reusing the Constructor " + reusedClassOrConstructor.toString() + " " + Ex);  
            }
            mRuleAssemblyStats.mNumReusedConstructorsReturned.getAndIncrement();

            return genJava; 
          }
        }
      }

      if (oLog.isDebugEnabled())
      {
        oLog.debug("Executing find for " + scKey);
      }

      // First check the shared entries when the context allows it.
      AppEntryBaseImpl.AppCentricShortcutKey shortcutKeyShare = null;
      AppInfo appInfoBelvaRex = null;
      
      // The shared lookup runs only when it is enabled and the authorization says the context
      // allows shared entries. appInfoBelvaRex is the last application on the built-on chain, and
      // shortcutKeyShare is the same key with that application's hash.
      boolean isValidContextForSharedEntry = false;
      if (gSharedMapLookupEnabled)
      {
        isValidContextForSharedEntry = authorization.isValidContextForSharedEntry();
      }
      if (isValidContextForSharedEntry)
      {
        appInfoBelvaRex = getFirstAppInfo(thread);
        shortcutKeyShare = new AppEntryBaseImpl.AppCentricShortcutKey(shortcutKey, appInfoBelvaRex.getHash());

        // Get the entry for pega-rules
        generatedJavaInstance = findFromShare(aCaller, aFUA, ctorArgs, thread, shortcutKeyShare, appInfoBelvaRex, scKey);
        if (generatedJavaInstance != null)
        {
          return generatedJavaInstance;
        }
      }

      // Non-null only when the top application is personal. Personal shortcuts live only in memory
      // and use the same key with the personal application's hash.
      String personalAppHash = getPersonalAppHashForShortcut(thread);
      if (personalAppHash != null)
      {
        generatedJavaInstance = findFromPersonal(aCaller, aFUA, ctorArgs, thread, shortcutKey, personalAppHash, scKey);
        if (generatedJavaInstance != null)
        {
          return generatedJavaInstance;
        }
      }


      // Records whether the shortcut came from the database. That decides below whether an expired
      // shortcut is deleted there, whether a hit is cached and indexed, and which hit counter is
      // used.
      boolean loadedFromDB = false;
      // In-memory lookup for the current application's key, done before the read lock is taken.
      AppCentricEntry shortcut = mAppCentricAssemblyCache.getShortcutFromCache(shortcutKey);
      
      // Hold the read lock while an entry is being used.
      readLock = cacheReadWriteLock.readLock();
      // The read lock is held from here through the database load, inference and assembly until
      // the outer finally. noteChangeInternal, which takes the write lock, waits for these finds
      // to finish.
      readLock.lock();

      if (shortcut == null)
      {
        // See if the rule which we are trying to retrieve was recently invalidated. If yes, we will skip DB retrieval
        // and will immediately go for assembly.
        boolean bDBLoadOk = true;
        if (enableSkipDBLoadIfRuleInvalidated)
        {
          // Worked example: a key invalidated here at 1,000,000 ms and looked up at 1,030,000 ms
          // gives 1,060,000 > 1,030,000, so the database load is skipped and the request goes on
          // to inference or assembly. At 1,070,000 ms the load goes ahead. The record is removed
          // either way, so only the first lookup after the change is affected.
          Long invalidatedTime = mInvalidatedRuleThisNode.get(shortcutKey);
          if (invalidatedTime != null)
          {
            mInvalidatedRuleThisNode.remove(shortcutKey);
            // We will skip DB retrieval if rule was invalidated in the last 60 seconds
            if ((invalidatedTime + 60000) > System.currentTimeMillis())
            {
              bDBLoadOk = false;
            }
          }
        }

        if (bDBLoadOk)
        {
          if (isCachingAssemblyToDatabase())
          {
            if (oLog.isDebugEnabled())
            {
              oLog.debug("Trying to load a shortcut=" + shortcutKey);
            }
            // Set before the load, so loadedFromDB is true even if the load finds nothing.
            loadedFromDB = true;
            mRuleAssemblyStats.mNumLoadShortcutTrys.getAndIncrement();
            
            // With a share key, also look for the shared shortcut
            if (shortcutKeyShare != null)
            {
              // When a share key exists and its shortcut is not in memory, one call loads both
              // rows: slot 0 for the current application and slot 1 for the shared one.
              AppCentricEntry shortcutBelvaRex = mAppCentricAssemblyCache.getShortcutFromCache(shortcutKeyShare);
              if (shortcutBelvaRex == null)
              {
                AppCentricEntry[] shortcuts = AppShortcutImpl.loadCurrentAppAndPegaRuleShortcuts(thread, shortcutKey, shortcutKeyShare);
                if (shortcuts[1] != null)
                {
                  // An expired shared row is dropped from memory by checkExpiration and deleted
                  // from the database here.
                  AppCentricEntry shortcutTmp = checkExpiration(shortcuts[1]);
                  if (shortcutTmp == null)
                  {
                    if (oLog.isDebugEnabled())
                    {
                      oLog.debug("calling deleteFromDB() in RACacheAppCentricImpl.find() to delete shortcut with entry key = " + shortcuts[1].getEntryKey());
                    }
                    shortcuts[1].deleteFromDB();
                  }
                  else
                  {
                    String className = shortcutTmp.getAssembledClassName();
                    if (className != null)
                    {
                      generatedJavaInstance = (GeneratedJava)getAssembledClassInstanceWithDatabaseLookup(className, aFUA, aCaller, ctorArgs, scKey);
                      if (generatedJavaInstance != null )
                      {
                        // A shared shortcut is used only after vetting. It is then cached, indexed
                        // by rule and by class name, counted as a share hit and returned. If
                        // vetting fails, the current application's shortcut from slot 0 is used
                        // instead.
                        if (vetPegaRuleShortcutForShare((AppShortcutImpl)shortcutTmp, appInfoBelvaRex, aFUA, aCaller, ctorArgs, thread, (FUASupport)generatedJavaInstance, scKey))
                        {
                          // Add the loaded shortcut to the app entry cache
                          shortcutTmp.setDependenciesFromAssembledClass((FUASupport)generatedJavaInstance);
                          this.mAppCentricAssemblyCache.addShortcutToCache(shortcutTmp);
                          this.addObjectToRuleIndex(shortcutTmp.getRulesUsed(), shortcutTmp, true);
                          this.addEntryToNameIndex(shortcutTmp);
                          this.mRuleAssemblyStats.mNumShareShortcutHits.getAndIncrement();
                        
                          // Use the BelvaRex instance of the share entry
                          return generatedJavaInstance;
                        }
                      }
                    }
                  }
                }
                // Use the first of the shortcuts, which is the one the current app uses
                shortcut = shortcuts[0];
              }
              else
              {
                // get the shortcut for the current app. We know it isn't in 
                // cache because we just tried to get it.
                shortcut = AppShortcutImpl.load(shortcutKey, false, false);              
              }
            }
            else
            {                
              // get the shortcut for the current app. We know it isn't in 
              // cache because we just tried to get it.
              shortcut = AppShortcutImpl.load(shortcutKey, false, false);
            }          
          }
          else if (oLog.isWarnEnabled())
          {
            oLog.warn("SEVERE: not reasing shortcuts from db because of configuration for fuacache/enabledatabasecache. This is not a supported configuration!");
          }
        }
      }
      if (shortcut != null)
      {
        // checkExpiration drops an expired shortcut from memory and returns null. Only a shortcut
        // just loaded from the database is also deleted there.
        AppCentricEntry shortcutTmp = checkExpiration(shortcut);
        if (loadedFromDB && shortcutTmp == null)
        {
          shortcut.deleteFromDB();
        }
        shortcut = shortcutTmp;
      }

      /** Assume the shortcut can be inferred */
      boolean inferringNeeded = true;
      if (shortcut != null)
      {
        String className = shortcut.getAssembledClassName();

        if (className != null)
        {
          // A shortcut with a null class name leaves generatedJavaInstance null, which sends it to
          // the drop branch below.
          generatedJavaInstance = (GeneratedJava)getAssembledClassInstanceWithDatabaseLookup(className, aFUA, aCaller, ctorArgs, scKey);
        }
        if (generatedJavaInstance != null)
        {
          Boolean canUseGlobalEntry =  true;          
          // If the assembled class uses a rule checked out by this user, the global shortcut is
          // refused and inference is skipped too, so the request goes straight to assembly.
          canUseGlobalEntry = targetRuleIsNotCheckedOutByThisUser(aFUA, aCaller, scKey, className, generatedJavaInstance, personalRSName, shortcut.getActualAppliesToClassName());
          if (!canUseGlobalEntry)
          {
            if (oLog.isWarnEnabled())
            {
              oLog.warn("Shortcut cannot be used because part of assembled class is checedout" + shortcut );
            }
            // Skip inferring as well
            inferringNeeded = false;
            generatedJavaInstance = null;
            // setting to null means it won't be added to the cached entries 
            shortcut = null;
          }
          else
          {
            if (loadedFromDB)
            {
              // Add the loaded shortcut to the cache for reuse.
              shortcut.setDependenciesFromAssembledClass((FUASupport)generatedJavaInstance);
              // A database hit is added to the shortcut cache and to the rule and name indexes,
              // the same way addShortcutToMemoryCache registers newly made shortcuts.
              this.mAppCentricAssemblyCache.addShortcutToCache(shortcut);
              this.addObjectToRuleIndex(shortcut.getRulesUsed(), shortcut, true);
              this.addEntryToNameIndex(shortcut);
            }
            else
            {
              // Found in memory
              mRuleAssemblyStats.mNumLoadShortcutMisses.getAndIncrement();
            }
          }
        }
        else
        {
          // The class could not be loaded. The shortcut is dropped from memory only, not from the
          // database, and the request falls through to inference and assembly.
          this.mAppCentricAssemblyCache.dropShortcutFromCache(shortcut, false);

          if (oLog.isWarnEnabled())
          {
            oLog.warn("Found a shortcut=" + shortcut + ", but can't load the assembled class. Shortcut will be dropped!");
          }            
        }

        if ( generatedJavaInstance != null )
        {
          if ( oLog.isDebugEnabled() )
          {
            oLog.debug("Using shortcut=" + shortcut + " loaded from db is " + loadedFromDB);
          }
          if (!loadedFromDB)
          {            
            mRuleAssemblyStats.mNumShortcutHits.getAndIncrement();
          }
          else
          {
            mRuleAssemblyStats.mNumLoadShortcutHits.getAndIncrement();
          }            

          // Updates the use count and last-used time of the shortcut that served the request.
          shortcut.updateUseCountAndLastUsed();
          return generatedJavaInstance;
        }
      }

      // Both miss counters rise on every fall-through, even when no shared lookup was attempted.
      mRuleAssemblyStats.mNumShortcutMisses.getAndIncrement();
      mRuleAssemblyStats.mNumShareShortcutMisses.getAndIncrement();
      // Inferred assemblies can be turned off
      if (inferringNeeded && gAssemblyAvoidanceEnabled)
      {
        // Inference runs unless a checked-out rule blocked the shortcut or assembly avoidance is
        // off. It asks the database, through AppShortcutImpl.getInferredACCacheShortcut, for an
        // existing assembly matching this request.
        PALDuration InferGeneratedJavaHL = null;
        PALDuration InferGeneratedJava = null;

        if (psf != null)
        {
          InferGeneratedJavaHL = (PALDuration)((IPAL)thread.getPAL()).getStatVal(psf.getInferGeneratedJavaHLElapsed()); 
          InferGeneratedJava = (PALDuration)((IPAL)thread.getPAL()).getStatVal(psf.getInferGeneratedJavaElapsed());
          ((PALCount)((IPAL)thread.getPAL()).getStatVal(psf.getInferGeneratedJavaCount())).increment(); 

          InferGeneratedJavaHL.startRecursiveTiming();
          InferGeneratedJava.startRecursiveTiming();
        }
        try
        {
          // scKey is passed both as the cache id shown in warnings and as the reusable key used
          // for class instantiation.
          generatedJavaInstance = inferGeneratedJavaFromExistingEntry(ctorArgs, aCaller, aFUA, scKey, personalRSName, 
            ruleNameUpper, requestClassCD, topLevelApp, 
            thread, appInfoBelvaRex, scKey );
         
          if ( generatedJavaInstance != null )
          {
            mRuleAssemblyStats.mNumInferAssemblyHits.getAndIncrement();
            if ( oLog.isDebugEnabled() )
              oLog.debug("Using inferred class.");
            return generatedJavaInstance;
          }
          mRuleAssemblyStats.mNumInferAssemblyMisses.getAndIncrement();
          
          if (statsLog != null)
          {
            // On an inference miss the consolidated log's PAL capture starts here, so it measures
            // the assembly that follows.
            statsLog.startPAL();
          }
        }
        finally
        {
          if (InferGeneratedJavaHL != null ) 
          {
            InferGeneratedJavaHL.stopTiming();
          }
          if (InferGeneratedJava != null)
          {
            InferGeneratedJava.stopTiming();
          }
        } 
      }

      PALDuration JavaAssemblyHL = null;
      PALDuration JavaAssembly = null;

      if (psf != null )
      {

        JavaAssemblyHL = (PALDuration)((IPAL)thread.getPAL()).getStatVal(psf.getJavaAssembleHLTime()); 
        JavaAssembly = (PALDuration)((IPAL)thread.getPAL()).getStatVal(psf.getJavaAssembleTime());
        ((PALCount)((IPAL)thread.getPAL()).getStatVal(psf.getJavaAssembleCount())).increment(); 

        JavaAssemblyHL.startRecursiveTiming();
        JavaAssembly.startRecursiveTiming();
      }
      try
      {
        // Assembles, builds the entry and shortcuts, saves them and caches them. Returns null when
        // assembly produces no instance.
        generatedJavaInstance = addEntryToMemoryCache(ctorArgs, aCaller, aFUA, scKey, personalRSName, 
          ruleNameUpper, requestClassCD, topLevelApp, appInfoBelvaRex, statsLog, psf);

        if ( generatedJavaInstance != null )
        {
          if ( oLog.isDebugEnabled() )
            oLog.debug("Using newly assembled class.");
          if (statsLog != null)
          {
            statsLog.setAssembleOrInvalidate("assem");
            statsLog.setReason("noEntry");
            oLogConsolidated.debug(statsLog.finishAndGetString());
          }
        }
      }
      finally
      {
        // Checked in the finally, so an exception thrown during assembly is also counted as an
        // unknown assembly and logged as an invalid request.
        if (generatedJavaInstance == null)
        {
          if (oLog.isWarnEnabled())
          {
            oLog.warn("*** Found Invalid request for RuleName = " + ruleNameUpper + " RuleType = " + ruleType + " RequestClass = " + requestClass );
          }
          mRuleAssemblyStats.mNumUnknownAssemblies.getAndIncrement();
        }

        try
        {
          if (JavaAssemblyHL != null)
            JavaAssemblyHL.stopTiming();
        }
        finally
        {
          if (JavaAssembly != null)
            JavaAssembly.stopTiming();
        }
      }
    }
    catch (BadClassDefinitionException e)
    {
      // Only BadClassDefinitionException is translated here. FirstUseAssemblerException and
      // runtime exceptions pass through once the finally blocks have run.
      oLog.error("Error in retrieving a class definition in find.", e);
      throw new FirstUseAssemblerException("Error in retrieving a class definition in find.", e);
    }
    finally
    {
      if (readLock != null)
      {
        readLock.unlock();
      }
      // Restore the original cache setting.
      thread.setCacheEnabled(origCacheSetting);
      // Statistics and the class touch apply only to a non-null result. Like the timers above,
      // the statistics are recorded only when psf is non-null.
      if (generatedJavaInstance != null)
      {
        // PAL rule counts and the class touch happen only for a result held in
        // generatedJavaInstance: transient, shortcut, inferred and newly assembled results, but
        // not reused instances.
        if (psf != null)
        {
          ((PALCount)((IPAL)thread.getPAL()).getStatVal(psf.getRulesUsed())).add(((FUASupport)generatedJavaInstance).getUsedRules().length);
          ((PALCount)((IPAL)thread.getPAL()).getStatVal(psf.getRulesExecuted())).increment();
        }

        // Touch the assembled class
        gClassLoader.doTouch(generatedJavaInstance.getClass().getName());
      }
    }
    return generatedJavaInstance;
  }

    /**
     * Logs details about the generated Java class and its cache entry.
     */
    private void logGeneratedJavaDetails(IExecutable aCaller, Assembler aFUA, PRThread aThread, IAuthorization aAuthorization, AppEntryImpl aEntry) {

        // Builds a multi-line description in a builder acquired from StringBuilderFactory and logs
        // the string exchanged for it. Both callers invoke this only when info logging is on.
        StringBuilder sbForLogging = StringBuilderFactory.acquire(1024);
        FUAManagerImpl fuaManager = (FUAManagerImpl) aFUA.getManager();
        sbForLogging.append("\n \t Class Name: ").append(fuaManager.mJavaName);
        sbForLogging.append("\n \t User: ");
        if (aCaller.getRequestor() != null && aCaller.getRequestor().getRequestorPage() != null) {
            sbForLogging.append(aCaller.getRequestor().getRequestorPage().getString("pxUserIdentifier"));
        }
        sbForLogging.append("\n \t Aspect: ").append(aFUA.getAspect());
        sbForLogging.append("\n \t RuleSet Name: ").append(aFUA.getRuleTraceInfo().getRuleSetName());
        sbForLogging.append("\n \t RuleSet Version: ").append(aFUA.getRuleTraceInfo().getRuleSetVersion());
        if (aCaller.getThread() != null && aThread.getThreadPage() != null) {
            sbForLogging.append("\n \t Application: ").append(aThread.getThreadPage().getString(".pxCurrentApplication"));
            sbForLogging.append("\n \t Access Group: ").append(aThread.getThreadPage().getString(".pxCurrentAccessGroup"));
        }
        sbForLogging.append("\n \t Assembly Type(RUN/PERSONAL/GLOBAL): ");
        // Transient assemblies report RUN. Otherwise the entry's type is shown, which
        // addEntryToMemoryCache sets to PERSONAL for personal applications.
        if (aFUA.isTransientRuleImpl()) {
            sbForLogging.append("RUN");
        } else {
            sbForLogging.append(aEntry.getEntryType());
        }

        // The class size appears only if the assembled class is already held in
        // mAssembledClassCache.
        AssembledClassEntry classEntry = mAssembledClassCache.get(aEntry.getAssembledClassName());
        if (classEntry != null) {
            sbForLogging.append("\n \t Class Size (bytes): ").append(classEntry.getClassSize());
        }
        sbForLogging.append("\n \t AppEntry: ").append(aEntry.getToString((IPRThread) aThread));
        oLog.info(StringBuilderFactory.exchangeForString(sbForLogging));

    }

    // Assembles a new class and records it: an AppEntryImpl for the owning application, an
    // optional branchless clone, and either a vetted shared shortcut or an application shortcut.
    // Non-personal entries are saved to the database, and their shortcut follows only if the entry
    // save succeeds. Personal ones stay in memory.
    private GeneratedJava addEntryToMemoryCache(Object[] ctorArgs, IExecutable aCaller, Assembler aFUA, String scKey, String personalRSName, String ruleNameUpper,
                                               ClassDefinition requestClassCD,
                                               AppInfo topLevelApp, AppInfo appInfoBelvaRex, RACommonLog aCommonLog, PALStatisticFinder psf) throws FirstUseAssemblerException {


        Object generatedJavaInstance = null;
        StringMap keyMap = aFUA.getKeys();
        CpuTimer creationStartTimer = null;
        CpuTimer creationEndTimer = null;
        CpuTimer creationAccumulateTimer = null;
        PRThread thread = aCaller.getThread();
        double creationElapseTime = 0;
        try {

            try {
                creationStartTimer = CpuTimerFactory.acquire();
                // Runs the assembler. The returned map carries the instance under
                // "GeneratedJavaInstance"; a null instance returns null here, and the finally
                // still releases the timers.
                Map aReturnMap = getGeneratedJava(ctorArgs, aCaller, aFUA, personalRSName, scKey, scKey);

                generatedJavaInstance = aReturnMap.get("GeneratedJavaInstance");
                if (generatedJavaInstance == null) {
                    return null;
                }
                creationEndTimer = CpuTimerFactory.acquire();
                creationAccumulateTimer = CpuTimerFactory.acquire(false);
                // Creation cost is the wall time between the start and end timers, in seconds. It
                // is stored on the entry and its shortcuts, and buildDependentRule later reports
                // it as the invalidation cost.
                creationAccumulateTimer.accumulate(creationEndTimer, creationStartTimer);
                // Collect stats around timers...
                creationElapseTime = creationAccumulateTimer.getWallSeconds();
                // Done with generation ...

            } finally {
                CpuTimerFactory.release(creationStartTimer);
                CpuTimerFactory.release(creationEndTimer);
                CpuTimerFactory.release(creationAccumulateTimer);
            }


            FUASupport fuaSupport = (FUASupport) generatedJavaInstance;
            InstanceNameAPI instanceNameAPI = PREngineProvider.getData().getInstanceName();
            String insId = null;
            try {
                // Instance id of the requested rule. findOwningApp and findOwningClass use it to
                // pick dependencies on the same instance. Lookup failures are only debug-logged
                // and leave it null.
                insId = instanceNameAPI.getInsIdFromKeys(keyMap);
            } catch (BadInputException e) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Error getting insId for the ruleName:" + ruleNameUpper);
                }
            } catch (BadClassDefinitionException e) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Error getting insId for the ruleName:" + ruleNameUpper);
                }
            }
            // The owning application is the first application down the built-on chain whose
            // ruleset version covers the rule's dependencies. A rule with personal dependencies
            // forces the personal top application, or throws IllegalStateException, which is
            // caught at the end of this method.
            AppInfo appInfo = findOwningApp((GeneratedJava) generatedJavaInstance, (IPRThread) thread, false, insId);


            ClassMap classMap = PREngineProvider.getData().getClassMap();
            // The owning class is the qualifying dependency class closest to the front of the
            // requested class's ancestor list, or @baseclass when every non-explicit dependency is
            // classless.
            ClassDefinition cd = findOwningClass(requestClassCD.getName(),
                    fuaSupport.getDependentRuleInfos(),
                    classMap,
                    insId);
            // Hash of the requested class's hierarchy from the owning class upward. Requests for
            // different leaf classes that share that upper path get the same hash.
            String contextPathHash = retrieveContextPathHash(requestClassCD, cd.getName());

            // Create Entry for Database
            AppEntryImpl appEntry = new AppEntryImpl(ruleNameUpper,
                    keyMap.getString("pxObjClass"),
                    cd.getName(),
                    aFUA.getAspect(),
                    appInfo.getHash(),
                    contextPathHash,
                    requestClassCD.getName(),
                    appInfo.getTenantIDHash());
            appEntry.setEntryCreationElapseTime(creationElapseTime);
            appEntry.setAssembledClassName(((FUAManagerImpl) aFUA.getManager()).mJavaName);
            // A new entry starts with use count 1 and with its dependencies copied from the
            // assembled class.
            appEntry.setUseCount(1);
            appEntry.setDependenciesFromAssembledClass(fuaSupport);
            appEntry.setOwningAppHash(appInfo.getHash());
            appEntry.setOwningAppVersion(appInfo.getVersion());
            appEntry.setOwningAppName(appInfo.getName());
            String appHash = null;
            String appName = null;
            String appVersion = null;
            String tenantHash = null;
            // A personal owner marks the entry PERSONAL and keys the shortcut to the personal
            // application. Otherwise the shortcut uses the shortcut-owning application that find
            // computed.
            if (appInfo.getAppType() == AppInfo.AppType.Personal) {
                appEntry.setEntryType(AppCentricEntry.EntryType.PERSONAL);

                appHash = appInfo.getHash();
                appName = appInfo.getName();
                appVersion = appInfo.getVersion();
                tenantHash = appInfo.getTenantIDHash();

            } else {
                appHash = topLevelApp.getHash();
                appName = topLevelApp.getName();
                appVersion = topLevelApp.getVersion();
                tenantHash = topLevelApp.getTenantIDHash();

            }

            // Clone the entry under the branchless app hash when
            // 1) distributed assembly for branches is enabled
            // 2) the app hash differs from its pure hash
            // 3) no dependency lies in a branch ruleset

            AppShortcutImpl shortcutToWriteToDatabase = null;


            AppEntryImpl clonedEntry = null;
            if (mEnableDistributedAA4Branch && appInfo.getHash() != appInfo.getPureHash() &&
                    !hasDepInBranchRuleset(thread, appEntry, fuaSupport)) {
                // The clone copies appEntry with the same owning and leaf classes but keys it by
                // the pure application hash. It is saved only for non-personal owners, and a
                // shortcut links to it only after its save returns SUCCESS.
                clonedEntry = new AppEntryImpl(appEntry,
                        appEntry.getKey().getOwningClass(), appInfo.getPureHash(), appEntry.getAssembleTimeLeafClass(), appInfo.getTenantIDHash());

                if (oLogACBranchQueryPerformance.isDebugEnabled()) {
                    oLogACBranchQueryPerformance.debug("Cloned entry for Entrykey = %s mEnableDistributedAA4Branch = %s appInfo.getHash() = %s appInfo.getPureHash() = %s !hasDepInBranchRuleset(thread, fuaSupport) = %s",
                            appEntry.getEntryKey().toString(), mEnableDistributedAA4Branch, appInfo.getHash(), appInfo.getPureHash(), !hasDepInBranchRuleset(thread, appEntry, fuaSupport));
                }

            } else {

                if (oLogACBranchQueryPerformance.isDebugEnabled()) {
                    oLogACBranchQueryPerformance.debug("***Did not clone entry for Entrykey = %s mEnableDistributedAA4Branch = %s appInfo.getHash() = %s appInfo.getPureHash() = %s !hasDepInBranchRuleset(thread, fuaSupport) = %s",
                            appEntry.getEntryKey().toString(), mEnableDistributedAA4Branch, appInfo.getHash(), appInfo.getPureHash(), !hasDepInBranchRuleset(thread, appEntry, fuaSupport));
                }

            }

            // useShare records whether the shared shortcut passed vetting. When it is true, no
            // application shortcut is built.
            boolean useShare = false;
            AppShortcutImpl shortcutBelvaRex = null;

            // The shared BelvaRex shortcut is considered only when the owning application is
            // BelvaRex itself. When appInfoBelvaRex is null, the branch is skipped and the
            // shortcut is keyed to the application hash instead.
            if (appInfoBelvaRex != null && appEntry.getOwningAppHash().equals(appInfoBelvaRex.getHash())) {
                shortcutBelvaRex = new AppShortcutImpl(appEntry,
                        requestClassCD.getName(),
                        appInfoBelvaRex.getHash(),
                        appInfoBelvaRex.getTenantIDHash());
                shortcutBelvaRex.setOwningAppHash(appInfoBelvaRex.getHash());
                shortcutBelvaRex.setOwningAppName(appInfoBelvaRex.getName());
                shortcutBelvaRex.setOwningAppVersion(appInfoBelvaRex.getVersion());


                // Collect stats around timers...
                shortcutBelvaRex.setEntryCreationElapseTime(creationElapseTime);
                shortcutBelvaRex.setReferencedEntry(appEntry);
                shortcutBelvaRex.setDependenciesFromAssembledClass(fuaSupport);

                // Vetting checks the assembled rules through getOverridesOnBelvaRex. On success
                // the shared shortcut is counted, chosen for the database and cached in memory.
                useShare = vetPegaRuleShortcutForShare(shortcutBelvaRex, appInfoBelvaRex, aFUA, aCaller, ctorArgs, thread, fuaSupport, scKey);
                if (useShare) {
                    mRuleAssemblyStats.mNumShortcutWrittenToDB.getAndIncrement();
                    shortcutToWriteToDatabase = shortcutBelvaRex;
                    addShortcutToMemoryCache(shortcutBelvaRex);
                }
            }
            AppShortcutImpl shortcut = null;
            if (!useShare) {
                // The application shortcut is keyed to appHash. Non-personal shortcuts are chosen
                // for the database; personal ones are typed PERSONAL and stay in memory.
                shortcut = new AppShortcutImpl(appEntry, requestClassCD.getName(), appHash, tenantHash);

                shortcut.setOwningAppHash(appHash);
                shortcut.setOwningAppName(appName);
                shortcut.setOwningAppVersion(appVersion);


                // Collect stats around timers...
                shortcut.setEntryCreationElapseTime(creationElapseTime);
                shortcut.setReferencedEntry(appEntry);
                shortcut.setDependenciesFromAssembledClass(fuaSupport);
                if (appInfo.getAppType() != AppInfo.AppType.Personal) {
                    mRuleAssemblyStats.mNumShortcutWrittenToDB.getAndIncrement();
                    shortcutToWriteToDatabase = shortcut;
                } else {
                    shortcut.setEntryType(AppCentricEntry.EntryType.PERSONAL);
                }

                // Cached in memory (when database caching is on) before the entry save below, so
                // it stays cached even if that save fails.
                addShortcutToMemoryCache(shortcut);
            }
            if (oLog.isDebugEnabled()) {
                oLog.debug("addEntryToMemoryCache(), Adding instance of '" + appEntry.getAssembledClassName() + "' to the cache.");
            }

            AppEntryImpl.ResultOfSave resultOfSave = null;
            AppEntryImpl.ResultOfSave resultOfCloneSave = null;
            // Only non-personal entries are saved. Inside the e-tier the Database delegate saves
            // them; otherwise appEntry.save() runs only when database caching is on.
            if (appInfo.getAppType() != AppInfo.AppType.Personal) {
                mRuleAssemblyStats.mNumEntriesSavedToDatabase.getAndIncrement();


                if (ThreadInEtier.get()) {
                    DatabaseBILocal databaseBean =
                            (DatabaseBILocal) PREngineProvider.getSession().getEtierEnvironment().getDelegate("Database");
                    try {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Saving entry via e-tier bean");

                        }
                        // In the e-tier the save goes through the delegate without checking
                        // isCachingAssemblyToDatabase. Any exception is logged; if it came from
                        // the entry save, resultOfSave stays null and the shortcut is not written.
                        resultOfSave = (AppEntryImpl.ResultOfSave) databaseBean.save(appEntry);


                        // save off clone too
                        if (clonedEntry != null) {
                            resultOfCloneSave = (AppEntryImpl.ResultOfSave) databaseBean.save(clonedEntry);
                            // The clone is linked to a shortcut only after a successful save.
                            // updateExpirations later extends only linked clones, so it touches
                            // only rows that were written.
                            if (resultOfCloneSave != null && resultOfCloneSave == AppEntryImpl.ResultOfSave.SUCCESS) {
                                // The clone is linked to whichever shortcut was built. That is the
                                // shared BelvaRex shortcut when sharing was vetted, otherwise the
                                // application shortcut.
                                if (useShare && shortcutBelvaRex != null) {
                                    shortcutBelvaRex.setReferencedBranchlessEntry(clonedEntry);
                                } else if (shortcut != null) {
                                    shortcut.setReferencedBranchlessEntry(clonedEntry);
                                }
                                if (oLogACBranchQueryPerformance.isDebugEnabled()) {
                                    oLogACBranchQueryPerformance.debug("Writing clone entry %s to the database; reason code: %s", clonedEntry, resultOfCloneSave);
                                }
                            } else {
                                if (oLogACBranchQueryPerformance.isDebugEnabled()) {
                                    oLogACBranchQueryPerformance.debug("Not Writing clone entry %s to the database; reason code: %s", clonedEntry, resultOfCloneSave);
                                }
                            }
                        }


                    } catch (Exception e) {
                        oLog.error("Exception saving app entry to database", e);
                    }
                } else {

                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Saving entry directly");

                    }
                    if (!isCachingAssemblyToDatabase()) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("SEVERE: not writing entries to db because of configuration for fuacache/enabledatabasecache");
                        }
                    } else {
                        // Outside the e-tier, with database caching off, resultOfSave stays null,
                        // so neither the clone link nor the shortcut write below happens.
                        resultOfSave = appEntry.save();
                    }

                    // save off clone too
                    if (clonedEntry != null) {

                        if (isCachingAssemblyToDatabase()) {
                            resultOfCloneSave = clonedEntry.save();
                        }
                        if (resultOfCloneSave != null && resultOfCloneSave == AppEntryImpl.ResultOfSave.SUCCESS) {
                            if (useShare && shortcutBelvaRex != null) {
                                shortcutBelvaRex.setReferencedBranchlessEntry(clonedEntry);
                            } else if (shortcut != null) {
                                shortcut.setReferencedBranchlessEntry(clonedEntry);
                            }
                            if (oLogACBranchQueryPerformance.isDebugEnabled()) {
                                oLogACBranchQueryPerformance.debug("Writing clone entry %s to the database; reason code: %s", clonedEntry, resultOfCloneSave);
                            }
                        } else {
                            if (oLogACBranchQueryPerformance.isDebugEnabled()) {
                                oLogACBranchQueryPerformance.debug("Not Writing clone entry %s to the database; reason code: %s", clonedEntry, resultOfCloneSave);
                            }
                        }

                    }
                }


            }

            // The operator id decides in addShortcutToDatabase whether the shortcut is saved
            // immediately or queued.
            String operatorID = aCaller.getRequestor().getRequestorPage().getString("pxUserIdentifier");
            // This stays null for personal rules unless the BelvaRex share was vetted. In that
            // case no shortcut goes to the database.
            if (shortcutToWriteToDatabase != null) {
                // The shortcut is written only after its entry was saved with SUCCESS. A null
                // result (no save attempted) or any other result leaves the shortcut in memory
                // only.
                if (resultOfSave != null && resultOfSave == AppEntryImpl.ResultOfSave.SUCCESS) {
                    addShortcutToDatabase(shortcutToWriteToDatabase, operatorID);
                } else {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Not writing shortcut for " + appEntry + " because it was not written to the database; reason code: " + resultOfSave);
                    }
                }
            } else {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Not writing shortcut for " + appEntry + " because it is not necessary; Likely a personal rule: " + appInfo.getAppType());
                }
            }

            // The consolidated log records the new entry, so the caller's finishAndGetString
            // includes it.
            if (aCommonLog != null) {
                aCommonLog.setEntry(appEntry);
            }

            if (oLog.isInfoEnabled()) {
                logGeneratedJavaDetails(aCaller, aFUA, thread, (IAuthorization) thread.getAuthorization(), appEntry);
            }

        } catch (IllegalStateException ex) {
            // findOwningApp throws IllegalStateException when a personal rule runs outside a
            // personal top application. It surfaces here as FirstUseAssemblerException carrying
            // only the message.
            throw new FirstUseAssemblerException(ex.getMessage());

        }
        return (GeneratedJava) generatedJavaInstance;
    }

    /*
     * Checks whether any dependent rule of the assembled class comes from a branch ruleset
     * (a ruleset name containing "_Branch_").
     */
    private boolean hasDepInBranchRuleset(PRThread thread, AppEntryImpl appEntry, FUASupport fuaSupport) {

        // Returns true at the first dependency whose ruleset name contains "_Branch_". The finally
        // block only builds debug output and does not change the result.
        boolean result = false;
        String branchRulesetName = null;

        try {
            for (DependentRuleInfo dep : fuaSupport.getDependentRuleInfos()) {
                String rsName = dep.getRulesetName();
                if (rsName != null && rsName.indexOf("_Branch_") >= 0) {
                    result = true;
                    if (oLogACBranchQueryPerformance.isDebugEnabled()) {
                        branchRulesetName = rsName;
                    }
                    return result;
                }
            }
            return result;
        } finally {

            // The debug report lists the context's branch rulesets and every dependency's ruleset,
            // each followed by ", ".
            if (oLogACBranchQueryPerformance.isDebugEnabled()) {
                IAuthorizationContext ctx = ((IAuthorization) thread.getAuthorization()).getContext();
                Set<String> branchRulesets = ctx.getAllBranchRulesetNames();
                String bri = "Branch Rulesets = ";
                if (branchRulesets == null || branchRulesets.isEmpty()) {
                    bri = "Branch Rulesets are null ";

                } else {
                    Object[] br = branchRulesets.toArray();
                    for (int i = 0; i < branchRulesets.size(); i++) {
                        bri = bri + br[i].toString() + ", ";
                    }
                }

                String dri = "DependentRuleInfo rulesets = ";
                if (fuaSupport.getDependentRuleInfos() == null || fuaSupport.getDependentRuleInfos().length <= 0) {
                    dri = " DependentRuleInfos are null, this should never happen ";

                } else {
                    DependentRuleInfo[] dr = fuaSupport.getDependentRuleInfos();
                    for (int i = 0; i < fuaSupport.getDependentRuleInfos().length; i++) {
                        dri = dri + dr[i].getRulesetName() + ", ";
                    }
                }

                oLogACBranchQueryPerformance.debug("***Testing DependentRuleInfos for Branches with AppHash = " +
                        appEntry.mOwningAppHash +
                        " result = " + result +
                        " branchRulesets.size = " + (branchRulesets == null ? "null " : branchRulesets.size() + " ") +
                        (branchRulesetName == null ? " no dependencies found in branch ruleset " : " dependency found in branch ruleset = " + branchRulesetName + " ") +
                        bri + dri +
                        " for fuaSupport = " + fuaSupport.toString());

            }
        }

    }

    // Assembles a transient rule and builds an AppEntryImpl only for the consolidated log and info
    // logging; nothing is added to the caches or saved. The context path hash is "none", and
    // findOwningApp runs in transient mode, which suppresses its missing-owner warning.
    private GeneratedJava findGeneratedJavaForTransientRule(Object[] ctorArgs, IExecutable aCaller, Assembler aFUA,
            String aPersonalRSName, StringMap aKeyMap, RACommonLog aCommonLog, String scKey)
            throws FirstUseAssemblerException {
        Object generatedJavaInstance = null;
        CpuTimer creationStartTimer = null;
        CpuTimer creationEndTimer = null;
        CpuTimer creationAccumulateTimer = null;
        try {
            creationStartTimer = CpuTimerFactory.acquire();
            Map aReturnMap = getGeneratedJava(ctorArgs, aCaller, aFUA, aPersonalRSName, null, scKey);
            InstanceNameAPI instanceNameAPI = PREngineProvider.getData().getInstanceName();
            generatedJavaInstance = aReturnMap.get("GeneratedJavaInstance");
            if (generatedJavaInstance == null) {
                return null;
            } else {
                FUASupport fuaSupport = (FUASupport) generatedJavaInstance;
                // The rule name is used as returned, not upper-cased; the entry it labels only
                // reaches the logs.
                String ruleName = instanceNameAPI.getRuleName(aKeyMap);
                String insId = null;
                try {
                    insId = instanceNameAPI.getInsIdFromKeys(aKeyMap);
                } catch (BadInputException e) {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Error getting insId for the ruleName:" + ruleName);
                    }
                } catch (BadClassDefinitionException e) {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Error getting insId for the ruleName:" + ruleName);
                    }
                }
                AppInfo appInfo = this.findOwningApp((GeneratedJava) generatedJavaInstance,
                        (IPRThread) aCaller.getThread(), true, insId);
                ClassDefinition cd = this.findOwningClass(
                        aKeyMap.getString("pyClassName"), fuaSupport.getDependentRuleInfos(),
                        PREngineProvider.getData().getClassMap(), insId);

                AppEntryImpl appEntry = new AppEntryImpl(ruleName, aKeyMap.getString("pxObjClass"), cd.getName(),
                        aFUA.getAspect(), appInfo.getHash(), "none", aKeyMap.getString("pyClassName"),
                        appInfo.getTenantIDHash());
                appEntry.setDependenciesFromAssembledClass(fuaSupport);
                appEntry.setAssembledClassName(((FUAManagerImpl) aFUA.getManager()).mJavaName);
                creationEndTimer = CpuTimerFactory.acquire();
                creationAccumulateTimer = CpuTimerFactory.acquire(false);
                creationAccumulateTimer.accumulate(creationEndTimer, creationStartTimer);
                // Elapsed time here runs until after the owner and class lookups, whereas
                // addEntryToMemoryCache stops timing right after assembly.
                appEntry.setEntryCreationElapseTime(creationAccumulateTimer.getWallSeconds());
                appEntry.setOwningAppHash(appInfo.getHash());
                appEntry.setOwningAppVersion(appInfo.getVersion());
                appEntry.setOwningAppName(appInfo.getName());
                if (aCommonLog != null) {
                    aCommonLog.setEntry(appEntry);
                }
                if (oLog.isInfoEnabled()) {
                    this.logGeneratedJavaDetails(aCaller, aFUA, aCaller.getThread(),
                            (IAuthorization) aCaller.getThread().getAuthorization(), appEntry);
                }

                return (GeneratedJava) generatedJavaInstance;
            }
        } catch (IllegalStateException ex) {
            // Wraps the IllegalStateException from findOwningApp and keeps the original as its
            // cause.
            throw new FirstUseAssemblerException(ex.getMessage(), ex);
        } finally {
            CpuTimerFactory.release(creationStartTimer);
            CpuTimerFactory.release(creationEndTimer);
            CpuTimerFactory.release(creationAccumulateTimer);
        }
    }

    // Returns the shared AppCentric stats object that was also passed to the base class.
    @Override
    public AssemblyCacheStats getStats() {
        return mRuleAssemblyStats;
    }

    // Drains the background save queue. It runs only when database caching and background saves
    // are both on, and returns the number of shortcuts saved.
    @Override
    public int saveDatabaseCandidates(Set aObjectsToSave) {
        // When either flag is off, 0 is returned without touching the queue, so queued shortcuts
        // stay queued.
        if (this.mCacheAssemblyInDatabase.get() && this.mEnableBackgroudShortcutSaves) {
            if (!this.mShortcutQueue.isEmpty()) {
                int count = 0;
                AppCentricEntry.Key key = null;
                boolean doSave = false;
                AppShortcutImpl entry = null;

                Lock theLock = null;
                // Captured once, so each iteration's finally restores the requestor's tenant after
                // a multi-tenant save has switched it.
                String tenantId = ((IPRRequestor) ThreadContainer.get().getRequestor()).getTenantName();
                // poll() runs until the queue is empty, so shortcuts offered by other threads
                // while draining are saved in the same call.
                while ((entry = this.mShortcutQueue.poll()) != null) {
                    key = entry.getKey();
                    if (!entry.isEnabled() && oLog.isInfoEnabled()) {
                        oLog.info("Shortcut entry is disabled:" + entry.getEntryKey());
                    }

                    try {
                        // the setting chooses between the read lock and the write lock for these saves
                        theLock = gUseReadLockForPostPulseWrites ? cacheReadWriteLock.readLock(): cacheReadWriteLock.writeLock();
                        theLock.lock();

                        // A shortcut is saved only if it has a key, is still enabled and its key
                        // is still in the memory cache. Invalidated or pruned shortcuts are
                        // discarded without a write.
                        doSave = key != null && entry.isEnabled()
                                && this.mAppCentricAssemblyCache.getShortcutFromCache(key) != null;

                        if (doSave) {
                            // set the tenant name on the requestor in a multi-tenant environment
                            PegaNode node = (PegaNode) ThreadContainer.get().getRequestor().getNode();
                            if (node.isMultiTenantEnvironment()) {
                                // On a multi-tenant node the requestor's tenant is switched to the
                                // shortcut's tenant before save().
                                this.extractAndSetTenantId(entry);
                            }

                            if (entry.save()) {
                                // Counts successful saves only. A failed save is warned about and
                                // the shortcut is not queued again.
                                ++count;
                            } else if (oLog.isWarnEnabled()) {
                                oLog.warn("Couldn't save Shortcut to database cache: " + entry.getEntryKey());
                            }
                        }
                    } finally {
                        ((IPRRequestor) ThreadContainer.get().getRequestor()).setTenantName(tenantId);
                        if (theLock != null) {
                            theLock.unlock();
                            theLock = null;
                        }
                    }
                }

                return count;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    // Maps the shortcut's tenant hash to a tenant name through the session's tenant information
    // cache. An unknown hash selects the "shared" tenant.
    private void extractAndSetTenantId(AppShortcutImpl shortcut) {
        String tenantHash = shortcut.getTenantHash();
        // look up the tenant through the session's tenant information cache
        ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(tenantHash);
        if (tenantInfo != null) {
            ((IPRRequestor) ThreadContainer.get().getRequestor()).setTenantName(tenantInfo.getTenantName());
        } else {
            ((IPRRequestor) ThreadContainer.get().getRequestor()).setTenantName("shared");
        }

    }

    // Preloads shortcuts and assembled classes from the recent rule usage logged for this node, or
    // for the most recently active node when this node's data is too old. oReloadEnabled switches
    // it off. Any failure is logged and ends the reload.
    @Override
    public final void reloadCache(PRThread aThread) {
        Long startTime = System.currentTimeMillis();
        EngineDatabase db = (EngineDatabase) aThread.getDatabase();
        ClipboardPage usageListPage = aThread.createPage("Code-Pega-List", "");
        // The list page returns at most one row, and both RDB queries below read only
        // pxResults(1).
        usageListPage.putString("pyMaxRecords", "1");
        usageListPage.putString("pyObjClass", "Log-RuleUsage");
        int rowCount = 0;
        int globalCount = 0;
        int assembledClassesCount = 0;
        // Zero means 90% of the assembled class cache's target size; for a target of 5000 that is
        // 4500 rows.
        int rowsToProcess = oReloadEntryCount;
        if (!oReloadEnabled) {
            oLog.debug("AppCentric reloadCache processing disabled for this node");
        } else {
            if (rowsToProcess == 0) {
                rowsToProcess = (new Double((double) this.mAssembledClassCache.getSizeTarget() * 0.9)).intValue();
            }
            String nodeToLoad = aThread.getNodePage().getString("pxSystemNodeID");
            oLog.infoForced("Start AppCentric reloadCache processing for node " + nodeToLoad
                    + ". Maximum age in hours for Usage data is " + oReloadEntryAge + ". Maximum rows to load is "
                    + rowsToProcess);

            // Parameter page read by the RDB statements through {reloadCacheRDBParams.*}. The
            // outer finally removes it.
            ClipboardPage rdbParametersPage = aThread.createPage("Log-RuleUsage", "reloadCacheRDBParams");
            rdbParametersPage.putString("pxSystemNode", nodeToLoad);
            rdbParametersPage.putString("pzCacheConfigId", FUAEntryBaseImpl.getAssemblerCacheConfigID());
            rdbParametersPage.putString("pyLabel", "recent");
            try {
                db.executeRDB(
                        "SELECT MAX(pxLastUse) AS \"pxLastUse\" FROM {Class:Log-RuleUsage} WHERE pxSystemNode = {reloadCacheRDBParams.pxSystemNode} AND pyLabel = {reloadCacheRDBParams.pyLabel} ",
                        usageListPage, false, true);
                // No recent usage row for this node ends the reload. The finally still runs and
                // logs zero rows.
                if (usageListPage.getInteger("pxResultCount") <= 0
                        || usageListPage.getString(".pxResults(1).pxLastUse") == null
                        || usageListPage.getString(".pxResults(1).pxLastUse").length() <= 0) {
                    return;
                } else {
                    DateTimeUtils dateUtils = PREngineProvider.getExec().getDateTimeUtils();
                    String curTimestamp = dateUtils.getCurrentTimeStamp();
                    String newestUsageInstance = usageListPage.getString(".pxResults(1).pxLastUse");
                    double hoursOld = dateUtils.dateTimeDifference(newestUsageInstance, curTimestamp, "h");
                    // Example: with oReloadEntryAge 24 and the newest usage 30 hours old, the
                    // cutoff is now minus 24 hours, and nodeToLoad becomes the node of the newest
                    // usage after that cutoff if there is one; otherwise this node is kept.
                    if (hoursOld > (double) oReloadEntryAge) {
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.HOUR, -oReloadEntryAge);
                        rdbParametersPage.putString("pxLastUse", dateUtils.formatDateTimeStamp(cal.getTime()));
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Usage Data is over " + oReloadEntryAge + " hours old. Oldest date to consider is "
                                    + cal.getTime());
                        }

                        // Joins usage, details and shortcut rows for the current config id and the
                        // recent label after the cutoff, newest first. Only the first row is read.
                        db.executeRDB(
                                "SELECT u.pxSystemNode AS \"pxSystemNode\" FROM {Class:Log-RuleUsage} u, {Class:Log-RuleUsage-Details} d, {Class:System-AppCentric-Cache-Shortcut} e WHERE u.pzInsKey = d.pxParentRuleUsageKey AND d.pxAssemblyCacheKey = e.pzEntryKey  AND e.pzCacheConfigId = {reloadCacheRDBParams.pzCacheConfigId} AND u.pxLastUse > {reloadCacheRDBParams.pxLastUse in DateTime} AND u.pyLabel = {reloadCacheRDBParams.pyLabel} ORDER BY u.pxLastUse desc",
                                usageListPage, false, true);
                        if (usageListPage.getInteger("pxResultCount") > 0) {
                            nodeToLoad = usageListPage.getString(".pxResults(1).pxSystemNode");
                            if (oLog.isDebugEnabled()) {
                                oLog.debug("Choosing to load usage data for node id = " + nodeToLoad);
                            }
                        }
                    }

                    // Joins usage rows through usage details to shortcut rows, newest first. The
                    // node id and cache config id are bound as parameters, and the 'recent' label
                    // is written inline.
                    String sql = (new StringBuilder())
                            .append("SELECT u.pxClassName AS \"pxClassName\", e.pzRuleName AS \"pzRuleName\", e.pzRuleType AS \"pzRuleType\", e.pzPrimaryPageClassName AS \"pzClassName\", e.pzAspect AS \"pzAspect\", e.pzAppHash AS \"pzAppHash\" FROM ")
                            .append(getsLogRuleUsage(aThread)).append(" u,")
                            .append(getsLogRuleUsageDetails(aThread)).append(" d,").append(getsAppCachedShortcut(aThread))
                            .append(" e WHERE u.pxSystemNode = ? AND u.pyLabel = '").append("recent")
                            .append("' AND u.pzInsKey = d.pxParentRuleUsageKey AND d.pxAssemblyCacheKey = e.pzEntryKey AND e.pzCacheConfigId = ? ORDER by u.pxLastUse DESC")
                            .toString();
                    ConnectionManager connMgr = PREngineProvider.getData().getConnectionManager();
                    DatabaseConnection con = connMgr.getConnection(connMgr.getBaseDBName(),
                            (IPRThread) aThread, false);

                    try {
                        ((IPRThread) aThread).getMessageEvaluator().setDisableRuleMessage(true);
                        DatabasePreparedStatement ps = con.prepareStatement(sql, null, null, null);

                        try {
                            ps.setString(1, nodeToLoad);
                            ps.setString(2, FUAEntryBaseImpl.getAssemblerCacheConfigID());
                            DatabaseResultSetAPI resultset = ps.executeQuery();
                            if (oLog.isDebugEnabled()) {
                                StringBuilder logMsg = StringBuilderFactory.acquire();
                                logMsg.append("processing query for log_rule_usage and sys_cache_entry data for pzCacheConfigId = "
                                        + FUAEntryBaseImpl.getAssemblerCacheConfigID() + " and pxSystemNodeID = "
                                        + aThread.getNodePage().getString("pxSystemNodeID"));
                                oLog.debug(StringBuilderFactory.exchangeForString(logMsg));
                            }
                            IExecutable baseExecutable = PREngineProvider.getSession().getExecutableInstance((IPRThread) aThread);
                            IStreamBuilderTools streamBuilder = PREngineProvider.getSession().ctorStreamBuilderTools(baseExecutable);
                            // Constructor arguments for the reloaded classes: a stream builder
                            // tools object built for a base executable of this thread.
                            Object[] objArray = ObjectArrayFactory.acquire(streamBuilder);
                            int assembledClassesCountBefore = this.mAssembledClassCache.size();

                            while (resultset.next()) {
                                ++rowCount;
                                // Stops after rowsToProcess rows even if the caches still have
                                // room.
                                if (rowCount > rowsToProcess) {
                                    if (oLog.isDebugEnabled()) {
                                        StringBuilder logMsg = StringBuilderFactory.acquire();
                                        logMsg.append("processing data for log_rule_usage and sys_cache_entry tables for pzCacheConfigId = "
                                                + FUAEntryBaseImpl.getAssemblerCacheConfigID()
                                                + " and pxSystemNodeID = "
                                                + aThread.getNodePage().getString("pxSystemNodeID"));
                                        oLog.debug(StringBuilderFactory.exchangeForString(logMsg));
                                    }
                                    break;
                                }

                                Object generatedJavaClass = null;
                                // Stops as soon as canAddToCache refuses the assembled class
                                // cache.
                                if (!this.canAddToCache(this.mAssembledClassCache)) {
                                    if (oLog.isDebugEnabled()) {
                                        oLog.debug(StringUtils.concat(0,
                                                "Stopped reloading entries becuase Assembled Classes MRU reached target size. Current size is:  ",
                                                Integer.valueOf(this.mAssembledClassCache.size())));
                                    }
                                    break;
                                }

                                String javaClassName = resultset.getString("pxClassName");
                                // Looked up before instantiation, to tell whether this row adds a
                                // class that was not cached yet.
                                AssembledClassEntry ace = this.getAssembledClassEntry(javaClassName);
                                try {
                                    // A failing or null instantiation skips the row without
                                    // loading its shortcut.
                                    generatedJavaClass = this.getAssembledClassInstance(aThread, javaClassName, objArray,
                                            false, null);
                                } catch (Exception e) {
                                     if (oLog.isDebugEnabled())
                                     {
                                         oLog.debug(StringUtils.concat(0, "Error during class reload, skipping entry: ", javaClassName));
                                     }
                                    continue;
                                }

                                if (generatedJavaClass == null) {
                                    if (oLog.isDebugEnabled()) {
                                        oLog.debug(StringUtils.concat(0,
                                                "Reloaded class couldn't be instantiated, skipping entry: ", javaClassName));
                                    }
                                    continue;
                                }

                                if (ace == null) {
                                    // Counts classes that were not cached before. The count is
                                    // recomputed from the cache size after the loop.
                                    ++assembledClassesCount;
                                }

                                String ruleName = resultset.getString("pzRuleName");
                                String ruleType = resultset.getString("pzRuleType");
                                String className = resultset.getString("pzClassName");
                                String aspect = resultset.getString("pzAspect");
                                String appHash = resultset.getString("pzAppHash");
                                AppEntryBaseImpl.AppCentricShortcutKey shortcutKey = new AppEntryBaseImpl.AppCentricShortcutKey(
                                        ruleName, ruleType, className, aspect, appHash);
                                // Loads the shortcut row by its key. Only loaded shortcuts are
                                // counted, cached, indexed and typed UNKNOWN, which findFromShare
                                // later vets.
                                AppCentricEntry shortcut = AppShortcutImpl.load(shortcutKey, true, true);
                                if (shortcut != null) {

                                // Stops when the shortcut cache reaches its target size.
                                if (this.mAppCentricAssemblyCache.getShortcutCacheSize() < this.mAppCentricAssemblyCache.getShortcutCacheTargetSize())
                                {
                                    ++globalCount;
                                    // reloaded shortcuts have no entry type yet, so give them one
                                    ((AppShortcutImpl)shortcut).setEntryType(AppCentricEntry.EntryType.UNKNOWN);
                                    shortcut.setDependenciesFromAssembledClass((FUASupport)generatedJavaClass);
                                    this.mAppCentricAssemblyCache.addShortcutToCache(shortcut);
                                    this.addObjectToRuleIndex(shortcut.getRulesUsed(), shortcut, false);
                                    this.addEntryToNameIndex(shortcut);
                                }
                                    else
                                {
                                    if (oLog.isDebugEnabled()) {
                                        oLog.debug(StringUtils.concat(
                                                0,
                                                "Stopped reloading shortcuts becuase shortcut MRU reached target size. Current size is:  ",
                                                Integer.valueOf(this.mAppCentricAssemblyCache.getShortcutCacheSize())));
                                    }
                                    break;
                                }
                                }
                            }

                            ObjectArrayFactory.release(objArray);
                            // Replaces the per-row counter with the actual growth of the assembled
                            // class cache.
                            assembledClassesCount = this.mAssembledClassCache.size() - assembledClassesCountBefore;
                        } finally {
                            try {
                                ps.close();
                            } catch (SQLException ex) {
                                oLog.warn("Problem closing a statement after loading entries: " + ex.getMessage(),
                                        ex);
                            }

                        }
                    } finally {
                        connMgr.returnConnection(con);
                        ((IPRThread) aThread).getMessageEvaluator().setDisableRuleMessage(false);
                    }
                }
            } catch (Exception ex) {
                // Any exception that escapes the per-row handling aborts the reload. The finally
                // removes the parameter page and logs the counts.
                oLog.error("Caught exception during AppCentric Assembly Cache reload: " + ex.getMessage(), ex);
                return;
            } finally {
                aThread.removePage("reloadCacheRDBParams");
                oLog.infoForced("End of reload processing, loaded " + rowCount + " rows, elapsed time is "
                        + (System.currentTimeMillis() - startTime) + " milliseconds.");
                oLog.infoForced("reload added " + assembledClassesCount + " assembledClasses " + globalCount
                        + " shortcuts.");
            }
        }
    }

    /**
     * return list of declarative classes used by shortcuts that exist in the database cache
     *
     * @param aThread the thread whose database is queried
     * @return the class names with their ancestors, or null if the cache tables are not available
     */
    @Override
    public Set<String> getListOfClassesToPreLoad(IPRThread aThread) {
        // Returns null if the AppCentric table names cannot be resolved. Otherwise it returns the
        // distinct primary page classes of all stored shortcuts plus what the ancestor iterator
        // yields for each.
        if (!doesAcTablesExist()) {
            oLog.infoForced("skipping preload of referenced Declarative Classes because database classes are not available");
            return null;
        } else {
            Set<String> resultSet = null;
            String sql = "select DISTINCT pzPrimaryPageClassName as \"pzPrimaryPageClassName\" from {Class:System-AppCentric-Cache-Shortcut} where pzPrimaryPageClassName IS NOT NULL";

            try {
                ClipboardPage listPage = aThread.createPage("Code-Pega-List", "");
                listPage.putString("pyMaxRecords", "0");
                listPage.putString("pyObjClass", "System-AppCentric-Cache-Entry");
                EngineDatabase db = (EngineDatabase) aThread.getDatabase();
                // With pyMaxRecords 0 on the list page, the returned count bounds the loop over
                // pxResults, which is 1-based.
                int count = db.executeRDB(sql, listPage, false, true);
                resultSet = new HashSet<>(count);
                ClipboardProperty pxResultsProp = listPage.getProperty("pxResults");

                for (int i = 1; i <= count; ++i) {
                    ClipboardPage resultPage = pxResultsProp.getPageValue(i);
                    String primaryPageClassName = resultPage.getString("pzPrimaryPageClassName");
                    // Classes unknown to this database are skipped.
                    if (aThread.getDatabase().getClassDef(primaryPageClassName) != null) {
                        Iterator classIter = PREngineProvider.getData().getClassMap()
                                .getAncestorIter(primaryPageClassName, primaryPageClassName.toUpperCase());
                        while (classIter.hasNext()) {
                            resultSet.add(((EngineClassDefinition.I) classIter.next()).getName());
                        }
                    }
                }
            } catch (DatabaseException dbEx) {
                // A DatabaseException is logged and the set built so far is returned. The result
                // is null if the exception came before the set was created.
                oLog.error("Caught DatabaseException while trying to get classes from shortcuts " + dbEx.getMessage(),
                        dbEx);
            }

            return resultSet;
        }
    }

    public final AppCentricAssemblyCache getRAAppCentricAssemblyCache() {
        return mAppCentricAssemblyCache;
    }

    // Control use of immediate cache saves - smartsystem setting "fua/enablebackgroundshortcutsaves
    public boolean setEnableImmediateCacheSaves(boolean aValue) {
        // Stores the inverse of aValue and returns the stored background flag, so the return value
        // is the negation of aValue.
        mEnableBackgroudShortcutSaves = !aValue;
        return mEnableBackgroudShortcutSaves;
    }

    // True when shortcuts are saved on the calling thread rather than queued.
    public boolean isEnableImmediateCacheSaves() {
        return !mEnableBackgroudShortcutSaves;
    }

	// Finds the application that owns an assembly by matching dependency rulesets against each
	// application down the built-on chain.
	private  AppInfo findOwningApp(GeneratedJava generatedJava,
			IPRThread forUserThread, boolean isTransientImpl, String insId) throws IllegalStateException {

		DependentRuleInfo[] dependentRuleInfos = ((FUASupport) generatedJava).getDependentRuleInfos();
		if (dependentRuleInfos == null || dependentRuleInfos.length == 0) {
			throw new IllegalArgumentException("The array of DependentRuleInfo should not be empty.");
		}
		// Parses version strings with two-digit fields at fixed positions: "07-10-05" gives major
		// 7, minor 10, patch 5, and "07-10" leaves patch at -1. A field that fails to parse stops
		// parsing and leaves it and the later fields at -1.
		class Version {
			int major;
			int minor;
			int patch;
			Version(String s) {
				major = minor = patch  = -1;
				try {
					if (s != null) {
						if (s.length() >= 2) {
							major = Integer.parseInt(s.substring(0, 2));
						}
						if (s.length() >= 5) {
							minor = Integer.parseInt(s.substring(3, 5));
						}
						if (s.length() >= 8) {
							patch = Integer.parseInt(s.substring(6, 8));
						}
					}
				} catch (Exception e) {
					if (oLog.isWarnEnabled()) {
						oLog.warn("Version string format is incorrect. Version = " + s);
					}
				}
			}
			/**
			 * True when this application ruleset version covers the dependency's version. A -1 on
			 * either major, or on this minor or patch, matches anything; a higher minor covers any
			 * patch; an equal minor needs this patch >= the other's. Example: 07-10-05 covers
			 * 07-10-03 and 07-08-09 but not 07-11-01 or 08-01-01.
			 */
			public boolean cover(Version other) {
				if (this.major == -1) return true;
				if (other.major == -1) return true;
				if (this.major != other.major) return false;
				if (this.minor == -1) return true;
				if (this.minor > other.minor) return  true;
				if (this.minor < other.minor) return false;
				if (this.patch == -1) return true;
				if (this.patch >= other.patch) return true;
				return false;
			}
		}
		// Keyed by ruleset name, so when two dependencies share a ruleset the later one's version
		// replaces the earlier. Only inlined rule types and dependencies on the requested instance
		// are kept.
		Map<String, Version> depRulesets = new HashMap<String, Version>();
		for (DependentRuleInfo dri : dependentRuleInfos) {
			// Dependencies without a ruleset name are ignored.
			String rulesetName= dri.getRulesetName();
			if (rulesetName == null || rulesetName.length() == 0) continue;
            if (FUAHelperImpl.getInstance().isInlinedRuleType(dri.getRuleType()) || insId.equals(dri.getInsId())) {
				depRulesets.put(rulesetName, new Version(dri.getRulesetVersion()));
			}
		}
        AppInfo appInfo;
        IAuthorizationContext ctx = ((IAuthorization) forUserThread.getAuthorization()).getContext();
        AppInfo topAppInfo = ctx.getAppInfo();
        appInfo = topAppInfo;
        //
        // If rule being executed has personal rules, then top application on stack must be personal application;
        // if this is NOT personal application we throw illegal state exception to caller
        //
        if (((FUASupport) generatedJava).hasPersonal()) {
        	// A rule with personal dependencies must run in a personal top application; otherwise
        	// IllegalStateException is thrown, which addEntryToMemoryCache converts.
        	if (appInfo.getAppType() == AppInfo.AppType.Personal) {
        		return appInfo;
        	} else {
        		oLog.error("Personal application is not top application in stack but rule being executed contains one or more personal rules");
        		throw new IllegalStateException("Personal application is not top application in stack but rule being executed contains one or more personal rules");
        	}
        }
        //Find the owning app for the instance.
        while (true) {
        	// Returns the first application, going from the top down the built-on chain, that has
        	// any ruleset whose version covers the recorded dependency version for that name.
        	for (Iterator<RuleSetSpecification> iter = appInfo.getRuleSets().iterator(); iter.hasNext();) {
        		RuleSetSpecification rss = iter.next();
        		if (rss == null) continue;
        		if (depRulesets.get(rss.getName()) != null) {
        			Version ver = new Version(rss.getVersionString());
        			if (ver.cover(depRulesets.get(rss.getName())))  {
        				return appInfo;
        			}
        		}
        	}
        	appInfo = appInfo.getBuiltOn();
        	// Reaching the end of the chain without a match returns the top application, with a
        	// warning unless the assembly is transient.
        	if (appInfo == null) {
        		if (!isTransientImpl) {
                    StringBuilder msg = StringBuilderFactory.acquire();
                    msg.append(0).append("findOwningApp() failed to find the owning app for application:")
                        .append(ctx.getApplicationKey()).append(", AccessGroup:")
                        .append(ctx.getAccessGroupName()).append(", Ruleset list:")
                        .append(ctx.getRuleSetList());
                    oLog.warn(StringBuilderFactory.exchangeForString(msg));
                }

        		return topAppInfo;
        	}
        }
    }

	// Chooses the owning class. It is @baseclass if every non-explicit dependency is classless;
	// otherwise the qualifying dependency class earliest in the requested class's ancestor list;
	// otherwise the requested class itself.
	private ClassDefinition findOwningClass(String requestClassName,
			DependentRuleInfo[] dependentRuleInfos, ClassMap classMap, String insId) throws FirstUseAssemblerException {
		if (dependentRuleInfos == null || dependentRuleInfos.length == 0) {
			throw new IllegalArgumentException("The array of DependentRuleInfo should not be empty.");
		}

		try {

			EngineClassDefinition.I cdRequested = classMap
					.getDef(requestClassName);
			// Case-insensitive set of the requested class and all its ancestors, used to filter
			// inline dependencies.
			Set<String> allAncestors = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			allAncestors.add(requestClassName);
			allAncestors.addAll(cdRequested.getAllAncestorClasses());

			List ancestors = cdRequested
					.getAllAncestorClassesListWithoutDuplicates();
			EngineClassDefinition.I tmp = null;
			// index starts past the end, meaning nothing has been chosen yet. indexOf gives -1 for
			// a class missing from the list, which beats every real position.
			int index = ancestors.size();

			//if all non-explicit dependentRuleInfos reference classless inline rules
			//then return the baseclass
			boolean isClassless = false;
			// isClassless ends true only if every non-explicit dependency is classless. With only
			// explicit dependencies it stays false.
			for (DependentRuleInfo dInfo : dependentRuleInfos) {
				//consider only non-explicit inline rules
				if (!dInfo.isExplicitInlineClassFlag()) {
					isClassless = DependentRuleInfo.isClassless(dInfo.getAppliesToClass());
					if (!isClassless)
						break;
				}

			}
			if (isClassless) {
				// The @baseclass definition is returned directly.
				return classMap.getDef("@baseclass");
			}

			for (DependentRuleInfo dri : dependentRuleInfos) {
				//we don't need to care about the explicit inline classes
				if (dri.isExplicitInlineClassFlag())
					continue;
				String aClassName = dri.getAppliesToClass();
				if(DependentRuleInfo.isClassless(aClassName)) continue;
				// Inline dependencies count only if their class is among the requested class's
				// ancestors. Other dependencies count only if they belong to the same instance.
				if (FUAHelperImpl.getInstance().isInlinedRuleType(dri.getRuleType())) {
					// For the inline rules, we only care about inline rules with the right ancestor class.
					if (!allAncestors.contains(aClassName))
					continue;
				}

				else {
					// For the class associated rules, we only need to consider the one associated with the container instance.
					String depInsId = dri.getInsId();
					if(!insId.equals(depInsId)){
						continue;
					}
				}
				EngineClassDefinition.I cd = classMap
						.getDef(aClassName);
				if(cd == null) {
					if (oLog.isWarnEnabled()) {
						oLog.warn("findOwningClass: Could not find ClassDefinition for Dependency rule name = "
                              + dri.getRuleName() + " has AppliesToClass of " + aClassName);
   				    }
   				    continue;
				}

				// A dependency class that is not an ancestor of the requested class is skipped.
				if (!cd.isAncestorOf(cdRequested)) {
					continue;
				}

				int tmpIndex = ancestors.indexOf(cd.getName());
				// Example: ancestors [B, A, @baseclass], with qualifying dependencies on A (index
				// 1) and B (index 0), choose B.
				if (tmpIndex < index) {
					index = tmpIndex;
					tmp = cd;
				}
			}

			if (tmp == null) {
				// With no qualifying dependency, the requested class owns the assembly.
				return (ClassDefinition) cdRequested;
			} else {
				return (ClassDefinition) tmp;
			}

		} catch (BadClassDefinitionException e) {
			oLog.error(
				"Error in retrieving a class definition in findOwningClass.", e);

			// Class lookup failures become FirstUseAssemblerException with the cause kept.
			throw new FirstUseAssemblerException(
				"Error in retrieving a class definition in findOwningClass.", e);
		}
	}

	// Looks for an existing assembly that can serve this request via
	// AppShortcutImpl.getInferredACCacheShortcut. On a match it loads the class, records a new
	// shortcut (shared if vetted, otherwise for the shortcut-owning application) and returns the
	// instance; otherwise it returns null.
	private GeneratedJava inferGeneratedJavaFromExistingEntry(Object[] ctorArgs,
		IExecutable aCaller, Assembler aFUA, String cacheId, String personalRSName,
        String ruleNameUpper, ClassDefinition requestClassCD,
        AppInfo topLevelApp, PRThread thread, AppInfo appInfoBelvaRex,
        String reusableKey) throws FirstUseAssemblerException {
		GeneratedJava generatedJavaInstance = null;
		StringMap keyMap = aFUA.getKeys();

		// infer class time.
		CpuTimer inferStartTimer = null;
		CpuTimer inferEndTimer = null;
		CpuTimer inferAccumulateTimer = null;
		
		AppShortcutImpl[] inferredShortcuts = null;
		try {

			// This check only logs. The query below is guarded by a second check, so missing
			// tables lead to no shortcuts and a null return.
			if (doesAcTablesExist()==false) {
				oLog.infoForced("Skipping inferring because one of the required database classes does not exist");	
			}

			if (oLog.isDebugEnabled()) {
				oLog.debug("inferGeneratedJavaFromExistingEntry(), keyMap.getString(pxObjClass)" + keyMap.getString("pxObjClass")
                    + " instanceNameAPI.getRuleName(keyMap)=" + ruleNameUpper
                    + " keyMap.getString(pyClassName)=" +  keyMap.getString("pyClassName"));
        	}
            inferStartTimer = CpuTimerFactory.acquire();

			List<String> listClasses = requestClassCD.getAllAncestorClassesListWithoutDuplicates();
			// The requested class is placed first, followed by its ancestors, and the list is
			// passed to the inference query.
			listClasses.add(0, requestClassCD.getName());	// include the requested class itself ahead of its ancestors

		    if (doesAcTablesExist()==true) {
                if (isCachingAssemblyToDatabase()) {
                    inferredShortcuts = (AppShortcutImpl[])
                    AppShortcutImpl.getInferredACCacheShortcut(ctorArgs, aCaller, aFUA,
                            thread, keyMap.getString("pxObjClass"), ruleNameUpper,
                            requestClassCD.getName(), aFUA.getAspect(),
                            topLevelApp.getHash(), listClasses, appInfoBelvaRex, mEnableDistributedAA4Branch);
                }
                else if (oLog.isDebugEnabled()) {
                    oLog.debug("SEVERE skipping assembly avoidance because " +
                            "fuacache/enabledatabasecache is configured to False. This is not a recommended configuration!");
                }
		    }


            // Slot 0 is the application shortcut candidate and slot 1 the instance shortcut that
            // may be shared. Without slot 0, nothing is inferred.
            if (inferredShortcuts == null || inferredShortcuts[0] == null) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("inferGeneratedJavaFromExistingEntry(), No app shortcut is inferred by the query. objClass="
						+ keyMap.getString("pxObjClass")
						+ " Rule Name=" + ruleNameUpper + " classname=" +
						 keyMap.getString("pyClassName"));
                }
	    		//No app shortcut could be inferred; return null
	    		return null;
	    	}

			// load the class generated by the existing shortcut
			String className = inferredShortcuts[0].getAssembledClassName();
			if (className !=null) {
				generatedJavaInstance = (GeneratedJava) getAssembledClassInstanceWithDatabaseLookup(className,
				        aFUA, aCaller,
						ctorArgs, reusableKey);

				// The inferred class could not be loaded, so null is returned and nothing is
				// recorded.
				if (generatedJavaInstance==null) {
					if (oLog.isWarnEnabled()) {
						oLog.warn("inferGeneratedJavaFromExistingEntry(), Inferred entry could not be used because class not found:  EntryKey=" + inferredShortcuts[0].getKey().toString() + " ImplementationKey=" + inferredShortcuts[0].getImplementationKey() + " PrimaryPageClassName=" + inferredShortcuts[0].getPrimaryPageClassName() + " AssembledClassName=" + className + " cacheId=" + cacheId);

					}
					//Clear this entry, because the assembled class could not be found.
					inferredShortcuts[0] = null;
					return null;
				}
			}

			// The cost of inference, from the start timer to here, becomes the new shortcuts'
			// creation time.
			inferEndTimer = CpuTimerFactory.acquire();
	        inferAccumulateTimer = CpuTimerFactory.acquire(false /* enabled */);
	        inferAccumulateTimer.accumulate(inferEndTimer, inferStartTimer);

            // do the extra steps that need to be done for instance shortcuts
			boolean useShare = false;
			// Operator id from the requestor page, used by addShortcutToDatabase to choose between
			// an immediate and a queued save.
			String operatorID = aCaller.getRequestor().
                getRequestorPage().getString("pxUserIdentifier");
            // The instance shortcut is shared only when the BelvaRex application is known and the
            // shortcut passes vetting. Otherwise the app shortcut in slot 0 is recorded instead.
            if (inferredShortcuts[1] != null && appInfoBelvaRex != null) {
            	//set important information for instance shortcut
            	inferredShortcuts[1]
                                      .setOwningAppHash(appInfoBelvaRex.getHash());
            	inferredShortcuts[1].setOwningAppName(appInfoBelvaRex.getName());
            	inferredShortcuts[1].setOwningAppVersion(appInfoBelvaRex
							.getVersion());

            	inferredShortcuts[1].setDependenciesFromAssembledClass((FUASupport) generatedJavaInstance);

            	inferredShortcuts[1].setUseCount(1);
            	inferredShortcuts[1].setEntryCreationElapseTime(inferAccumulateTimer
							.getWallSeconds());

            	// see if this entry needs to have a time based expiration set for it
	            inferredShortcuts[1] = (AppShortcutImpl) checkExpiration(inferredShortcuts[1]);

            	if (inferredShortcuts[1] != null) {//check the key elements are reasonable
            		useShare = vetPegaRuleShortcutForShare(inferredShortcuts[1],
									appInfoBelvaRex, aFUA, aCaller, ctorArgs, thread,
									(FUASupport) generatedJavaInstance, reusableKey);

            		if (useShare) {
            			mRuleAssemblyStats.mNumShortcutWrittenToDB.getAndIncrement();
          				// A vetted shared shortcut is saved or queued and then cached, and the
          				// application shortcut below is skipped.
          				addShortcutToDatabase(inferredShortcuts[1], operatorID);
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("inferGeneratedJavaFromExistingEntry(), " + "Assembly avoided " // NOPMD
                                            + "as an app shortcut was inferred and class can be " + "loaded " // NOPMD
                                            + "Found entry.getEntryKey=" // NOPMD
                                            + inferredShortcuts[1].getKey().toString() // NOPMD
                                            + " entry.getImplementationKey=" // NOPMD
                                            + inferredShortcuts[1].getImplementationKey() // NOPMD
                                            + " entry.getPrimaryPageClassName=" // NOPMD
                                            + inferredShortcuts[1].getPrimaryPageClassName()); // NOPMD
                        }
          				addShortcutToMemoryCache(inferredShortcuts[1]);
            		}
                }
            }

            // set important information for the app shortcut
            if (!useShare) {
            	// The application shortcut is counted as written before the expiration check, so
            	// an expired one is counted but neither saved nor cached.
            	inferredShortcuts[0].setDependenciesFromAssembledClass((FUASupport) generatedJavaInstance);
            	inferredShortcuts[0].setEntryCreationElapseTime(inferAccumulateTimer.getWallSeconds());
            	inferredShortcuts[0].setUseCount(1);
            	AppInfo owner = getShortcutOwningApp(thread);
            	inferredShortcuts[0].setOwningAppHash(owner.getHash());
            	inferredShortcuts[0].setOwningAppName(owner.getName());
            	inferredShortcuts[0].setOwningAppVersion(owner.getVersion());

            	// Update statistic
            	mRuleAssemblyStats.mNumShortcutWrittenToDB.getAndIncrement();

            	// see if this entry needs to have a time based expiration set for it
            	inferredShortcuts[0] = (AppShortcutImpl) checkExpiration(
                        inferredShortcuts[0]);

            	if (inferredShortcuts[0] != null) {
            		// add this new entry to the database
            		addShortcutToDatabase(inferredShortcuts[0], operatorID);

                    if (oLog.isDebugEnabled()) {
                        oLog.debug("inferGeneratedJavaFromExistingEntry(), " + "Assembly avoided " // NOPMD
                                        + "as an app shortcut was inferred and class can be " + "loaded " // NOPMD
                                        + "Found entry.getEntryKey=" // NOPMD
                                        + inferredShortcuts[0].getKey().toString() // NOPMD
                                        + " entry.getImplementationKey=" // NOPMD
                                        + inferredShortcuts[0].getImplementationKey() // NOPMD
                                        + " entry.getPrimaryPageClassName=" // NOPMD
                                        + inferredShortcuts[0].getPrimaryPageClassName()); // NOPMD
                    }

                    // Save the new entry to the cache
                    addShortcutToMemoryCache(inferredShortcuts[0]);
            	}
            }
        } finally {
            CpuTimerFactory.release(inferStartTimer);
            CpuTimerFactory.release(inferEndTimer);
            CpuTimerFactory.release(inferAccumulateTimer);
        }

		// Reached only after an inferred shortcut was found and its class either loaded or had no
		// class name. The early returns above skip finishCtor.
		aFUA.finishCtor(aCaller, (requestClassCD != null) ? requestClassCD.getName() : null);
		return generatedJavaInstance;
	}

	//Perform the actual DB write
	private void addShortcutToDatabase(AppShortcutImpl aShortcut, String aOperatorID) {

        // save immediately when background saves are off or for the static assembler operator,
        // otherwise queue the shortcut for a background save
        if (! mEnableBackgroudShortcutSaves
            || (aOperatorID != null
                && "StaticAssembler@lanritec.com".equals(aOperatorID))) {
            // Saved synchronously on this thread when background saves are off or the operator id
            // equals the fixed static-assembler id. Otherwise the shortcut is queued for
            // saveDatabaseCandidates after a later pulse.
            aShortcut.save();
        } else {
            pullObjectsForDBSaves(aShortcut);
        }
	}

	//Perform write on in-memory cache
	private void addShortcutToMemoryCache(AppShortcutImpl aShortcut) { //NOPMD

        // With database caching off, the shortcut is not cached in memory at all, so later finds
        // miss it.
        if (isCachingAssemblyToDatabase()) {

            //------------------add the entry to the memory cache
            AppShortcutImpl bShortcut = (AppShortcutImpl) mAppCentricAssemblyCache.addShortcutToCache(aShortcut);
            if (oLog.isDebugEnabled()) {
                oLog.debug("added a shortcut with key " + ((AppCentricEntry)bShortcut).getEntryKey() + " to the cache...");
            }

            // add shortcut to other indices so that the pulse can update if needed
            addObjectToRuleIndex(((AppCentricEntry)bShortcut).getRulesUsed(), bShortcut, true);

            // add shortcut to name index
            addEntryToNameIndex( bShortcut );

            if (isEnablePulseFeatures()) {
                //------------------determine if entry can be set for time based expiration
                // save this entry in a queue so that the expiration settings can be confirmed
                // when the pulse arrives
                mExpirationCheckList.put(bShortcut, bShortcut);
                if (oLog.isDebugEnabled()) {
                    oLog.debug("added a shortcut with key " + ((AppCentricEntry)bShortcut).getEntryKey() + " to"
                    		+ " the expiration queue...");
                }
            }
        }
        else {
            if (oLog.isDebugEnabled()) {
                oLog.debug("SEVERE: not writing shortcuts to db because of " +
                		"configuration for fuacache/enabledatabasecache");
            }
            return;
        }
	}

	@Override
    protected void pruneEntries() {
		// nothing to implement here
	}

	// log a warning message
	private void logSkipInvalidationMessage(String entryType, String implClassName, String ruleName, String ruleType, String reason) {

        // Builds the warning only when warn logging is on. It names the entry kind, its key or
        // class, the rule, and the filter's reason.
        if (oLog.isWarnEnabled()) {
            StringBuilder logMsg = StringBuilderFactory.acquire();
            logMsg.append("Skipping invalidation of cached ")
				.append(entryType)
				.append(" ").append(implClassName)
                .append(" for Rule ").append(ruleName)
                .append(" of type ").append(ruleType)
                .append(" because ").append(reason);
            oLog.warn(StringBuilderFactory.exchangeForString(logMsg));
        }
    }

	// Pulse entry point by instance key. It rejects a null class or an empty key, derives the
	// family key, and calls noteChangeInternal with fromPulse false, so invalidated keys are
	// recorded for the 60-second skip in find.
	@Override
    public void noteChange(ClassDefinition  aClass , String aInsKey,
                           boolean isDelete)
			throws BadClassDefinitionException, BadInputException {

		// The keys are derived from the instance key before the input checks below.
		StringMap keys = PREngineProvider.getData().getInstanceName().getKeysFromRuleInsKey(aInsKey);

		// expect valid inputs!!
		if((aClass == null) || (aInsKey == null) ||(aInsKey.length() == 0)) {
			return;
		}

		String objClass= aClass.getName();
		if (oLog.isDebugEnabled()) {
			oLog.debug("noteChange (pulse): " + objClass + "; " + aInsKey );
		}

		// A filter built from the changed rule's keys lets noteChangeInternal skip entries the
		// filter reports as unaffected.
		AssemblyInvalidationFilter invalidationFilter = mInvalidationFilterFactory.create(keys);
		noteChangeInternal(getFamilyKeyFromInsKey(aClass, aInsKey, null), null, keys, invalidationFilter,
			isDelete, false);
	}

	// Entry point by family key. A missing pxObjClass is logged, except for the two family
	// prefixes tested, and noteChangeInternal still returns early for it once it finds dependents.
	@Override
    public void noteChange(String aFamilyKey, String aPersonalRuleSet, StringMap aKeys, boolean isDelete, boolean fromPulse) {

		// expect valid inputs!!
		if((aFamilyKey == null) || (aFamilyKey.length() == 0)) {
			return ;
		}

		// Rule type from the family key, used only for the debug line.
		String objClass= FUAHelperImpl.getInstance().getClassNameFromFamilyKey(aFamilyKey);
		if (oLog.isDebugEnabled()) {
			oLog.debug("noteChange (pulse): " + objClass + "; " + aFamilyKey + (aPersonalRuleSet==null ? "" : (" in " + aPersonalRuleSet) ));
		}

		if ((aKeys.getString("pxObjClass") == null || aKeys.getString("pxObjClass").length() == 0)
			&& !aFamilyKey.startsWith("System-CachedConclusion")
			&& !aFamilyKey.startsWith("System-Declare-Changes"))
               {
			oLog.infoForced("Found null pxObjClass in aKeys StringMap when the pulse calls noteChange() for familyKey = " + aFamilyKey);
			oLog.debug("Found null pxObjClass in aKeys StringMap" + aKeys.toString() );

		}

		AssemblyInvalidationFilter invalidationFilter = mInvalidationFilterFactory.create(aKeys);
		noteChangeInternal(aFamilyKey, aPersonalRuleSet, aKeys, invalidationFilter, isDelete, fromPulse);
	}

    // Looks up the family key "objClass:familyName" in mRuleIndex and returns the class name of
    // the last AssembledClassEntry iterated, or null.
    public String getAssembledClassName(StringMap aKeys) {
        String objClass = aKeys.getString("pxObjClass");
        String familyKey = StringUtils.concat(0, objClass, ":", getFamilyName(aKeys));
        AssembledClassEntry entry = null;
        Set<Object> dependentObjectsSet = mRuleIndex.get(familyKey);
        if (dependentObjectsSet != null) {
            for (Object o : dependentObjectsSet) {
                if (o instanceof AssembledClassEntry) {
                    entry = (AssembledClassEntry) o;
                }
            }
        }
        return (entry == null) ? null : entry.getAssembledClassName();
    }

  /**
   * Invalidates the cached shortcuts and assembled classes that depend on the changed rule.
   *
   * @param aFamilyKey
   * @param aRuleSet
   * @param aKeys
   * @param aInvalidationFilter - The Filter we pass into the assembly Cache to filter our some invalidations.
   * @param isDelete - True if the assembledClass is being deleted from the database. False otherwise. This method
   *          does not look at this parameter.
   * @param fromPulse True if invocation is from the pulse message else false
   */
  @Override
  protected void noteChangeInternal(String aFamilyKey, String aRuleSet, StringMap aKeys,
      AssemblyInvalidationFilter aInvalidationFilter, boolean isDelete, boolean fromPulse)
  {
    // Invalidates in-memory items that depend on the changed rule, in two phases under the write
    // lock. First come the shortcuts listed under the family key, then assembled class entries
    // together with every shortcut naming them. The results feed the invalidation history, the
    // stats and a summary log.
    if (oLog.isDebugEnabled())
    {
      oLog.debug("noteChangeInternal(): aFamilyKey=" + aFamilyKey + " aRuleSet=" + aRuleSet + " aKeys=" + aKeys);
    }

    
	// Keeps the local invalidation map small: more than 200 records triggers the same trim the
	// pulse performs.
	if (mInvalidatedRuleThisNode.size() > 200) {
		cleanUpInvalidatedRuleThisNode();
	}

	// aKeys contains details about the changed rule. This method is used for both
	// invalidaiton and
	// for our invalidation history.
	String ruleName = null;
	// Example: pyRuleName "MyAct" gives "MYACT". Without it, family key "Rule-Obj-Activity:MyAct"
	// gives "MyAct", with its case unchanged.
	if (aKeys.getString("pyRuleName") != null) {
		ruleName = aKeys.getString("pyRuleName").toUpperCase();
	} else {
		// Without a rule name, take the name part of the family key.
		ruleName = aFamilyKey.substring(aFamilyKey.indexOf(':') + 1);
	}
	// ruleType comes from the family key, not from aKeys.
	String ruleType = FUAHelperImpl.getInstance().getClassNameFromFamilyKey(aFamilyKey);

    String depName = aFamilyKey;

    boolean changedRuleIsInPersonalRuleSet = false;
    // A ruleset name containing '@' counts as personal, which clears the checked-out rules cache.
    if (oPersonalRulesetInvalidationEnabled && aRuleSet != null)
    {
      changedRuleIsInPersonalRuleSet = (aRuleSet.indexOf('@')>=0);
    }
    if (changedRuleIsInPersonalRuleSet==true)
    {
      clearCheckedOutRulesCache();
    }

    // Dependents are indexed under the family key. If there are none, nothing cached uses the
    // rule.
    Set<Object> dependentObjectsSet = mRuleIndex.get(depName);
    if (dependentObjectsSet == null)
    {
      // If there is no dependent then short circuit quickly
      if (oLog.isDebugEnabled())
      {
        oLog.debug("noteChange(): No family set found for '" + depName + "'");
      }
      return;
    }

    // Without pxObjClass nothing is invalidated; the code below reads it for the
    // System-Declare-Changes test.
    if (aKeys.getString("pxObjClass") == null || aKeys.getString("pxObjClass").length() == 0)
    {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("noteChangeInternal(): No pxObjClass (ruleType of rule that is changing) was found in StringMap '" + aFamilyKey + "'");
        }
        return;
    }

    ReadWriteLockUpgrade upgradedWriteLock = null;
    Object[] depObjArray = null;

    try
    {
      // Taken through ReadWriteLockUpgrade. It waits for every find holding the read lock and
      // keeps new ones out until the finally releases it.
      upgradedWriteLock = ReadWriteLockUpgrade.acquireWriteLock(cacheReadWriteLock);

      int origNumEntries = dependentObjectsSet.size();

      // Use an array so we dont have to worry about CME's
      depObjArray = ObjectArrayFactory.acquire(origNumEntries);
      // Quick copy to outside of this family set
      dependentObjectsSet.toArray(depObjArray);

      // Prepare the cache that will be used to store transient information about this
      // current invalidation.
      // Then Emit that info at the end of the processing.
      RACommonLog commonLog = null;
      if (oLogConsolidated.isDebugEnabled())
      {
        commonLog = new RACommonLog("noteChangeInternal");
      }

      int numClassesDropped = 0;
      int numShortCutDropped = 0;

      PRThread thread = ThreadContainer.get();
      IAuthorization authorization = (IAuthorization) thread.getAuthorization();

      // Put ACEs here so it will be removed from mAssembledClassCache after iterating depObjArray
      Set<AssembledClassEntry> candidateAceToRemove = new HashSet<AssembledClassEntry>();
      // Counts invalidated items per assembled-rule description for the summary log.
      Map<String, Integer> invalidatedRules = new HashMap<>(origNumEntries);

      // keep track of what got invalidated as a result of this invocation of noteChange
      ArrayList<InvalidatedRuleInfo> dependentRulesList = new ArrayList<InvalidatedRuleInfo>();
      InvalidatedRuleInfo changedRuleInfo = new InvalidatedRuleInfo();
      // If the change came from system declare-changes then use pxRuleKey from
      // aKeys, else use pzInsKey
      if ((aKeys.getString("pxObjClass").equals("System-Declare-Changes")))
      {
        changedRuleInfo.setInskey(aKeys.getString("pxRuleKey"));
      }
      else
      {
        changedRuleInfo.setInskey(aKeys.getString("pzInsKey"));
      }
      changedRuleInfo.setRuleName(ruleName);
      changedRuleInfo.setRuleSet(aKeys.getString("pyRuleSet"));
      changedRuleInfo.setRuleSetVersion(aKeys.getString("pyRuleSetVersion"));
      // The changed rule is described by its instance key, name, ruleset, version and this
      // thread's encoded ruleset list.
      changedRuleInfo.setRuleSetListHash(authorization.getEncodedRuleSetList());

      String appliesToClass = aKeys.getString("pyClassName");

      String invalidateRuleHistoryKey = aFamilyKey.toUpperCase();
      InvalidateRuleHistoryEntry invalidateRuleHistoryEntry = null;

      // One history entry per upper-cased family key, created on the first change and appended to
      // on each later one.
      InvalidateRuleHistoryEntry normalRef = (InvalidateRuleHistoryEntry)mInvalidationHistory.get(invalidateRuleHistoryKey);
      if (normalRef != null)
      {
        invalidateRuleHistoryEntry = normalRef;
      }
      else
      {
        invalidateRuleHistoryEntry = new InvalidateRuleHistoryEntry();
        mInvalidationHistory.put(invalidateRuleHistoryKey, invalidateRuleHistoryEntry);
      }

      for (Object o : depObjArray)
      {
        // Dependents are either shortcuts or assembled class entries, so both cases are handled here.
        if (o instanceof AppShortcutImpl) // Check if Shortcut which is more common
        {
          AppShortcutImpl entry = (AppShortcutImpl) o;

          logMessageIfMatchRUFRUL(ruleName, ruleType, null);
          // Personal shortcuts under check-in approval clear the user's checked-out cache but are
          // still dropped below. Non-shared shortcuts with a class may be spared by the filter,
          // while shared shortcuts bypass the filter.
          if (shouldInvalidatePersonalShortcut(entry) )
          {
            String persRSName = authorization.getPersonalRuleSetName();
            if (persRSName != null)
            {
              removeCheckedOutRulesCache(persRSName);
            }
          }
          else if (!entry.isShared())
          {
            String className = entry.getAssembledClassName();

            // If className null, the assembly is empty assembly thus not having an entry in the
            // assembled class cache.
            if (className != null)
            {
              // The filter description joins, with colons, the description parsed from the class
              // name, the rule name, the rule type and the applies-to class.
              String description = parseDescriptionFromAssembledClassName(className) + ":" + ruleName + ":" + ruleType + ":" + appliesToClass;
              AssemblyInvalidationFilter.Result ignoreFilterResult = aInvalidationFilter.ignore(description, entry);

              // Based on the ignore() method of the filter result, we may choose not to invalidate. In this case,
              // we should issue a message to the console indicating which kind of entry we skipped, so the user
              // has better visibility into our caching behavior.
              if (ignoreFilterResult.ignore())
              {
                // A skipped shortcut keeps its cache place and is not counted.
                logSkipInvalidationMessage(entry.getClass().getName(), entry.getKey().toString(),
                    ruleName, ruleType, ignoreFilterResult.getReason(aKeys.getString("pyClassName")));
                continue;
              }
            }
          }
          // Only allow consolidated log to continue if debug is enabled on it.
          if (commonLog != null)
          {
            commonLog.init();
            commonLog.setRuleCausingInvalidation(changedRuleInfo.toString());
          }
          
          // The counters and stats here advance whatever dropEntryFromCache returns. The
          // name-index loop below counts only when it returns true.
          dropEntryFromCache(entry, false, commonLog);
          numShortCutDropped++;
          mRuleAssemblyStats.mNumShortcutsInvalidatedByRuleChange.getAndIncrement();
          removeEntryFromNameIndex(entry);
          InvalidatedRuleInfo dependentRule = buildDependentRule(entry);
          String className = entry.getAssembledClassName();
          /* Disables the shortcut so users holding references don't use the shortcut */
          entry.disable();

          if (className != null)
          {
            /*
             * If the assembled class is not null, then remove the main entry from the reference by app list too.
             */
            AssembledClassEntry ace = mAssembledClassCache.get(className);
            if (ace != null)
            {
              ace.getReferenceByAppHash().remove(entry.getOwningAppHash());
            }
            // The class entry, possibly null, is queued for phase two, which also drops every
            // other shortcut naming it.
            candidateAceToRemove.add(ace);
          }
          
          /*
			 * Remember the invalidated shortcut's key on this node when the assembly is
			 * cached in the database and skipping database loads of invalidated rules is enabled.
			 */          
		  if(mCacheAssemblyInDatabase.get() && enableSkipDBLoadIfRuleInvalidated && !fromPulse)
			   mInvalidatedRuleThisNode.put(entry.getKey(), System.currentTimeMillis());
         
          if (oLog.isDebugEnabled())
          {
            oLog.debug("Invalidated shortcut, " + entry.getToString((IPRThread) thread));
          }
          if (commonLog != null)
          {
            oLogConsolidated.debug(commonLog.finishAndGetString());
          }

          // add info about the rule that we invalidated
          dependentRulesList.add(dependentRule);
          // Same per-rule tally as the class drops below. Example: two shortcuts over one
          // assembled class tally 2 before the class itself adds 1.
          if (className != null)
          {
	          String assembledRuleKey = parseDescriptionFromAssembledClassName(className);
	          Integer curCount = invalidatedRules.get(assembledRuleKey);
	          invalidatedRules.put(assembledRuleKey, curCount == null ? 1 : curCount + 1);
          }
        }
        else
        {
          // Any dependent that is not a shortcut is taken as an AssembledClassEntry.
          candidateAceToRemove.add((AssembledClassEntry) o);
        }
      }

      // Phase two: each class that passes the filter loses every shortcut in its name index and is
      // then dropped itself.
      for (AssembledClassEntry assembledClassEntry : candidateAceToRemove)
      {
        if (assembledClassEntry == null)
        {
          continue;
        }

        logMessageIfMatchRUFRUL(ruleName, ruleType, assembledClassEntry.getAssembledClassName());

        String description = parseDescriptionFromAssembledClassName(assembledClassEntry.getAssembledClassName()) + ":" + ruleName + ":" + ruleType + ":" + appliesToClass;
        AssemblyInvalidationFilter.Result ignoreFilterResult = aInvalidationFilter.ignore(description, assembledClassEntry);

        // Based on the ignore() method of the filter result, we may choose not to invalidate. In this case,
        // we should issue a message to the console indicating which kind of entry we skipped, so the user
        // has better visibility into our caching behavior.
        if (ignoreFilterResult.ignore())
        {
          // A skipped class keeps its cached shortcuts, since the name index is touched only after
          // the filter.
          logSkipInvalidationMessage(assembledClassEntry.getClass().getName(),
              assembledClassEntry.getAssembledClassName(), ruleName, ruleType,
              ignoreFilterResult.getReason(aKeys.getString("pyClassName")));
          continue;
        }

        // Start with name index as a class means all shortcuts for it are losing part of its assembly
        Set<RAEntryBase> referencingShortcuts = mNameIndex.remove(assembledClassEntry.getAssembledClassName());
        if (referencingShortcuts != null)
        {
          // These are shortcuts
          for (RAEntryBase entry : referencingShortcuts)
          {
            AppShortcutImpl shortcut = (AppShortcutImpl)entry;
            
            // Only allow consolidated log to continue if debug is enabled on it.
            if (commonLog != null)
            {
              commonLog.init();
              commonLog.setRuleCausingInvalidation(changedRuleInfo.toString());
            }
            // Only shortcuts actually removed from the cache are counted and recorded.
            boolean removedShortcut = dropEntryFromCache(shortcut, false, commonLog);
            if (removedShortcut)
            {
                ++numShortCutDropped;
                mRuleAssemblyStats.mNumShortcutsInvalidatedByRuleChange.getAndIncrement();
                removeEntryFromNameIndex(shortcut);

                String className = shortcut.getAssembledClassName();

              if (className != null)
              {
                AssembledClassEntry ace = mAssembledClassCache.get(className);

                ace.getReferenceByAppHash().remove(shortcut.getOwningAppHash());
              }
              InvalidatedRuleInfo dependentRule = buildDependentRule(shortcut);
              dependentRulesList.add(dependentRule);
              if (className != null)
              {
            	String assembledRuleKey = parseDescriptionFromAssembledClassName(className);
                shortcut.disable();
                Integer curCount = invalidatedRules.get(assembledRuleKey);
                invalidatedRules.put(assembledRuleKey, curCount == null ? 1 : curCount + 1);
              }
              
              /*
               * Remember the invalidated shortcut's key on this node when the assembly is
               * cached in the database and skipping database loads of invalidated rules is enabled.
               */
              if(mCacheAssemblyInDatabase.get() && enableSkipDBLoadIfRuleInvalidated && !fromPulse)
                mInvalidatedRuleThisNode.put(shortcut.getKey(), System.currentTimeMillis());
              
              if (commonLog != null)
              {
                oLogConsolidated.debug(commonLog.finishAndGetString());
              }
            }
          }
        }
        // Having handled the shortcuts, drop the assembled class itself
        if (commonLog != null)
        {
          commonLog.init();
          commonLog.setRuleCausingInvalidation(changedRuleInfo.toString());
        }

        // The class is dropped after the shortcuts in its name index are gone.
        dropAssembledClassFromCache(assembledClassEntry, false, commonLog);
        if (commonLog != null)
        {
          oLogConsolidated.debug(commonLog.finishAndGetString());
        }

        ++numClassesDropped;
        mRuleAssemblyStats.mNumAssembledClassesInvalidatedByRuleChange.getAndIncrement();
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Invalidated ACE, " + assembledClassEntry.getAssembledClassName());
        }

        String assembledRuleKey = parseDescriptionFromAssembledClassName(assembledClassEntry.getAssembledClassName());
        Integer curCount = invalidatedRules.get(assembledRuleKey);
        invalidatedRules.put(assembledRuleKey, curCount == null ? 1 : curCount + 1);
      } // For each dependency

      // The whole list of dependents from this call is added as one element of the history.
      invalidateRuleHistoryEntry.getDependentRules().add(dependentRulesList);
      invalidateRuleHistoryEntry.getInvalidationSource().add(changedRuleInfo);

      int entriesDropped = numClassesDropped + numShortCutDropped;
      // Logged at info level, or whenever the drop count exceeds mInvalidationAlertThreshold,
      // which also raises an alert. Example: with a threshold of 500, 620 drops are logged and
      // alerted.
      if (oLog.isInfoEnabled() || entriesDropped > mInvalidationAlertThreshold)
      {
        StringBuilder buff = StringBuilderFactory.acquire(256);
        
        buff.append("Change to ").append(aFamilyKey);
        if (aRuleSet != null)
        {
          buff.append(" in ruleset ").append(aRuleSet);
        }
        buff.append(" caused ").append(numShortCutDropped).append(" shortcut and ").append(numClassesDropped)
            .append(" classes to be invalidated.");
        buff.append("Rules invalidated (entry count): ");
        boolean firstEntry = true;
        for (Map.Entry<String, Integer> entry : invalidatedRules.entrySet())
        {
          if (firstEntry)
          {
            firstEntry = false;
          }
          else
          {
            buff.append(", ");
          }
          buff.append(entry.getKey()).append(" (").append(entry.getValue()).append(")");
        }
        String msg = StringBuilderFactory.exchangeForString(buff);
        oLog.info(msg);

        if (entriesDropped > mInvalidationAlertThreshold)
        {
          oLog.alert("PEGA0032", msg, entriesDropped, mInvalidationAlertThreshold, null, null);
        }
        
      } // If a log needs to be outputted
    } finally
    {
      // Released in order: first the write lock, then the pooled array.
      if (upgradedWriteLock != null)
      {
        upgradedWriteLock.releaseWriteLock();
      }
      if (depObjArray != null)
      {
        ObjectArrayFactory.release(depObjArray);
      }
    }		
  }

  // Debug trace for one specific unresolved-function rule name, and only for library or function
  // rule types.
  private void logMessageIfMatchRUFRUL(String ruleName, String ruleType, String assemblyClass)
  {
    /**
     * Logs only changes to the unresolved-function RUF/RUL rule, not to every rule.
     */
    if (oLog.isDebugEnabled() && 
        ("Rule-Utility-Library".equals(ruleType) || "Rule-Utility-Function".equals(ruleType)) &&
        "PZUNRESOLVEDFUNCTION!PEGA-RULES".equals(ruleName))
    {
      StringBuilder logMsg = StringBuilderFactory.acquire();
      if (assemblyClass != null)
      {
        logMsg.append("Invalidating cached assembled class ").append(assemblyClass).
               append(" for Rule ").append(ruleName).append(" of type ").append(ruleType).
               append(" without consideration of it's RSL Filter.");
      }
      else
      {
        logMsg.append("Invalidating of fua entry").append(" for Rule ").append(ruleName).append(" of type ").append(ruleType).
               append(" without consideration of its RSL Filter.");
      }
      oLog.debug(StringBuilderFactory.exchangeForString(logMsg));
    }
  }

  // Deletes every cache-entry row that has a dependency on this rule name and type in the current
  // assembler configuration, across all ruleset versions and optionally per tenant. Returns the
  // affected row count, or -1 on any failure.
  private long invalidateEntriesBigHammer(String ruleName, String ruleType, String tenantHash)
  {
    long ret = -1;
    String query = null;

    PRThread thread = ThreadContainer.get();
    ClipboardPage queryDataPage = null;
    ClipboardPage resultListPage = thread.createPage("Code-Pega-List", "");

    try
    {
    	// create query page with properties 
    	queryDataPage = thread.createPage("System-AppCentric-Cache-Entry", "InvalidateEntryBHQueryPage");

    	((ClipboardPageAPI)queryDataPage).setUseDictionaryLookup(false);
    	queryDataPage.putString("ruleType", ruleType);
    	queryDataPage.putString("ruleName", ruleName);
    	queryDataPage.putString("cacheConfigId", oAsmIDValue);
    	
    	if (tenantHash != null)
    	{
    		queryDataPage.putString("tenantHash", tenantHash);
    	}

    	// The Postgres hints travel in the result page's pzPerformanceSettings list.
    	if (gEnablePostgresPerformanceOpt)
    	{
    		ClipboardProperty settings = resultListPage.getProperty("pzPerformanceSettings");
    		settings.add(PerformanceSettings.OPTIMIZE_ABA_INVALIDATION_QUERY.toString());
    		settings.add(PerformanceSettings.OPTIMIZE_DISABLE_BITMAP_SCAN.toString());
    		resultListPage.put(settings);
    	}

    	resultListPage.putString(".pyObjClass", "System-AppCentric-Cache-Entry");
    	resultListPage.putString("pyMaxRecords", "0");

    	query = bigHammerInvalidationQuery(queryDataPage.getName(),
        		"entry",
                ruleName,
                ruleType,
                tenantHash);

    	// executeRDB's return value is taken as the deleted row count.
    	ret = ((EngineDatabase)thread.getDatabase()).executeRDB(query, resultListPage,
        false /*aEncrypted*/,true);

    	if ( oLog.isDebugEnabled() )
    	{
    		oLog.debug("invalidateEntriesBigHammer query = " + query);
    		oLog.debug("invalidateEntriesBigHammer queryDataPage.toString() = " + queryDataPage.toString());
    	}
    }
    catch(Exception exc)
    {
      oLog.error("\n Failed to invalidate the AppCentric cache entries.", exc);
    }
    finally
    {
      // Both clipboard pages are removed whether or not the delete succeeded.
      if ( queryDataPage!=null )
      {
        thread.removePage(queryDataPage);
      }
      if ( resultListPage!=null )
      {
        thread.removePage(resultListPage);
      }
    }
    // return number of records affected if successful, -1 otherwise
    return ret;
  }

  // Shortcut-table twin of invalidateEntriesBigHammer, with the same bindings, the same hints and
  // -1 on failure.
  private long invalidateShortcutsBigHammer(String ruleName, String ruleType, String tenantHash)
  {
    long ret = -1;
    String query = null;

    PRThread thread = ThreadContainer.get();
    ClipboardPage queryDataPage = null;
    ClipboardPage resultListPage = thread.createPage("Code-Pega-List", "");

    try
    {
    	// create query page with properties 
    	queryDataPage = thread.createPage("System-AppCentric-Cache-Shortcut", "InvalidateShortCutBHQueryPage");

    	((ClipboardPageAPI)queryDataPage).setUseDictionaryLookup(false);
    	queryDataPage.putString("ruleType", ruleType);
    	queryDataPage.putString("ruleName", ruleName);
    	queryDataPage.putString("cacheConfigId", oAsmIDValue);
    	
    	if (tenantHash != null)
    	{
    		queryDataPage.putString("tenantHash", tenantHash);
    	}

    	resultListPage.putString(".pyObjClass", "System-AppCentric-Cache-Shortcut");
    	resultListPage.putString("pyMaxRecords", "0");
    	
    	if (gEnablePostgresPerformanceOpt)
    	{
    		ClipboardProperty settings = resultListPage.getProperty("pzPerformanceSettings");
    		settings.add(PerformanceSettings.OPTIMIZE_ABA_INVALIDATION_QUERY.toString());
    		settings.add(PerformanceSettings.OPTIMIZE_DISABLE_BITMAP_SCAN.toString());
    		resultListPage.put(settings);
    	}    	

    	query = bigHammerInvalidationQuery(queryDataPage.getName(),
        		"shortcut",
                ruleName,
                ruleType,
                tenantHash);

    	ret = ((EngineDatabase)thread.getDatabase()).executeRDB(query, resultListPage,
        false /*aEncrypted*/,true);
    	
    	if ( oLog.isDebugEnabled() )
    	{
    		oLog.debug("invalidateShortcutsBigHammer query = " + query);
    		oLog.debug("invalidateShortcutsBigHammer queryDataPage.toString() = " + queryDataPage.toString());
    	}
    }
    catch(Exception exc)
    {
      oLog.error("\n Failed to invalidate the AppCentric cache shortcuts.", exc);
    }
    finally
    {
      if ( queryDataPage!=null )
      {
        thread.removePage(queryDataPage);
      }
      if ( resultListPage!=null )
      {
        thread.removePage(resultListPage);
      }
    }
    // return number of records affected if successful, -1 otherwise
    return ret;
  }

	// Targeted delete of entry rows for a rule in a known ruleset version. A missing ruleset name
	// or version part throws IllegalArgumentException before any query runs.
	// deleteEntryFromDatabaseCache calls this only with a ruleset name and passes "-1" defaults,
	// so those throws are not reached from there.
	private long invalidateEntries(String ruleName, String ruleType, String fileType, String appliesToClass, String ruleSetName, String ruleSetVersionMajor, String ruleSetVersionMinor, String ruleSetVersionPatch, String aChangeForCSSFile, String tenantHash)
	{
		if (ruleSetName != null && ruleSetName.length() != 0) {
			if (ruleSetVersionMajor == null || ruleSetVersionMajor.length() == 0) {
				throw new IllegalArgumentException("missing ruleset major version ");
			}
			if (ruleSetVersionMinor == null || ruleSetVersionMinor.length() == 0) {
				throw new IllegalArgumentException("missing ruleset minor version ");
			}
			if (ruleSetVersionPatch == null || ruleSetVersionPatch.length() == 0) {
				throw new IllegalArgumentException("missing ruleset patch version ");
			}
		
			// startTime is taken only when performance debug is on, and the elapsed-time logs
			// below check the same logger.
			long startTime = 0;
			if(oLogACDBInvalidationPerformance.isDebugEnabled())
			{
				startTime = System.currentTimeMillis();
			}
			long ret = -1;
			PRThread thread = ThreadContainer.get();
			ClipboardPage queryDataPage = null, resultListPage = thread.createPage("Code-Pega-List", "");
			String query = null;
			
			try
			{
				queryDataPage = thread.createPage("System-AppCentric-Cache-Entry", "InvalidateEntryQueryPage");
				((ClipboardPageAPI)queryDataPage).setUseDictionaryLookup(false);
				queryDataPage.putString("ruleName", ruleName);
				queryDataPage.putString("ruleType", ruleType);
				queryDataPage.putString("appliesToClass", appliesToClass);
				queryDataPage.putString("ruleSetName", ruleSetName);
				queryDataPage.putString("ruleSetVersionMajor", ruleSetVersionMajor);
				queryDataPage.putString("ruleSetVersionMinor", ruleSetVersionMinor);
				queryDataPage.putString("ruleSetVersionPatch", ruleSetVersionPatch);
				queryDataPage.putString("cacheConfigId", oAsmIDValue);
				
				if ( tenantHash != null )
					queryDataPage.putString("tenantHash", tenantHash );

				resultListPage.putString(".pyObjClass", "System-AppCentric-Cache-Entry");
				resultListPage.putString("pyMaxRecords", "0");

        		if(gEnablePostgresPerformanceOpt)
        		{
        			ClipboardProperty settings = resultListPage.getProperty("pzPerformanceSettings");

					settings.add(PerformanceSettings.OPTIMIZE_ABA_INVALIDATION_QUERY.toString());
					settings.add(PerformanceSettings.OPTIMIZE_DISABLE_BITMAP_SCAN.toString());
        			resultListPage.put(settings);
       			}
				if(overrideoracleoptimizerfeaturelevel && isOracleDatabase())
				{
	        		ClipboardProperty settings = resultListPage.getProperty("pzPerformanceSettings");
					settings.add(PerformanceSettings.OPTIMIZER_FEATURES_ENABLE.toString());
				}

				// Nothing to invalidate when the AppCentric tables are absent
				if (!doesAcTablesExist()) {
					return ret;
				}

				query = invalidationQuery(queryDataPage.getName(), "entry", ruleName, ruleType, fileType, appliesToClass, aChangeForCSSFile, tenantHash);
	            ret = ((EngineDatabase)thread.getDatabase()).executeRDB(query, resultListPage,false,true);

				if(oLogACDBInvalidationPerformance.isDebugEnabled())
				{
					oLogACDBInvalidationPerformance.debug("End of invalidateEntries " + " elapsed time is " + (System.currentTimeMillis() - startTime) + " milliseconds. ruleName = " + ruleName + ", ruleType = " + ruleType);
				}
				
				if(oLogACDBInvalidationPerformance.isDebugEnabled())
				{
					// Queries slower than 500 ms log both the SQL and the bind page.
					if ((System.currentTimeMillis() - startTime) > 500)
					{
						oLogACDBInvalidationPerformance.debug("Slow Entry Invalidation Query " + query);
						oLogACDBInvalidationPerformance.debug("Slow Entry Invalidation Query bind variables " + queryDataPage.toString());
					}
				}

				if (oLog.isDebugEnabled()) {
					oLog.debug("invalidateEntries query=" + query);
					oLog.debug("invalidateEntries queryDataPage.toString() " + queryDataPage.toString());
				}
			}
			catch (Exception exc)
			{
				oLog.error("\n Failed to invalidate the AppCentric cache entries.", exc);
			} finally	{
				if(queryDataPage != null)
					thread.removePage(queryDataPage);
				if (resultListPage != null)
					thread.removePage(resultListPage);
			}
			return ret;
		}
		else throw new IllegalArgumentException("missing ruleset name");
	}

	// Shortcut-table twin of invalidateEntries. It does not check the tables itself;
	// deleteEntryFromDatabaseCache checks them before calling it.
	private long invalidateShortcuts(String ruleName, String ruleType, String fileType, String appliesToClass, String ruleSetName, String ruleSetVersionMajor, String ruleSetVersionMinor, String ruleSetVersionPatch, String aChangeForCSSFile, String tenantHash)
	{
        if (ruleSetName != null && ruleSetName.length() != 0) {
			if (ruleSetVersionMajor == null || ruleSetVersionMajor.length() == 0) {
				throw new IllegalArgumentException("missing ruleset major version ");
			}
			if (ruleSetVersionMinor == null || ruleSetVersionMinor.length() == 0) {
				throw new IllegalArgumentException("missing ruleset minor version ");
			}
			if (ruleSetVersionPatch == null || ruleSetVersionPatch.length() == 0) {
				throw new IllegalArgumentException("missing ruleset patch version ");
			}

			long startTime = 0;
			if(oLogACDBInvalidationPerformance.isDebugEnabled())
			{
				startTime = System.currentTimeMillis();
			}
			long ret = -1;
    		PRThread thread = ThreadContainer.get();
			ClipboardPage queryDataPage = null, resultListPage = thread.createPage("Code-Pega-List", "");
			String query = null;

	        try
	        {

				queryDataPage = thread.createPage("System-AppCentric-Cache-Shortcut", "InvalidateShortCutQueryPage");
				((ClipboardPageAPI)queryDataPage).setUseDictionaryLookup(false);
				queryDataPage.putString("ruleName", ruleName);
				queryDataPage.putString("ruleType", ruleType);
				queryDataPage.putString("appliesToClass", appliesToClass);
				queryDataPage.putString("ruleSetName", ruleSetName);
				queryDataPage.putString("ruleSetVersionMajor", ruleSetVersionMajor);
				queryDataPage.putString("ruleSetVersionMinor", ruleSetVersionMinor);
				queryDataPage.putString("ruleSetVersionPatch", ruleSetVersionPatch);
				
				if ( tenantHash != null )
					queryDataPage.putString("tenantHash", tenantHash );

				queryDataPage.putString("cacheConfigId", oAsmIDValue);

				resultListPage.putString(".pyObjClass", "System-AppCentric-Cache-Shortcut");
				resultListPage.putString("pyMaxRecords", "0");
				
        		if(gEnablePostgresPerformanceOpt)
        		{
        			ClipboardProperty settings = resultListPage.getProperty("pzPerformanceSettings");
					settings.add(PerformanceSettings.OPTIMIZE_ABA_INVALIDATION_QUERY.toString());
        			settings.add(PerformanceSettings.OPTIMIZE_DISABLE_BITMAP_SCAN.toString());
        			resultListPage.put(settings);
       			}
				if(overrideoracleoptimizerfeaturelevel && isOracleDatabase())
				{
	        		ClipboardProperty settings = resultListPage.getProperty("pzPerformanceSettings");
					settings.add(PerformanceSettings.OPTIMIZER_FEATURES_ENABLE.toString());
				}

				query = invalidationQuery(queryDataPage.getName(), "shortcut", ruleName, ruleType, fileType, appliesToClass, aChangeForCSSFile, tenantHash);
   				// Logged at info level before running, whereas the entry variant logs at debug
   				// level afterwards.
   				if (oLog.isInfoEnabled()) {
					oLog.info("invalidateShortcuts query=" + query);
   					oLog.info("invalidateShortcuts queryDataPage.toString() " + queryDataPage.getXML());
   				}
				ret = ((EngineDatabase)thread.getDatabase()).executeRDB(query, resultListPage,false,true);

				if(oLogACDBInvalidationPerformance.isDebugEnabled())
				{
					oLogACDBInvalidationPerformance.debug("End of invalidateShortcuts " + " elapsed time is " + (System.currentTimeMillis() - startTime) + " milliseconds. ruleName = " + ruleName + ", ruleType = " + ruleType);
				}
				
				if(oLogACDBInvalidationPerformance.isDebugEnabled())
				{
					if ((System.currentTimeMillis() - startTime) > 500)
					{
						oLogACDBInvalidationPerformance.debug("Slow Shortcut Invalidation Query " + query);
						oLogACDBInvalidationPerformance.debug("Slow Shortcut Invalidation Query bind variables " + queryDataPage.toString());
					}
				}
	        }
	        catch (Exception exc)
	        {
	            oLog.error("\n Failed to invalidate the AppCentric cache shortcuts.", exc);
			} finally	{
				if(queryDataPage != null)
					thread.removePage(queryDataPage);
				if (resultListPage != null)
					thread.removePage(resultListPage);
			}
			return ret;
    	} else
		{
			throw new IllegalArgumentException("missing ruleset name");
		}
    }

	// Builds "DELETE FROM <table> WHERE pzinskey IN (SELECT x.pzinskey FROM <table> x,
	// <dependency> d WHERE x.pzimplementationkey = d.pzimplementationkey [AND x.pzTenantId =
	// {Page.tenantHash}] AND d.pzrulename = {Page.ruleName} AND d.pzruletype = {Page.ruleType} AND
	// d.pzcacheconfigid = {Page.cacheConfigId})", where x is e for entries and s for shortcuts.
	private String bigHammerInvalidationQuery(String queryDataPageName, String tableName, String ruleName, String ruleType, String tenantHash)
	{
		StringBuilder query = StringBuilderFactory.acquire(2048);
		boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
		// Tenant filtering applies only on a multi-tenant system, and only when tenantHash
		// differs, ignoring case, from the default shared tenant hash.
		boolean filterByTenant = isMT && !TenantIdentifier.oDefaultShared.getTenantHash().equalsIgnoreCase(tenantHash);
		   
		query.append("DELETE FROM ");
		if (tableName.contentEquals("entry"))
		{
			query.append("{Class:").append("System-AppCentric-Cache-Entry").append("} ");
			query.append("WHERE pzinskey IN (SELECT e.pzinskey FROM ");
			query.append("{Class:").append("System-AppCentric-Cache-Entry").append("} e, ");
			query.append("{Class:").append("System-AppCentric-Cache-Dependency").append("} d ");
			query.append("WHERE e.pzimplementationkey = d.pzimplementationkey ");
			if (filterByTenant)
				query.append("AND e.pzTenantId = {" + queryDataPageName + ".tenantHash} ");
		}
		else if (tableName.contentEquals("shortcut"))
		{
			query.append("{Class:").append("System-AppCentric-Cache-Shortcut").append("} ");
			query.append("WHERE pzinskey IN (SELECT s.pzinskey FROM ");
			query.append("{Class:").append("System-AppCentric-Cache-Shortcut").append("} s, ");
			query.append("{Class:").append("System-AppCentric-Cache-Dependency").append("} d ");
			query.append("WHERE s.pzimplementationkey = d.pzimplementationkey ");
			if (filterByTenant)
				query.append("AND s.pzTenantId = {" + queryDataPageName + ".tenantHash} ");
		}
		query.append("AND d.pzrulename = {" + queryDataPageName + ".ruleName} ");
		query.append("AND d.pzruletype = {" + queryDataPageName + ".ruleType} ");
		query.append("AND d.pzcacheconfigid = {" + queryDataPageName + ".cacheConfigId}");
		query.append(")");

	        return StringBuilderFactory.exchangeForString(query);
	}

	/**
	 * Construct invalidation query.
	 *
	 * @param queryDataPageName data page used in query
	 * @param ruleName          rule name used in query
	 * @param ruleType          rule type used in query
	 */
	private String invalidationQuery(String queryDataPageName, String tableName, String ruleName, String ruleType, String fileType, String appliesToClass, String aChangeForCSSFile, String tenantHash)
	{
		// Wraps up to three selectByPageClass segments joined by UNION ALL: plain dependencies,
		// embedded dependencies, and embedded dependencies matched by leaf class. Each segment
		// decides for itself whether it is emitted.
		StringBuilder query = StringBuilderFactory.acquire(6*1024);

		query.append("DELETE FROM ");
		if (tableName.contentEquals("entry")) {
			query.append("{Class:").append("System-AppCentric-Cache-Entry").append("} ");
		}
		else if (tableName.contentEquals("shortcut")) {
			query.append("{Class:").append("System-AppCentric-Cache-Shortcut").append("} ");
		}
		query.append(" WHERE pzinskey IN (");
		selectByPageClass(query, queryDataPageName, tableName, ruleName, ruleType, fileType, appliesToClass, aChangeForCSSFile, false, false, tenantHash);
		selectByPageClass(query, queryDataPageName, tableName, ruleName, ruleType, fileType, appliesToClass, aChangeForCSSFile, true, false, tenantHash);
		selectByPageClass(query, queryDataPageName, tableName, ruleName, ruleType, fileType, appliesToClass, aChangeForCSSFile, true, true, tenantHash);
		query.append(")");

		// On SQL Server, the dynamic setting racache/useForceOrderHintForInvalidationQuery adds
		// OPTION (FORCE ORDER) after the closing parenthesis.
		if ((tableName.contentEquals("entry") || tableName.contentEquals("shortcut")) && isMSSQLDatabase() &&
				Boolean.valueOf(PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RULES", "racache/useForceOrderHintForInvalidationQuery"))) {
			query.append(" OPTION (FORCE ORDER) ");
		}
		return StringBuilderFactory.exchangeForString(query);
	}

   // Appends one SELECT of e.pzinskey. Segment 1 (not embedded) is always emitted first, without a
   // prefix. Segment 2 (embedded, not leaf) follows UNION ALL if the rule type requires
   // invalidation on new classes or appliesToClass is non-empty. Segment 3 (embedded, leaf) is
   // emitted only when both hold.
   private void selectByPageClass(StringBuilder query, String queryDataPageName, String tableName, String ruleName, String ruleType, String fileType, String appliesToClass,
                                  String aChangeForCSSFile, boolean isEmbedded, boolean findLeaf, String tenantHash) {
      boolean requiresInvalidatingWhenAddingOnANewClass = false;
      boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
      boolean filterByTenant = isMT && !TenantIdentifier.oDefaultShared.getTenantHash().equalsIgnoreCase(tenantHash);

      if (isEmbedded) {
         requiresInvalidatingWhenAddingOnANewClass = isInlinedTypeWhichRequiresInvalidatingWhenAddingOnANewClass(ruleType);
      }
      // Decide whether this segment is skipped or joined to the previous one with UNION ALL
      if (findLeaf) {
         if ((!isEmbedded) || (!requiresInvalidatingWhenAddingOnANewClass) || (appliesToClass == null) || (appliesToClass.length() == 0))
            return;
         query.append(" UNION ALL ");
      } else if ((isEmbedded) && (!requiresInvalidatingWhenAddingOnANewClass)) {
         if ((appliesToClass == null) || (appliesToClass.length() == 0))
            return;
         query.append(" UNION ALL ");
      } else if (requiresInvalidatingWhenAddingOnANewClass) {
         query.append(" UNION ALL ");
      }
      query.append("SELECT ");
      // Oracle only: a leading hint fixes the join order, starting from the dependency and cache
      // tables and covering the aliases this segment joins.
      if (isOracleDatabase()) {
         if (findLeaf) {
            if ((isEmbedded) && (requiresInvalidatingWhenAddingOnANewClass)) {
               query.append("{AsIs: \"/*+ leading(d e cMod cDep) */ \"} ");
            } else if ((appliesToClass == null) || (appliesToClass.length() <= 0)) {
               query.append("{AsIs: \"/*+ leading(d e h2 i2 h i cMod cDep) */ \"} ");
            } else {
               query.append("{AsIs: \"/*+ leading(d e h2 i2 h i c2 c cMod cDep) */ \"} ");
            }
         } else {
            if ((isEmbedded) && (requiresInvalidatingWhenAddingOnANewClass)) {
               if (isEmbedded) {
                  query.append("{AsIs: \"/*+ leading(d e cDep) */ \"} ");
               } else {
                  query.append("{AsIs: \"/*+ leading(d e) */ \"} ");
               }
            } else if ((appliesToClass == null) || (appliesToClass.length() <= 0)) {
               query.append("{AsIs: \"/*+ leading(d e h2 i2 h i) */ \"} ");
            } else if ((isEmbedded) || (!tableName.contentEquals("entry"))) {
               query.append("{AsIs: \"/*+ leading(d e c2 c h2 i2 h i) index(i2 app_ruleset_app_rule_version) */ \"} ");
            } else {
               query.append("{AsIs: \"/*+ leading(d e c2 c1 c h2 i2 h i) index(i2 app_ruleset_app_rule_version) */ \"} ");
            }
         }

      }
      // d is always the dependency table, and e is the entry or shortcut table chosen by
      // tableName.
      query.append("e.pzinskey FROM ").append("{Class:").append("System-AppCentric-Cache-Dependency").append("} d, ");
      if (tableName.contentEquals("entry")) {
         query.append("{Class:").append("System-AppCentric-Cache-Entry").append("} e ");
      } else if (tableName.contentEquals("shortcut")) {
         query.append("{Class:").append("System-AppCentric-Cache-Shortcut").append("} e ");
      }
      // Embedded rule types that need new-class invalidation join only class ancestor tables (cMod
      // and cDep for the leaf segment, cDep otherwise), and only when appliesToClass is given. All
      // other segments join hierarchy h, h2 and ruleset index i, i2, plus class ancestors c and c2
      // (and c1 for plain entry queries) when appliesToClass is given.
      if ((isEmbedded) && (requiresInvalidatingWhenAddingOnANewClass)) {
         if ((appliesToClass != null) && (appliesToClass.length() != 0)) {
            if (isEmbedded) {
               if (requiresInvalidatingWhenAddingOnANewClass) {
                  if (findLeaf) {
                     query.append(", {Class:").append("Data-Rule-ClassAncestor").append("} cMod, ").append("{Class:").append("Data-Rule-ClassAncestor").append("} cDep ");
                  } else {
                     query.append(", {Class:").append("Data-Rule-ClassAncestor").append("} cDep ");
                  }
               }
            } else {
               query.append(", {Class:").append("Data-Rule-ClassAncestor").append("} cDep ");
            }
         }
      } else {
         query.append(", {Class:").append("System-Application-Hierarchy-Flat").append("} h, ").append("{Class:").append("System-Application-Hierarchy-Flat").append("} h2, ").append("{Class:").append("System-Application-RuleSetIndex")
               .append("} i, ").append("{Class:").append("System-Application-RuleSetIndex").append("} i2 ");
         if ((appliesToClass != null) && (appliesToClass.length() != 0)) {
            query.append(", {Class:").append("Data-Rule-ClassAncestor").append("} c, ");
            if ((tableName.contentEquals("entry")) && (!isEmbedded)) {
               query.append("{Class:").append("Data-Rule-ClassAncestor").append("} c1, ");
            }
            query.append("{Class:").append("Data-Rule-ClassAncestor").append("} c2 ");
         }
      }
      query.append("WHERE d.pzrulename = {").append(queryDataPageName).append(".ruleName").append("} ").append("AND d.pzruletype = {").append(queryDataPageName)
            .append(".ruleType").append("} ").append("AND d.pzcacheconfigid = {").append(queryDataPageName).append(".cacheConfigId").append("} ");

      // pzexplicitexcludecombined splits the dependency rows: values of 2 or more go to the
      // embedded segments and lower values to segment 1. Segment 1 and the embedded segments
      // therefore match different dependency rows.
      if (isEmbedded) {
         query.append("AND d.pzexplicitexcludecombined >= 2 ");
      } else {
         query.append("AND d.pzexplicitexcludecombined < 2 ");
      }
      query.append("AND d.pzimplementationkey = e.pzimplementationkey ");
      if (filterByTenant) {
         query.append("AND e.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ");
      }
      // Application match: the entry's top application (h2) must list the changed ruleset (i2)
      // with a version range covering the change, and h and i must find the dependency's ruleset
      // in the same top application. Example for a change at 07-10-03: i2 ranges 07-10 (patch -1),
      // 07-12 and 07-10-05 match, while 07-09 and 08 do not.
      if ((!isEmbedded) || (!requiresInvalidatingWhenAddingOnANewClass)) {
         query.append("AND e.pzapphash = h2.pztopapphash ").append("AND h2.pzapphash = i2.pzapphash ").append("AND i2.pzrulesetname = {").append(queryDataPageName).append(".ruleSetName")
               .append("} ");
         if (filterByTenant) {
            query.append("AND (i2.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ").append("OR i2.pzTenantId").append(" = '")
                  .append("shared").append("')");
         }
         query.append("AND (i2.pzrulesetversionmajor = -1 ").append("OR (i2.pzrulesetversionmajor = {").append(queryDataPageName).append(".ruleSetVersionMajor")
               .append(" Integer} ").append("AND (i2.pzrulesetversionminor = -1 ").append("OR i2.pzrulesetversionminor > {").append(queryDataPageName)
               .append(".ruleSetVersionMinor").append(" Integer} ").append("OR (i2.pzrulesetversionminor = {").append(queryDataPageName)
               .append(".ruleSetVersionMinor").append(" Integer} ").append("AND (i2.pzrulesetversionpatch = -1 ").append("OR i2.pzrulesetversionpatch >= {")
               .append(queryDataPageName).append(".ruleSetVersionPatch").append(" Integer}))))) ").append("AND h.pztopapphash = h2.pztopapphash ")
               .append("AND h.pzapphash = i.pzapphash ").append("AND i.pzrulesetname = d.pzrulesetname ");
         if (filterByTenant) {
            query.append("AND (i.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ").append("OR i.pzTenantId").append(" = '")
                  .append("shared").append("')");
         }
      }

      // When PropertyChangeInvalidationAvoider.apply accepts the changed rule type, rows whose
      // dependency is a property and whose entry rule type is in propertyInvalidationFilter are
      // excluded.
      if (PropertyChangeInvalidationAvoider.apply(ruleType)) {
         query.append("AND NOT(d.pzruletype = 'Rule-Obj-Property' ").append("AND e.pzruletype IN (").append(PropertyChangeInvalidationAvoider.propertyInvalidationFilter).append(")) ");
      }

      if ((appliesToClass != null) && (appliesToClass.length() != 0)) {
         if (isEmbedded) {
            if (requiresInvalidatingWhenAddingOnANewClass) {
               // Leaf segment: cMod pairs the changed class with the dependency's assembly-time
               // leaf, and cDep pairs the dependency's applies-to class with the same leaf. cMod's
               // height must not exceed cDep's.
               if (findLeaf) {
                  query.append("AND cMod.pxleafclassname = d.pzassemblytimeclass ").append("AND cMod.pxclassname = {").append(queryDataPageName)
                        .append(".appliesToClass").append("} ")
                        .append("AND cDep.pxleafclassname = d.pzassemblytimeclass AND cDep.pxucclassname = d.pzappliesToClassName ")
                        .append("AND cMod.pxheight <= cDep.pxheight ");
                  if (filterByTenant) {
                     query.append("AND (cDep.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ").append("OR cDep.pzTenantId")
                           .append(" = '").append("shared").append("')").append("AND (cMod.pzTenantId = {")
                           .append(queryDataPageName).append(".tenantHash").append("} ").append("OR cMod.pzTenantId").append(" = '")
                           .append("shared").append("')");
                  }
               } else {
                  // Non-leaf embedded segment: a class ancestor row must exist whose leaf is the
                  // changed class and whose class is the dependency's assembly-time class.
                  query.append("AND cDep.pxleafclassname = {").append(queryDataPageName).append(".appliesToClass").append("} ")
                        .append("AND cDep.pxclassname = d.pzassemblytimeclass ");
                  if (filterByTenant) {
                     query.append("AND (cDep.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ").append("OR cDep.pzTenantId")
                           .append(" = '").append("shared").append("')");
                  }
               }
            } else {
               // Other embedded segments: c ties the dependency's applies-to class, and c2 the
               // changed class, to the same assembly-time leaf, which gives the heights compared
               // below.
               query.append("AND c.pxleafclassname = d.pzassemblytimeclass ").append("AND c.pxucclassname = d.pzappliestoclassname ")
                     .append("AND c2.pxleafclassname = d.pzassemblytimeclass ").append("AND c2.pxclassname = {").append(queryDataPageName).append(".appliesToClass")
                     .append("} ");
               if (filterByTenant) {
                  query.append("AND (c.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ").append("OR c.pzTenantId").append(" = '")
                        .append("shared").append("')").append("AND (c2.pzTenantId = {").append(queryDataPageName)
                        .append(".tenantHash").append("} ").append("OR c2.pzTenantId").append(" = '")
                        .append("shared").append("')");
               }
            }
         } else if (tableName.contentEquals("entry")) {
            // Plain entry query: c, c1 and c2 all use the entry's assemble-time leaf. c1 is the
            // entry's primary page class, whose height may exceed neither the dependency class's
            // (c) nor the changed class's (c2).
            query.append("AND c.pxleafclassname = e.pzassembletimeleafclassname ").append("AND c.pxucclassname = d.pzappliestoclassname ")
                  .append("AND c1.pxleafclassname = e.pzassembletimeleafclassname ").append("AND c1.pxclassname = e.pzprimarypageclassname ")
                  .append("AND not(c1.pxheight > c.pxheight) ").append("AND c2.pxleafclassname = e.pzassembletimeleafclassname ").append("AND c2.pxclassname").append(" = {")
                  .append(queryDataPageName).append(".appliesToClass").append("} ").append("AND not(c1.pxheight > c2.pxheight) ");
            if (filterByTenant) {
               query.append("AND (c.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ").append("OR c.pzTenantId").append(" = '")
                     .append("shared").append("')").append("AND (c1.pzTenantId = {").append(queryDataPageName)
                     .append(".tenantHash").append("} ").append("OR c1.pzTenantId").append(" = '")
                     .append("shared").append("')").append("AND (c2.pzTenantId = {").append(queryDataPageName)
                     .append(".tenantHash").append("} ").append("OR c2.pzTenantId").append(" = '")
                     .append("shared").append("')");
            }
         } else {
            // Plain shortcut query: c and c2 both use the shortcut's primary page class as their
            // leaf.
            query.append("AND c.pxleafclassname = e.pzprimarypageclassname ").append("AND c.pxucclassname = d.pzappliestoclassname ").append("AND c2.pxleafclassname").append(" = e" +
                  ".pzprimarypageclassname ").append("AND c2.pxclassname = {").append(queryDataPageName).append(".appliesToClass").append("} ");
            if (filterByTenant) {
               query.append("AND (c.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ").append("OR c.pzTenantId").append(" = '")
                     .append("shared").append("')").append("AND (c2.pzTenantId = {").append(queryDataPageName)
                     .append(".tenantHash").append("} ").append("OR c2.pzTenantId").append(" = '")
                     .append("shared").append("')");
            }
         }

         // Invalidates when c.pxheight exceeds c2.pxheight (or merely differs, for
         // Rule-Obj-Model). At equal heights it also invalidates when the dependency sits in the
         // changed ruleset at a version up to the changed one, or in another ruleset whose
         // application height or ruleset index is greater.
         if ((!isEmbedded) || (!requiresInvalidatingWhenAddingOnANewClass)) {
            query.append("AND (c.pxheight ").append("Rule-Obj-Model".equalsIgnoreCase(ruleType) ? "!= " : "> ").append("c2.pxheight ").append("OR (c.pxheight = c2.pxheight ")
                  .append("AND ((d.pzrulesetname = {").append(queryDataPageName).append(".ruleSetName").append("} ")
                  .append("AND (d.pzrulesetversionmajor = -1 ").append("OR (d.pzrulesetversionmajor = {").append(queryDataPageName).append(".ruleSetVersionMajor")
                  .append(" Integer} ").append("AND (d.pzrulesetversionminor = -1 ").append("OR (d.pzrulesetversionminor < {").append(queryDataPageName)
                  .append(".ruleSetVersionMinor").append(" Integer} ").append("OR (d.pzrulesetversionminor = {").append(queryDataPageName)
                  .append(".ruleSetVersionMinor").append(" Integer} ").append("AND d.pzrulesetversionpatch = -1 ").append("OR d.pzrulesetversionpatch <= {")
                  .append(queryDataPageName).append(".ruleSetVersionPatch").append(" Integer}))))) ")
                  .append("OR (d.pzrulesetname != {").append(queryDataPageName).append(".ruleSetName").append("} ").append("AND (h.pzappheight > h2.pzappheight ")
                  .append("OR (h.pzappheight = h2.pzappheight ").append("AND i.pzrulesetindex > i2.pzrulesetindex ");
            if (filterByTenant) {
               query.append("AND (c.pzTenantId = {").append(queryDataPageName).append(".tenantHash").append("} ").append("OR c.pzTenantId")
                     .append(" = '").append("shared").append("')").append("AND (c2.pzTenantId = {")
                     .append(queryDataPageName).append(".tenantHash").append("} ").append("OR c2.pzTenantId").append(" = '")
                     .append("shared").append("')").append("AND (i.pzTenantId = {").append(queryDataPageName)
                     .append(".tenantHash").append("} ").append("OR i.pzTenantId").append(" = '")
                     .append("shared").append("')").append("AND (i2.pzTenantId = {").append(queryDataPageName)
                     .append(".tenantHash").append("} ").append("OR i2.pzTenantId").append(" = '")
                     .append("shared").append("')");
            }
            // These seven parentheses close every group opened from "AND (c.pxheight" onward, so
            // the tenant clauses appended just above end up inside the innermost group.
            query.append(")))))))");
         }
      }
   }

   // Deletes the database rows that depend on a changed rule. It does nothing for checked-out
   // rules or when the tables are missing. With no ruleset name every version is deleted (big
   // hammer); otherwise the targeted queries run. Shortcuts are deleted before entries, and
   // non-zero counts feed the deletion stats.
   @Override
   public void deleteEntryFromDatabaseCache(String aFamilyKey, String ruleType, String fileType, String aPyClassName, boolean aIsCheckedOutRule, String aRuleSetName, String aRuleSetVersion,
                                            String aChangeForCSSFile, AssemblyInvalidationFilter aInvalidationFilter, boolean isDelete) {
      if (aIsCheckedOutRule) {
         if (oLog.isDebugEnabled()) {
            oLog.debug("Database invalidation attempted but skipped for checked out rule");

         }
         return;
      } else if (!doesAcTablesExist()) {
         return;
      }

      long startTime = 0;
      long shortcutDeleteCount = 0;
      long entryDeleteCount = 0;
      if (oLogACDBInvalidationPerformance.isDebugEnabled()) {
         startTime = System.currentTimeMillis();
      }

      // A family key has the form "Type:Name": the name follows the first colon, and the type
      // before it is used when ruleType is empty.
      String ruleName = aFamilyKey.substring(aFamilyKey.indexOf(':') + 1);
      String aRuleType = ruleType;
      if (aRuleType == null || aRuleType.length() == 0) {
         aRuleType = aFamilyKey.substring(0, aFamilyKey.indexOf(':'));
      }

      // Parse major, minor and patch out of the ruleset version string
      String ruleSetVersionMajor = "-1";
      String ruleSetVersionMinor = "-1";
      String ruleSetVersionPatch = "-1";
      // Example: "07-10-03" gives "07", "10", "03"; "07-10" gives "07", "10", "-1"; null gives
      // "-1" for all three.
      if (aRuleSetVersion != null && aRuleSetVersion.length() >= 2) {
         ruleSetVersionMajor = aRuleSetVersion.substring(0, 2);
      }
      if (aRuleSetVersion != null && aRuleSetVersion.length() >= 5) {
         ruleSetVersionMinor = aRuleSetVersion.substring(3, 5);
      }
      if (aRuleSetVersion != null && aRuleSetVersion.length() >= 8) {
         ruleSetVersionPatch = aRuleSetVersion.substring(6, 8);
      }

      PRThread prthread = ThreadContainer.get();
      String filterByTenantHash = null;
      // A non-shared tenant filters by its tenant id hash. For the shared tenant its name is
      // passed instead, and with no thread the value stays null.
      if (prthread != null) {
         String currentTenantName = ((IPRRequestor) prthread.getRequestor()).getTenantName();
         if (!TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(currentTenantName)) {
            filterByTenantHash = ((IPRRequestor) prthread.getRequestor()).getTenantIDHash();
         } else {
            filterByTenantHash = currentTenantName;
         }
      }

      if (aRuleSetName == null || aRuleSetName.length() == 0) {
         shortcutDeleteCount = invalidateShortcutsBigHammer(ruleName, aRuleType, filterByTenantHash);
         entryDeleteCount = invalidateEntriesBigHammer(ruleName, aRuleType, filterByTenantHash);

         if (oLogACDBInvalidationPerformance.isDebugEnabled()) {
            oLogACDBInvalidationPerformance.debug("Invalidated 'Big Hammer' " + shortcutDeleteCount + " shortcuts and " + entryDeleteCount + " entries in " + (
                        System.currentTimeMillis() - startTime) + " milliseconds for rule "
                        + ruleName + " of type " + aRuleType);
         }
      } else {
         //invalidate shortcuts
         shortcutDeleteCount = invalidateShortcuts(ruleName, aRuleType, fileType, aPyClassName, aRuleSetName, ruleSetVersionMajor, ruleSetVersionMinor, ruleSetVersionPatch, aChangeForCSSFile,
                                                   filterByTenantHash);

         //invalidate entries
         entryDeleteCount = invalidateEntries(ruleName, aRuleType, fileType, aPyClassName, aRuleSetName, ruleSetVersionMajor, ruleSetVersionMinor, ruleSetVersionPatch, aChangeForCSSFile,
                                              filterByTenantHash);

         if (oLogACDBInvalidationPerformance.isDebugEnabled()) {
            oLogACDBInvalidationPerformance
                  .debug("Invalidated " + shortcutDeleteCount + " shortcuts and " + entryDeleteCount + " entries in " + (System.currentTimeMillis()
                                                                                                                         - startTime) + " milliseconds for rule " + ruleName + " " +
                               "of type " + aRuleType + " for class " + aPyClassName);
         }
      }

      // The stats count one invalidation per call that deleted anything and add the row counts. A
      // -1 failure result adds nothing.
      if ((entryDeleteCount > 0) || (shortcutDeleteCount > 0)) {
         mRuleAssemblyStats.mNumInvalidationsCausingDeletionsFromDatabase.getAndIncrement();
         if (entryDeleteCount > 0)
            mRuleAssemblyStats.mNumEntriesDeletedFromDatabase.addAndGet(entryDeleteCount);
         if (shortcutDeleteCount > 0)
            mRuleAssemblyStats.mNumShortcutsDeletedFromDatabase.addAndGet(shortcutDeleteCount);
      }
   }

   // Echoes a changed rule back into the updates cache as a "Cache" entry, except for
   // Rule-Obj-Class and Rule-File-* rules. Example parameter string:
   // "false&pyRuleSet=MyRS&pxInstanceLockedBy=user". Deletes omit the lock holder, and
   // pzInvalidateCss is added when present.
   @Override
   protected void writePulseEntryAgain(StringMap aKeys, boolean isDelete) {
      String objClass = aKeys.getString("pxObjClass");
      if (!"Rule-Obj-Class".equals(objClass) && (objClass == null || !objClass.startsWith("Rule-File-"))) {
         try {
            // Echo the change back into the updates cache
            StringBuilder pulseParams = StringBuilderFactory.acquire(1024);
            pulseParams.append(isDelete).append("&pyRuleSet=").append(aKeys.getString("pyRuleSet"));
            String invalidateCss = aKeys.getString("pzInvalidateCss");
            if (invalidateCss != null && invalidateCss.length() > 0) {
               pulseParams.append("&pzInvalidateCss=").append(invalidateCss);
            }
            String pxInstanceLockedBy = aKeys.getString("pxInstanceLockedBy");
            if (!isDelete) {
               pulseParams.append("&pxInstanceLockedBy=").append(pxInstanceLockedBy);
            }
            ThreadContainer.get().getDatabase()
                  .addToUpdatesCache("Cache", objClass, aKeys.getString("pzInsKey"), StringBuilderFactory.exchangeForString(pulseParams), false, true);
            double currCount = mRuleAssemblyStats.mNumEchoedPulseEvents.incrementAndGet();
            if (oPulseEchoLogger.isInfoEnabled()) {
               String inskey = aKeys.getString("pzInsKey");
               if (oPulseEchoLogger.isDebugEnabled())
                  oPulseEchoLogger.debug("Echo pulse entry the for rule inskey '%s'", inskey);
               // Every tenth echo logs echoes as a percentage of noteChange events on this node.
               // Example: 20 echoes against 80 events logs 25.00.
               if (currCount % 10 == 0) {
                  try {
                     double ratio = currCount / mRuleAssemblyStats.mNumNoteChangeEventsThisNode.get() * 100;
                     oPulseEchoLogger.info("Percentage of NoteChanges that were echoed on this node = %.2f", Double.valueOf(ratio));
                  } catch (Exception e) {
                     // ignore
                  }
               }
            }
         } catch (DatabaseException exception) {
            oLog.error("DatabaseException while trying to add Streams to UpdatesCache", exception);
         }
      }
   }

   // Returns the hash of the top application when it is personal, else null. find uses it for the
   // personal shortcut lookup.
   private String getPersonalAppHashForShortcut(PRThread thread) {
      AppInfo appInfo = ((IAuthorization) ((IPRThread) thread).getAuthorization()).getContext().getAppInfo();
      if (appInfo.getAppType() == AppInfo.AppType.Personal) {
         return appInfo.getHash();
      }
      return null;
   }

   // Example: a personal application built on one without rulesets, which is itself built on one
   // with rulesets, resolves to the latter. A personal application with nothing beneath it returns
   // itself, and a Basic application ends the walk.
   private AppInfo getShortcutOwningApp(PRThread thread) {
      // For a personal app, walk the built-on chain until an app with rulesets, the last app, or the basic app is reached.
      AppInfo appInfo = ((IAuthorization) ((IPRThread) thread).getAuthorization()).getContext().getAppInfo();

      if (appInfo.getAppType().equals(AppInfo.AppType.Personal)) {
         if(appInfo.getBuiltOn() == null){
            return appInfo;
         }
         appInfo = appInfo.getBuiltOn();
      }

      while(!appInfo.getAppType().equals(AppInfo.AppType.Basic)){
         if(appInfo.getRuleSets().isEmpty() && (appInfo.getBuiltOn() != null)){
            appInfo = appInfo.getBuiltOn();
         }else{
            return appInfo;
         }
      }
      return appInfo;
   }

    private AppInfo getFirstAppInfo(PRThread thread) {
        // Walk down the built-on chain to the base application
        AppInfo appInfo = ((IAuthorization)((IPRThread)thread).getAuthorization()).getContext().getAppInfo();
        // The application at the end of this walk is the one whose hash keys shared shortcuts in
        // find.
        while (appInfo.getBuiltOn() != null) {
            appInfo = appInfo.getBuiltOn();
        }
        return appInfo;
    }

    // MRU-facing variant: anything other than a shortcut is refused with false, and shortcuts are
    // dropped without a consolidated log.
    @Override
    public boolean dropEntryFromCache(RAEntryBase entry, boolean calledByMRU) {
        if (!(entry instanceof AppShortcutImpl))
            return false;
        return dropEntryFromCache(entry, calledByMRU, null);
    }

    // A null entry counts as dropped. The class name index loses the entry, and its set is removed
    // once empty; the return value is the shortcut cache's own drop result.
    public boolean dropEntryFromCache(RAEntryBase entry, boolean calledByMRU, RACommonLog aCommonLog) {

        if (entry == null)
            return true;

        if (!(entry instanceof AppShortcutImpl))
            return false;

        if (aCommonLog != null) {
            aCommonLog.setYouAreHere("dropEntryFromCache");
            aCommonLog.setAssembleOrInvalidate(calledByMRU ? "inval-mru" : "inval-pulse");
            // The entry is captured in the consolidated log only for MRU drops or for entries that
            // are still enabled.
            if (calledByMRU || entry.isEnabled()) {
                aCommonLog.captureEntryInMap(entry);
                aCommonLog.startPAL();
            }
            aCommonLog.setCache("Entry");
        }


        if (oLog.isInfoEnabled())
            logEntryDetails(entry);

        // Remove from mNameIndex.
        String className = entry.getAssembledClassName();

        if (className != null) {
            Set entrySet = mNameIndex.get(className);

            if (entrySet != null) {
                entrySet.remove(entry);

                if (entrySet.isEmpty()) {
                    mNameIndex.remove(className);
                }

            }
        } else {
            if (oLog.isDebugEnabled())
                oLog.debug("Drop Entry Error : entry = " + entry);
        }

        // Remove Entry from the Assembly Cache.
        return mAppCentricAssemblyCache.dropShortcutFromCache((AppShortcutImpl) entry, calledByMRU);
    }

    /**
     * Logs a bunch of useful information about the given entry to the log.
     * Writing to the log can be expensive so the caller should only call this if the log is
     * going to log the output.
     */
    private void logEntryDetails(RAEntryBase aEntry) {
        // Logs the key, type and implementation key, the instance key when a thread is present,
        // the primary page class, and the applies-to class only for enabled entries.
        PRThread thread = ThreadContainer.get();
        StringBuilder sbForLogging = StringBuilderFactory.acquire(1024);
        sbForLogging.append("\n \t Entry Key : ").append(aEntry.getEntryKey());
        sbForLogging.append("\n \t Entry Type: ").append(aEntry.getEntryType());
        sbForLogging.append("\n \t Implementation Key: ").append(aEntry.getImplementationKey());

        if (thread != null) {
            sbForLogging.append("\n \t Ins Key: ").append(aEntry.getInsKey(thread));
        }
        sbForLogging.append("\n \t Primary Page Class Name: ").append(aEntry.getPrimaryPageClassName());

        if (aEntry.isEnabled()) {
            sbForLogging.append("\n \t Actual Applies To Class Name: ")
                        .append(aEntry.getActualAppliesToClassName());
        }

        oLog.info(StringBuilderFactory.exchangeForString(sbForLogging));
    }

    /**
     * Compares changed rule ruleset version with dependent rule ruleset version. compares only major,minor and patch version.
     * Both Ruleset version can have prerelease details it can be ignored. (eg changedRulesetVersion = 1-1-1-DRAFT1 and ruleInfo.getRulesetversion() = 1-1-1)
     *
     * @param changedRuleMajor changedRuleRS major version
     * @param changedRuleMinor changedRuleRS minor verion
     * @param changedRulePatch changedRuleRS patch version
     * @param dependentRuleInfo dependent rule info
     * @return true id changed rule version is greater or equal to dependent rule.
     */
    protected boolean isChangedRuleVersionGreaterOrEqualToCurrentVersion(int changedRuleMajor, int changedRuleMinor, int changedRulePatch, DependentRuleInfo dependentRuleInfo) {
        // Retrive current dependent rule version info and convert into int
        String[] versionParts = dependentRuleInfo.getRulesetVersion().split("-");

        // Example: "08-03-02" splits on '-' into 8, 3 and 2. Any parts after the third are
        // ignored, and parseInt accepts the leading zeros.
        final int dependentRuleMajor = Integer.parseInt(versionParts[0]);
        final int dependentRuleMinor = Integer.parseInt(versionParts[1]);
        final int dependentRulePatch = Integer.parseInt(versionParts[2]);

        // Logic:
        // Invalidate the rule if the major versions match and the changed rule's minor and patch
        // versions are each greater or equal to the dependent rule's.
        // for example:
        // dependentRule version is 8:3:2
        //changedRuleVersion         isInvalidated?
        // 8:3:1                        false
        // 8:3:2                        true
        // 8:2:5                        false
        // 8:5:2                        true
        // 9:1:1                        false
        // 7:9:9                        false

        if (changedRuleMajor == dependentRuleMajor) {
            if (changedRuleMinor >= dependentRuleMinor) {
                if (changedRulePatch >= dependentRulePatch) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } else {
            return false;
        }

    }

    /**
     * Update the reference list with the application hash corresponding to the entry.
     */
    @Override
    protected void addRulesetInfoToEntry(Object aEntry) {
        // Adds the owning application hash to the assembled class entry's reference set.
        // noteChangeInternal removes it again when the shortcut is invalidated.
        if (aEntry instanceof AppShortcutImpl) {
            AppShortcutImpl shortcut = (AppShortcutImpl)aEntry;
            String className = shortcut.getAssembledClassName();
            if (className == null) return;
            AssembledClassEntry ace = mAssembledClassCache.get(className);
            if (ace != null)
                ace.getReferenceByAppHash().add(shortcut.mOwningAppHash);
        }
    }

    // Records the key, rule name, time, the creation cost as invalidation cost, and the class name
    // and hash key when the shortcut has a class.
    private InvalidatedRuleInfo buildDependentRule(AppShortcutImpl shortcut) {
        InvalidatedRuleInfo dependentRule = new InvalidatedRuleInfo();
        dependentRule.setGlobalKey(shortcut.getEntryKey());
        dependentRule.setRuleName(shortcut.getKey().getRuleNameUpper());
        dependentRule.setInvalidatedTime(System.currentTimeMillis());
        dependentRule.setInvalidationCost(shortcut.getEntryCreationElapsedTime());
        String hashKey = null;
        String className = shortcut.getAssembledClassName();
        if (className != null) {
            dependentRule.setAssembledClass(className);
            hashKey = getHashKeyFromAssembledClassName(className);
            dependentRule.setHashKey(hashKey);

        }
        return dependentRule;
    }

    // Synchronized reset: clears the expiration list, disables every cached item, sets the
    // shortcut cache target and limit both to aFUAEntryCount with one minimum age, and derives the
    // draining settings from the class cache.
    @Override
    public synchronized void resetCacheSizes(int aFUAEntryCount,
                                int aFUAEntryMinPurgeAge,
                                int aClassCount,
                                int aClassMinPurgeAge,
                                int aSharedEntryCount,
                                int aSharedEntryMinPurgeAge) {

        mExpirationCheckList.clear();

        // Invalidate the cache (delete cache). Note this invalidates ALL applications.
        disableByName("*");

        int assembledClassMRUSizeLimit = 0;
        mAppCentricAssemblyCache.resetShortcutCacheSizes(aFUAEntryCount, aFUAEntryCount, aFUAEntryMinPurgeAge, aFUAEntryMinPurgeAge);

        assembledClassMRUSizeLimit = mAssembledClassCache.getSizeLimit();
        // The drain minimum age is 72 times the class cache age setting, and the drain target is
        // 60% of the class cache size limit, for example 600 for a limit of 1000.
        mAssembledClassesDrainingMinAge.set(mAssembledClassCache.getAgeSetting()*72);
        clearCheckedOutRulesCache();
        mAssembledClassesDrainingTargetSize.set((int)(assembledClassMRUSizeLimit*.6F));
    }

    // Post-pulse work runs in this order: drain background saves, record the pulse interval,
    // settle expirations and trim local invalidation records, then spin off conclusion saves.
    @Override
    public void postPulseOperations() {

        if (mEnableBackgroudShortcutSaves)
            saveDatabaseCandidates(new HashSet<AppShortcutImpl>());

        IPRThread thread = (IPRThread) ThreadContainer.get();

        long previous = mLastPulseTime.get();
        mLastPulseTime.set(System.currentTimeMillis());
        // Example: a previous pulse at 1,000,000 ms and this one at 1,060,000 ms give an interval
        // of 60,000. On the first pulse, previous is 0 and the interval is left unchanged.
        if(previous != 0)
            mPulseIntervalMillis.set(mLastPulseTime.get() - previous);


        if (mCacheAssemblyInDatabase.get()) {

            // update the database expirations of the shortcuts on the expiration check list,
            // then clean up the invalidated rule records of this node
            updateExpirations(false);
            cleanUpInvalidatedRuleThisNode();

        }

        if (isCacheSerializationToDatabaseEnabled())
            PREngineProvider.getExec().getConclusionCache().spinOffConclusionSaves(thread);

    }

    /**
     * Removes the invalidated rule records of this node whose invalidation time
     * lies within the last pulse interval.
     */
    protected void cleanUpInvalidatedRuleThisNode() {

        // Example with a 60,000 ms interval: a record 30,000 ms old is removed, while one 90,000
        // ms old stays. The keys are copied to an array before the loop.
        if (!mCacheAssemblyInDatabase.get())
            return;

        AppCentricEntry.Key[] keys = new AppCentricEntry.Key[mInvalidatedRuleThisNode.size()];
        mInvalidatedRuleThisNode.keySet().toArray(keys);
        for (AppCentricEntry.Key key : keys) {
            Long invalidatedTime = mInvalidatedRuleThisNode.get(key);
            if(invalidatedTime != null && invalidatedTime + getPulseIntervalMillis() > System.currentTimeMillis())
                mInvalidatedRuleThisNode.remove(key);
        }
    }

    // Under the write lock, empties the shortcut cache, the assembled class cache and the name
    // index, and reports how many items each held.
    @Override
    public String clearMemoryCache() {
        ReentrantReadWriteLock.WriteLock writeLock = null;
        try {
            writeLock = cacheReadWriteLock.writeLock();
            writeLock.lock();

            int shortcutCnt = mAppCentricAssemblyCache.removeAllShortcuts();
            int aceCnt = mAssembledClassCache.size();
            mAssembledClassCache.clear();
            int nameindexcnt = mNameIndex.size();
            mNameIndex.clear();
            String rslt = "Removed " + shortcutCnt + " Shortcuts and " + aceCnt + " Assembled Class Entries from memory caches. "+
                          "Also removed " + nameindexcnt + " Name Indexes.";
            if (oLog.isDebugEnabled()) oLog.debug("clearMemoryCache " + rslt);
            return rslt;

        } finally {
            if (writeLock != null)
                writeLock.unlock();
        }
    }

    /**
     * Re-writes cached entries so they will last longer.
     *
     * @param forceToInfinite - set the expiration to infinite even for enabled cached entries younger than a pulse interval
     */
    protected void updateExpirations(boolean forceToInfinite) {
        // Only shortcuts still cached as this same object and still enabled are kept; all others
        // leave the list and have their database row deleted.
        if (!mCacheAssemblyInDatabase.get())
            return;

        Lock theLock = null;

        try {
            theLock = gUseReadLockForPostPulseWrites ? cacheReadWriteLock.readLock() : cacheReadWriteLock.writeLock();
            theLock.lock();

            for (Iterator<AppShortcutImpl> iter = mExpirationCheckList.keySet().iterator(); iter.hasNext(); ) {
                AppShortcutImpl entry = iter.next();

                try {
                    AppShortcutImpl cachedEntry = (AppShortcutImpl) mAppCentricAssemblyCache.getShortcutFromCache(entry.getKey());
                    // Keys containing TESTACTIVITY after position 0 are logged at forced info
                    // level.
                    if (entry.getKey().toString().indexOf("TESTACTIVITY") > 0 )
                        oLog.infoForced("entry.getKey() " + entry.getKey());

                    // only an enabled entry that is still the cached one gets its expiration updated
                    if (cachedEntry != null && cachedEntry.isEnabled()) {
                        // we'll only update the expire time if the entry is older than one pulse interval
                        // (or forceToInfinite is set); younger entries are checked again on a later pulse.
                        // in all other cases entry will be deleted.
                        if (cachedEntry == entry) {
                            long entryCreationTime = entry.getCreationTime();
                            long currentTime = System.currentTimeMillis();
                            long diff = currentTime - entryCreationTime;
                            // treat the entry as at least one minute old
                            if (diff < 60000) {
                                diff = 60000;
                            }
                            if (diff > getPulseIntervalMillis() || forceToInfinite) {
                                if (oLog.isDebugEnabled())
                                    oLog.debug("updateExpirations is updating expire time to infinite for entry key = " + cachedEntry.getEntryKey() + " and class " + cachedEntry.getAssembledClassName());
                                // Removed from the list before its shortcut, referenced entry and
                                // branchless clone get infinite expiration, both in memory and in
                                // the database.
                                iter.remove();
                                long infinite = getInfiniteTime().getTime();
                                cachedEntry.setExpirationTime(infinite);
                                cachedEntry.updateDBExpiration();

                                AppEntryBaseImpl referencedEntry = entry.getReferencedEntry();
                                if (referencedEntry != null) {
                                    referencedEntry.setExpirationTime(infinite);
                                    referencedEntry.updateDBExpiration();
                                }

                                referencedEntry = entry.getReferencedBranchlessEntry();
                                if (referencedEntry != null) {
                                    referencedEntry.setExpirationTime(infinite);
                                    referencedEntry.updateDBExpiration();
                                }
                                if (oLog.isDebugEnabled()) {
                                    if (mExpirationCheckList.containsKey(entry))
                                        oLog.debug("entry with key " + entry.getEntryKey() + " is in the expiration queue...");
                                    else
                                        oLog.debug("entry with key " + entry.getEntryKey() + " is not in the expiration queue...");
                                }
                                continue;
                            }
                            // still within the first pulse interval; keep it on the list for a later pulse
                            continue;
                        }
                    }
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("calling deleteFromDB() in RACacheAppCentricImpl.updateExpirations()...");

                        if (cachedEntry != null)
                            if (cachedEntry.isEnabled())
                                oLog.debug("cacheEntry has entry key = " + cachedEntry.getEntryKey() + " and is enabled");
                            else
                                oLog.debug("cacheEntry has entry key = " + cachedEntry.getEntryKey() + " and is not enabled");
                        else
                            oLog.debug("cachedEntry is null");

                        if (entry != null)
                            oLog.debug("entry has entry key = " + entry.getEntryKey());
                        else
                            oLog.debug("entry is null");

                        if (cachedEntry == entry)
                            oLog.debug("cachedEntry = entry");
                        else
                            oLog.debug("cachedEntry != entry");
                    }
                    // Replaced, disabled or uncached shortcuts leave the list, and their database
                    // row is deleted.
                    iter.remove();

                    if (oLog.isDebugEnabled()) {
                        if (mExpirationCheckList.containsKey(entry))
                            oLog.debug("entry with key " + entry.getEntryKey() + " is still in the expiration queue...");
                        else
                            oLog.debug("entry with key " + entry.getEntryKey() + " is no longer in the expiration queue...");
                    }
                    entry.deleteFromDB();

                } catch (PRRuntimeException exc) {
                    // A failure for one entry is debug-logged and the loop moves on; the entry may
                    // already be off the list.
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Problem in update the expiration: " + entry.getEntryKey() + ", " + exc.getMessage());
                    }
                }
            }

            if (oLog.isDebugEnabled()) {
                oLog.debug("all entries in the expiration queue have been iterated through...");
            }
        } finally {
            if (theLock != null)
                theLock.unlock();
        }
    }

    /**
     * Queues the shortcut for saving to the database.
     */
    protected void pullObjectsForDBSaves(AppShortcutImpl aEntry) {
        // With cache serialization off the shortcut is not queued, so this call leads to no save.
        if (!isCacheSerializationToDatabaseEnabled())
            return;
        mShortcutQueue.offer(aEntry);
    }

    /**
     * Save all outstanding entries to the database.
     * @return count of outstanding entries saved
     */
    @Override
    public int saveAllOutstandingEntries() {
        // Drains background saves and discards anything queued afterwards. It then forces infinite
        // expiration for every expiration-list entry still cached and enabled, and deletes the
        // rest.
        int savedEntriesCount = 0;

        if (isCacheSerializationToDatabaseEnabled()) {
            if (mEnableBackgroudShortcutSaves){
                savedEntriesCount = saveDatabaseCandidates(new HashSet<AppShortcutImpl>());
                mShortcutQueue.clear();
            }
            // force the shortcuts still on the expiration check list to the maximum expiration time
            updateExpirations(true);

        }

        return savedEntriesCount;
    }

    /**
     * Gets a flattened snapshot of the expiration check list entries.  May return a null array if there are none.
     * @return the shortcuts on the expiration check list, or null if it is empty
     */
    public AppShortcutImpl[] getExpirationCheckList()
    {
        // Snapshot of the list. toArray allocates a larger array if the map grew after size() was
        // read.
        if (mExpirationCheckList.isEmpty())
            return null;

        AppShortcutImpl[] shortcuts = new AppShortcutImpl[mExpirationCheckList.size()];

        return mExpirationCheckList.keySet().toArray(shortcuts);
    }

    @Override
    public void purgeDatabaseCache(PRThread aThread) {
        RAPurge.purgeDatabaseCacheIfAllowable(this, aThread);
    }

    /**
     * Gets the estimated size of the cache.
     * @return a long[] of the estimated size
     *  Index 0 contains the estimated total cache size.
     *  Index 1 contains the estimated total assembled class size.
     *  Indexes 2 to 4 are left at zero.
     *
     * Note: Some references are not getting counted, so the object could be larger than what is indicated here.
     */
    @Override
    public long[] estimateSize() {
        // Index 0 sums the shortcut object estimates, assembled class entry estimates, map and set
        // overhead of both indexes, and up to 100 pruned entries at 1000 bytes each (250 pruned
        // add 100,000). Index 1 sums the assembled class sizes.
        long[] size = new long[5];
        AppCentricEntry[] entryArray = null;

        // The MRU is copied into an array, and null slots are skipped.
        entryArray = new AppCentricEntry[mAppCentricAssemblyCache.mOverallShortcutMRU.size()];
        mAppCentricAssemblyCache.mOverallShortcutMRU.toArray(entryArray);

        for(int i = 0; i < entryArray.length; i++) {
            if(entryArray[i] != null)
                size[0] += PREngineProvider.getExec().getMemoryEstimator().estimateJavaObjectSize(entryArray[i]);
        }

        AssembledClassEntry[] aceEntryArray = null;

        aceEntryArray = new AssembledClassEntry[mAssembledClassCache.size()];
        mAssembledClassCache.toArray(aceEntryArray);

        for(int i = 0; i < aceEntryArray.length; i++) {
            if(aceEntryArray[i] != null) {
                size[0] += aceEntryArray[i].estimateSize();
                size[1] += aceEntryArray[i].getClassSize();
            }
        }

        // Add estimated size of the cache map (and entries).
        size[0] += mAssembledClassCache.size() * PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();

        // Add the older pruned entries
        size[0] += Math.min(100L, mRuleAssemblyStats.mNumPrunedEntries.get()) * 1000;

        // The calculations below are for the 'reference data' in the mNameIndex map and mRuleIndex map.

        for (Set<RAEntryBase> entrySet : mNameIndex.values()) {
            size[0] += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
            size[0] += PREngineProvider.getExec().getMemoryEstimator().getHashSetOverhead();
            size[0] += entrySet.size() * PREngineProvider.getExec().getMemoryEstimator().getHashSetEntryOverhead();
        }

        for (Set<Object> entrySet : mRuleIndex.values()) {
            size[0] += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
            size[0] += PREngineProvider.getExec().getMemoryEstimator().getHashSetOverhead();
            size[0] += entrySet.size() * PREngineProvider.getExec().getMemoryEstimator().getHashSetEntryOverhead();
        }

        return size;

    }

  /**
   * Collects the cache statistics into a map of name to value.
   */
  @Override
  public Map<String, String> getCacheSummary()
  {

    // Each efficiency is hits / (hits + misses), or 0 when there are no hits. Example: 30 hits and
    // 10 misses give 0.75.
    ConcurrentMap<String, String> summaryData = new ConcurrentHashMap<String, String>(500);

    //
    // Screen for shortcut stats
    //
    summaryData.put("NumberOfShortcutCacheHits", String.valueOf(mRuleAssemblyStats.mNumShortcutHits));
    long hits = mRuleAssemblyStats.mNumShortcutHits.get();
    long misses = mRuleAssemblyStats.mNumShortcutMisses.get();
    double efficiency = hits==0? 0:(double)hits/(hits+misses);
    summaryData.put("ShortcutCacheEfficiency", String.valueOf(efficiency) );

    summaryData.put("NumberOfSharedShortcutCacheHits", String.valueOf(mRuleAssemblyStats.mNumShareShortcutHits));
    hits = mRuleAssemblyStats.mNumShareShortcutHits.get();
    misses = mRuleAssemblyStats.mNumShareShortcutMisses.get();
    efficiency = hits==0? 0:(double)hits/(hits+misses);
    summaryData.put("SharedShortcutCacheEfficiency", String.valueOf(efficiency) );

    //
    // Screen for infer stats
    //
    summaryData.put("NumberOfInferAssemblyHits", String.valueOf(mRuleAssemblyStats.mNumInferAssemblyHits));
    hits = mRuleAssemblyStats.mNumInferAssemblyHits.get();
    misses = mRuleAssemblyStats.mNumInferAssemblyMisses.get();
    efficiency = hits==0? 0:(double)hits/(hits+misses);
    summaryData.put("InferAssemblyCacheEfficiency", String.valueOf(efficiency) );

    //
    // Screen for database hits
    //
    summaryData.put("NumberOfShortcutDatabaseHits", String.valueOf(mRuleAssemblyStats.mNumLoadShortcutHits));
    hits = mRuleAssemblyStats.mNumLoadShortcutHits.get();
    misses = mRuleAssemblyStats.mNumLoadShortcutMisses.get();
    efficiency = hits==0? 0:(double)hits/(hits+misses);
    summaryData.put("ShortcutDatabaseCacheEfficiency", String.valueOf(efficiency) );

    summaryData.put("NumAssemblies", String.valueOf(mRuleAssemblyStats.mNumAssemblies));
    summaryData.put("NumUnkownAssemblies", String.valueOf(mRuleAssemblyStats.mNumUnknownAssemblies));
    summaryData.put("NumCacheRequests", String.valueOf(mRuleAssemblyStats.mNumCacheRequests));
    // Overall efficiency: share of cache requests that did not need an assembly.
    long assemblies = mRuleAssemblyStats.mNumAssemblies.get();
    // Overall efficiency: 200 requests with 50 assemblies give 0.75, and it is 0 when there were
    // no requests.
    long requests = mRuleAssemblyStats.mNumCacheRequests.get();
    efficiency = requests==0? 0:(double)(requests-assemblies)/requests;
    summaryData.put("CacheOverallEfficiency", String.valueOf(efficiency) );
    summaryData.put("NumAssembledClassHits", String.valueOf(mRuleAssemblyStats.mNumAssembledClassHits));
    summaryData.put("NumCompiles", String.valueOf(mRuleAssemblyStats.mNumCompiles));
    summaryData.put("NumClassLoads", String.valueOf(mRuleAssemblyStats.mNumClassLoads));
    summaryData.put("NumAssembledClassesInvalidatedByRuleChange", String.valueOf(mRuleAssemblyStats.mNumAssembledClassesInvalidatedByRuleChange));
    summaryData.put("NumAssembledShortcutsInvalidatedByRuleChange", String.valueOf(mRuleAssemblyStats.mNumShortcutsInvalidatedByRuleChange));
    summaryData.put("NumTransientRequests", String.valueOf(mRuleAssemblyStats.mNumTransientRequests));
    summaryData.put("NumReusedInstancesReturned", String.valueOf(mRuleAssemblyStats.mNumReusedInstancesReturned));
    summaryData.put("NumReusedConstructorsReturned", String.valueOf(mRuleAssemblyStats.mNumReusedConstructorsReturned));


    //
    // Screen for shortcut entry cache direct maintained statistics
    summaryData.put("OverallShortcutMRUSize", String.valueOf(mAppCentricAssemblyCache.mOverallShortcutMRU.size()));
    summaryData.put("NumberOfShortCutEntries", String.valueOf(mAppCentricAssemblyCache.getShortcutMapsSize()));
    summaryData.put("ShortCutCacheLimitPruned", String.valueOf(mAppCentricAssemblyCache.getShortcutCacheLimitPruned()));
    summaryData.put("ShortCutCacheMaximumPruned",String.valueOf(mAppCentricAssemblyCache.getShortcutCacheMaximumPruned()));
    summaryData.put("ShortCutCacheTargetSize",String.valueOf(mAppCentricAssemblyCache.getShortcutCacheTargetSize()));
    summaryData.put("ShortCutCacheLimitSize",String.valueOf(mAppCentricAssemblyCache.getShortcutCacheLimitSize()));
    summaryData.put("ShortCutCacheMaxSize",String.valueOf(mAppCentricAssemblyCache.getShortcutCacheMaxSize()));
    //
    // Shortcut age minutes
    summaryData.put("ShortCutCachePruneMinAge", String.valueOf(mAppCentricAssemblyCache.mOverallShortcutMRU.getAgeSetting()/(60*1000)));
    summaryData.put("NumberOfPrunedEntries", String.valueOf(mRuleAssemblyStats.mNumPrunedEntries));


    summaryData.put("NumberOfJavaGenerated", String.valueOf(classCount()));
    summaryData.put("NumAssembledClassesPrunedByDrain",String.valueOf( mRuleAssemblyStats.mNumAssembledClassesPrunedByDraining));

    //
    // Class draining target size is 60% of the class cache size limit.
    //
    mAssembledClassesDrainingTargetSize.set((int) (mAssembledClassCache.getSizeLimit() * 0.60f) );
    // Reading the summary has just reset the drain target to 60% of the class cache limit; that
    // new value is what is reported.
    synchronized (this)
    {
      summaryData.put("ClassDrainSize", String.valueOf(mAssembledClassesDrainingTargetSize));
    }

    //
    // Class draining and pruning age in minutes.
    //
    summaryData.put("AssembledClassEntryDrainMinAge", gEnableDrainClasses ? String.valueOf(mAssembledClassesDrainingMinAge.get()/(60*1000)) : "-1");
    // Ages are reported in minutes: the stored millisecond setting divided by 60,000.
    summaryData.put("AssembledClassEntryPruneMinAge",String.valueOf(mAssembledClassCache.getAgeSetting()/(60*1000)));

    summaryData.put("ClassLimitPruned",String.valueOf(mAssembledClassCache.getLimitPruned()));
    summaryData.put("ClassMaximumPruned",String.valueOf(mAssembledClassCache.getMaxPruned()));
    summaryData.put("ClassTargetSize",String.valueOf(mAssembledClassCache.getSizeTarget()));
    summaryData.put("ClassLimitSize",String.valueOf(mAssembledClassCache.getSizeLimit()));
    summaryData.put("ClassMaximumSize",String.valueOf(mAssembledClassCache.getSizeMax()));

    //
    // Add commonly needed database statistics
    //
    summaryData.put("NumberOfEntriesSavedToDatabase", String.valueOf(mRuleAssemblyStats.mNumEntriesSavedToDatabase));
    summaryData.put("NumberOfDependenciesSavedToDatabase", String.valueOf(mRuleAssemblyStats.mNumDependenciesSavedToDatabase));
    summaryData.put("NumberOfShortcutsSavedToDatabase", String.valueOf(mRuleAssemblyStats.mNumShortcutWrittenToDB));
    summaryData.put("NumberOfEntriesDeletedFromDatabase", String.valueOf(mRuleAssemblyStats.mNumEntriesDeletedFromDatabase));
    summaryData.put("NumberOfShortcutsDeletedFromDatabase", String.valueOf(mRuleAssemblyStats.mNumShortcutsInvalidatedByRuleChange));
    summaryData.put("NumberOfInvalidationsCausingDeletionFromDatabase", String.valueOf(mRuleAssemblyStats.mNumInvalidationsCausingDeletionsFromDatabase));

    // estimateSize walks both caches and both indexes, so building the summary costs time in
    // proportion to cache size.
    long[] estimatedSize = estimateSize();
    summaryData.put("EstimatedSizeInfrastructure",String.valueOf(estimatedSize[0]));
    summaryData.put("EstimatedSizeClasses",String.valueOf(estimatedSize[1]));
    summaryData.put("EstimatedSizeTotal",String.valueOf(estimatedSize[0]+estimatedSize[1]));

    return summaryData;

  }

  /**
   * Checks expiration, and drop if needed.
   *
   * @param entry
   * @return null - if the input entry has been dropped
   *         input entry - if no change is made to it
   */
  private AppCentricEntry checkExpiration(AppCentricEntry entry)
  {
    // Without database caching no expiration is checked. An entry whose expiration time is at or
    // before now is dropped from memory and null is returned; deleting its database row is left to
    // the caller.
    if (!mCacheAssemblyInDatabase.get()) // no point in checking expiration
      return entry;

    if (entry != null)
    {
      if (entry.getExpirationTime() <= System.currentTimeMillis())
      {
        RACommonLog commonLog = null;
        if (oLogConsolidated.isDebugEnabled())
        {
          commonLog = new RACommonLog("checkExpiration");
          commonLog.setReason("expiration");
        }
        // Dropped through dropEntryFromCache, which also removes it from the class name index.
        boolean wasDropped = dropEntryFromCache(entry, false, commonLog);
        if (oLog.isDebugEnabled())
          oLog.debug("checkExpiration dropped Shortcut wasDropped = " + wasDropped + " for entry key " + entry.getEntryKey() + " impl " + entry.getAssembledClassName());

        entry = null;
        if (commonLog != null)
        {
          // The consolidated record is emitted only if the drop removed something; otherwise its
          // resources are released.
          if (wasDropped)
          {
            oLogConsolidated.debug(commonLog.finishAndGetString());
          }
          else
          {
            commonLog.releaseResources();
          }
        }
      }
    }
    return entry;
  }

  /**
   * Create a hash out of the input requestedClass, cuts off the leaf part based on startFrom
   *
   * @param requestedClass
   * @param startFrom
   * @return a string hash of the requestedClass hierarchy, with the leaf part cut off based on startFrom
   */
  private String retrieveContextPathHash(ClassDefinition requestedClass, String startFrom)
  {
    // Example: requested class C with ancestors [B, A, @baseclass] and startFrom B hashes [B, A,
    // @baseclass]. startFrom C hashes all four, and an absent startFrom hashes an empty list.
    if (startFrom==null || requestedClass == null)
    {
      throw new IllegalArgumentException("Input ClassDefinition cannot be null");
    }
    else
    {
      List<String> list = new ArrayList<String>();
      list.add(requestedClass.getName());
      List<String> ancestors = requestedClass.getAllAncestorClassesListWithoutDuplicates();

      list.addAll(ancestors);
      List<String> aContextPath = new ArrayList<String>();
      int leafIndex = list.indexOf(startFrom);
      if (leafIndex>=0)
      {
        // adds the elements from leafIndex onwards, inclusive of the element at leafIndex
        aContextPath.addAll(list.subList(leafIndex, list.size()));
      }
      String contextPathHash = AppCentricAssemblyCacheImpl.getContextPathHash(aContextPath);
      return contextPathHash;
    }
  }

  @Override
  public final Set getShortcutList()
  {
    // Returns the live entry set of mNameIndex, not a copy.
    return mNameIndex.entrySet();
  }

  private GeneratedJava findFromPersonal(IExecutable aCaller,
                                                      Assembler aFUA,
                                                      Object[] ctorArgs,
                                                      PRThread thread,
                                                      AppEntryBaseImpl.AppCentricShortcutKey existingShortcutKey,
                                                      String personalAppHash,
                                                      String reusableKey)
    throws FirstUseAssemblerException
  {
    // Personal shortcuts are looked up in memory only. A hit is counted before the class loads; if
    // loading fails, the shortcut is dropped from memory and null is returned.
    AppEntryBaseImpl.AppCentricShortcutKey shortcutKeyPersonal = new AppEntryBaseImpl.AppCentricShortcutKey(existingShortcutKey, personalAppHash);
    AppCentricEntry shortcut = mAppCentricAssemblyCache.getShortcutFromCache(shortcutKeyPersonal);
    if ( shortcut!=null)
    {
      shortcut = checkExpiration(shortcut);
    }
    if (shortcut!=null)
    {
      mRuleAssemblyStats.mNumShortcutHits.getAndIncrement();
      String className = shortcut.getAssembledClassName();
      if(className != null)
      {
        Object generatedJavaInstance = getAssembledClassInstanceWithDatabaseLookup(className, aFUA, aCaller, ctorArgs, reusableKey);
        if(generatedJavaInstance != null)
        {
          if (oLog.isDebugEnabled())
            oLog.debug("Using personal shortcut=" + shortcut);
          shortcut.updateUseCountAndLastUsed();
          return (GeneratedJava)generatedJavaInstance;
        }
      }
      mAppCentricAssemblyCache.dropShortcutFromCache(shortcut, false);
      if (oLog.isWarnEnabled())
        oLog.warn("Found a personal shortcut="+shortcut+", but can't load the assembled class. Shortcut will be dropped!");
    }
    return null;
  }

  private GeneratedJava findFromShare(IExecutable aCaller, Assembler aFUA, Object[] ctorArgs, PRThread thread, AppEntryBaseImpl.AppCentricShortcutKey shortcutKeyShare, AppInfo appInfoBelvaRex, String reusableKey ) throws FirstUseAssemblerException
  {
    // Memory-only shared lookup. An expired shortcut is dropped and its database row deleted.
    // SHARE shortcuts are used directly, while UNKNOWN ones are vetted now and retyped GLOBAL on
    // failure.
    AppShortcutImpl shortcut = (AppShortcutImpl)mAppCentricAssemblyCache.getShortcutFromCache(shortcutKeyShare);
    AppShortcutImpl shortcutTmp = (AppShortcutImpl) checkExpiration(shortcut);
    if ((shortcutTmp == null) && (shortcut != null))
    {
      if (oLog.isDebugEnabled())
        oLog.debug("calling deleteFromDB() in RACacheAppCentricImpl.findFromShare() to delete shortcut with entry key = " + shortcut.getEntryKey());

      shortcut.deleteFromDB();
    }
    shortcut = shortcutTmp; // checkExpiration returns null for an expired shortcut that it dropped.
    if (shortcut!=null)
    {
      if (shortcut.isShared())
      {
        String className = shortcut.getAssembledClassName();
        if(className != null)
        {
          Object generatedJavaInstance = getAssembledClassInstanceWithDatabaseLookup(className, aFUA, aCaller, ctorArgs, reusableKey);
          if(generatedJavaInstance != null)
          {
            if (oLog.isDebugEnabled())
              oLog.debug("findFromShare, Using share shortcut="+shortcut);

            mRuleAssemblyStats.mNumShareShortcutHits.getAndIncrement();
            shortcut.updateUseCountAndLastUsed();
            return (GeneratedJava)generatedJavaInstance;
          }
        }
        mAppCentricAssemblyCache.dropShortcutFromCache(shortcut, false);
        if (oLog.isWarnEnabled())
          oLog.warn("Found a share shortcut="+shortcut+", but can't load the assembled class. Shortcut will be dropped!");
      }
      else
      {
        String type = shortcut.getEntryType();
        // UNKNOWN is the type reloadCache gives to preloaded shortcuts.
        if (type!=null&&"UNKNOWN".equals(type))
        {
          GeneratedJava  generatedJavaInstance = null;
          String className = shortcut.getAssembledClassName();
          if(className != null)
          {
            generatedJavaInstance = (GeneratedJava)getAssembledClassInstanceWithDatabaseLookup(className, aFUA, aCaller, ctorArgs, reusableKey);
          }
          if(generatedJavaInstance != null)
          {
            boolean useShare = vetPegaRuleShortcutForShare (shortcut, appInfoBelvaRex,aFUA, aCaller,ctorArgs,thread,(FUASupport)generatedJavaInstance,reusableKey);
            if (useShare)
            {
              mRuleAssemblyStats.mNumShareShortcutHits.getAndIncrement();
              shortcut.updateUseCountAndLastUsed();
              return generatedJavaInstance;
            }
            else
            {
              // Retyped GLOBAL, so neither branch here handles this shortcut again on later
              // lookups.
              shortcut.setEntryType(AppCentricEntry.EntryType.GLOBAL);
            }
          }
          else
          {
            mAppCentricAssemblyCache.dropShortcutFromCache(shortcut, false);
            if (oLog.isWarnEnabled())
              oLog.warn("Found a shortcut="+shortcut+", but can't load the assembled class. Shortcut will be dropped!");
          }
        }
      }
    }
    return null;
  }

  // Marks the shortcut SHARE when the first result of getOverridesOnBelvaRex is true. It needs a
  // non-empty version on the root application, loads the class when no instance is given, and
  // drops the shortcut if the class cannot be loaded.
  private boolean vetPegaRuleShortcutForShare (AppShortcutImpl aShortcutBelvaRex, AppInfo appInfoBelvaRex,Assembler aFUA,IExecutable aCaller, Object[] ctorArgs, PRThread thread,  FUASupport genJavaInstanceGiven, String reusableKey ) throws FirstUseAssemblerException
  {
    String firstAncestorApplicationVersion = appInfoBelvaRex.getVersion();
    if (firstAncestorApplicationVersion==null || firstAncestorApplicationVersion.length()<=0)
    {
      return false;
    }
    FUASupport genJavaInstance = genJavaInstanceGiven;
    if (genJavaInstance==null)
    {
      String className = aShortcutBelvaRex.getAssembledClassName();
      if(className != null)
      {
        genJavaInstance = (FUASupport)getAssembledClassInstanceWithDatabaseLookup(className, aFUA, aCaller, ctorArgs, reusableKey);
      }
    }
    if (genJavaInstance!=null)
    {
      // rulesUsed only sizes the two lists handed to getOverridesOnBelvaRex.
      String[] rulesUsed = genJavaInstance.getUsedRules();

      ArrayList<String>listOverrides = new ArrayList<String>(rulesUsed.length);
      ArrayList<String>listSharedNotUnique = new ArrayList<String>(rulesUsed.length);
      boolean[] overrideResults = getOverridesOnBelvaRex (genJavaInstance,thread,aFUA,firstAncestorApplicationVersion,listOverrides,listSharedNotUnique,false);
      // Only the first element of the override results decides sharing. The lists filled by
      // getOverridesOnBelvaRex are not read here.
      if (overrideResults[0]) // the first result decides whether the shortcut is marked as share
      {
        aShortcutBelvaRex.setEntryType(AppCentricEntry.EntryType.SHARE);

        if (oLog.isDebugEnabled())
          oLog.warn("vetPegaRuleShortcutForShare, Shortcut = ["+aShortcutBelvaRex+"] is marked as share.");

        return true;
      }
      else if (oLog.isDebugEnabled())
      {
        oLog.warn("vetPegaRuleShortcutForShare, Shortcut = ["+aShortcutBelvaRex+"] is NOT marked as share.");
      }
    }
    else // load assembled class failed, drop the shortcut
    {
      mAppCentricAssemblyCache.dropShortcutFromCache(aShortcutBelvaRex, false);
      if (oLog.isWarnEnabled())
        oLog.warn("Found a shortcut="+aShortcutBelvaRex+", but can't load the assembled class. Shortcut will be dropped!");
    }
    return false;
  }

    @Override
    public Map dumpEntriesFromDatabase(PrintWriter aWriter, String rulename) {
        // Writes a header, then one comma-separated row per entry from listACEntriesInDatabase,
        // annotating rows from another cache version. Returns a map holding the row count under
        // "Total".
        ClipboardPage entriesPage = ClipboardPageFactory.acquire();
        int resultCount = listACEntriesInDatabase(entriesPage, rulename);
        aWriter.print("System Cache Version: ");
        aWriter.print(FUAEntryBaseImpl.getAssemblerCacheConfigID());
        aWriter.print("\n\n");
        aWriter.print("System-AppCache-Cache-Entry listing for rulename containing " + rulename + " (count: " + resultCount + ")\n");
        if(isMTEnvironment) {
            aWriter.print("Primary Page, Cache Version, Rule Name, Rule Class, Application Hash, ContextPath Hash, Cache Key, Assembled Class Name, Create Date, Aspect,  Creation cost(elapse time in secs), " + "Expiration Date, Create Operator, TenantID\n");
        } else {
            aWriter.print("Primary Page, Cache Version, Rule Name, Rule Class, Application Hash, ContextPath Hash, Cache Key, Assembled Class Name, Create Date, Aspect,  Creation cost(elapse time in secs), " + "Expiration Date, Create Operator\n");
        }
        Iterator listIter = entriesPage.getProperty("pxResults").iterator();
        while(listIter.hasNext()) {
            ClipboardPage entryPage = ((ClipboardProperty) listIter.next()).getPageValue();

            String pzPrimaryPageClassName = entryPage.getString("pzPrimaryPageClassName");
            String pzRuleType = entryPage.getString("pzRuleType");
            String pzRuleName = entryPage.getString("pzRuleName");
            String pzCacheConfigID = entryPage.getString("pzCacheConfigID");
            String pzImplementationKey = entryPage.getString("pzImplementationKey");
            String pzAppHash = entryPage.getString("pzAppHash");
            String pxCreateDateTime = entryPage.getString("pxCreateDateTime");
            String pzEntryKey = entryPage.getString("pzEntryKey");
            String pzAspect = entryPage.getString("pzAspect");
            String pzCreationElapseTime = entryPage.getString("pzCreationElapseTime");
            String pzExpirationTime = entryPage.getString("pzExpirationTime");
            String pxCreateOperator = entryPage.getString("pxCreateOperator");
            String pzContextPathHash = entryPage.getString("pzContextPathHash");
            // Annotates rows whose config id differs from the running assembler's config id.
            if(!pzCacheConfigID.equals(FUAEntryBaseImpl.getAssemblerCacheConfigID())) {
                pzCacheConfigID += " (Cache version not compatible with this system; requires " + FUAEntryBaseImpl.getAssemblerCacheConfigID() + ")";
            }

            aWriter.print(pzPrimaryPageClassName);
            aWriter.print(",");
            aWriter.print(pzCacheConfigID);
            aWriter.print(",");
            aWriter.print(pzRuleName);
            aWriter.print(",");
            aWriter.print(pzRuleType);
            aWriter.print(",");
            aWriter.print(pzAppHash);
            aWriter.print(",");
            aWriter.print(pzContextPathHash);
            aWriter.print(",");
            aWriter.print(pzEntryKey);
            aWriter.print(",");
            aWriter.print(pzImplementationKey);
            aWriter.print(",");
            aWriter.print(pxCreateDateTime);
            aWriter.print(",");
            aWriter.print(pzAspect);
            aWriter.print(",");
            aWriter.print(pzCreationElapseTime);
            aWriter.print(",");
            aWriter.print(pzExpirationTime);
            aWriter.print(",");
            aWriter.print(pxCreateOperator);
            if(isMTEnvironment) {
                aWriter.print(",");
                aWriter.print(entryPage.getString("pzSavedTenantID"));
            }
            aWriter.print("\n");
        }
        aWriter.print("\n");

        Map resultMap = new HashMap();
        resultMap.put("Total", resultCount);

        return resultMap;
    }

    // any query failure is logged and the count stays 0.
    private int listACShortcutsInDatabase(ClipboardPage aEntryPage, String rulename) {
        // Lists shortcut rows whose implementation key contains the rule name in lower case; for
        // example "MyRule" becomes the pattern "%myrule%". Rows are limited to the current
        // configuration, and the result is 0 when caching is off or rulename is null.
        synchronized (this) {
            if (!mCacheAssemblyInDatabase.get()) {
                return 0;
            }
        }

        if (rulename == null) {
            return 0;
        }

        PRThread thread = ThreadContainer.get();
        ClipboardPage queryDataPage = null;

        int resultCount = 0;
        StringBuilder query = StringBuilderFactory.acquire(2200);
        String queryData = "AppShortcutPage";
        try {
            ClipboardPage queryDataPageName = thread.createPage("System-AppCentric-Cache-Shortcut", "AppShortcutPage");
            queryDataPageName.putString("pxObjClass", "System-AppCentric-Cache-Shortcut");
            queryDataPageName.putString("pzCacheConfigID", oAsmIDValue);
            queryDataPageName.putString("pzImplementationKey", "%" + rulename.toLowerCase() + "%");

            query.append("select pzAppHash as \"pzAppHash\",").append(" pzCacheConfigID as \"pzCacheConfigID\",")
                    .append(" pzAspect as \"pzAspect\",")
                    .append(" pzEntryKey as \"pzEntryKey\",")
                    .append(" pzInsKey as \"pzInsKey\",")
                    .append(" pxCreateDateTime as \"pxCreateDateTime\",").append(" pxObjClass as \"pxObjClass\",")
                    .append(" pzImplementationKey as \"pzImplementationKey\",")
                    .append(" pzRuleType as \"pzRuleType\",")
                    .append(" pzRuleName as \"pzRuleName\",")
                    .append(" pzCreationElapseTime as \"pzCreationElapseTime\",")
                    .append(" pzExpirationTime as \"pzExpirationTime\",")
                    .append(" pzPrimaryPageClassName as \"pzPrimaryPageClassName\",")
                    .append(" pxCreateOperator as \"pxCreateOperator\",")
                    .append(" pzEntrySource as \"pzEntrySource\"");
            if (isMTEnvironment) {
                query.append(", pzTenantId as \"pzSavedTenantID\"");
            }
            query.append(" from {Class:").append("System-AppCentric-Cache-Shortcut").append("} s").append(" WHERE pzImplementationKey LIKE {" + queryData + ".pzImplementationKey}").append(" and s.pzCacheConfigID = {" + queryData + ".pzCacheConfigID} ").append(" and s.pxObjClass = {" + queryData + ".pxObjClass} ").append("ORDER BY pzInsKey");
            String newquery = StringBuilderFactory.exchangeForString(query);
            aEntryPage.putString("pxObjClass", "Code-Pega-List");
            aEntryPage.putString("pyObjClass", "System-AppCentric-Cache-Shortcut");
            aEntryPage.putString("pyMaxRecords", "0");
            aEntryPage.putString("pyListName", "pzSMAList");
            ((EngineDatabase)thread.getDatabase()).executeRDB(newquery, aEntryPage, false, true);
            resultCount = aEntryPage.getInteger("pxResultCount");
        } catch(Exception exc) {
            oLog.error("\n Failed to load database report for sc in sma." , exc);
        } finally {
            if(queryDataPage != null) {
                thread.removePage(queryDataPage);
            }

        }

        return resultCount;
    }

    // System-AppCentric-Cache-Entry, and it also selects pzContextPathHash.
    private int listACEntriesInDatabase(ClipboardPage aEntryPage, String rulename) {
        // Entry-table twin of the shortcut listing that also selects pzContextPathHash.
        synchronized (this) {
            if (!mCacheAssemblyInDatabase.get()) {
                return 0;
            }
        }

        if (rulename == null) {
            return 0;
        }

        PRThread thread = ThreadContainer.get();
        ClipboardPage queryDataPage = null;

        int resultCount = 0;
        StringBuilder query = StringBuilderFactory.acquire(2200);
        try {
            ClipboardPage queryDataPageName = thread.createPage("System-AppCentric-Cache-Entry", "AppEntryPage");

            queryDataPageName.putString("pxObjClass", "System-AppCentric-Cache-Entry");
            queryDataPageName.putString("pzCacheConfigID", oAsmIDValue);
            queryDataPageName.putString("pzImplementationKey", "%" + rulename.toLowerCase() + "%");

            query.append("select pzAppHash as \"pzAppHash\",").append(" pzCacheConfigID as \"pzCacheConfigID\",")
                    .append(" pzAspect as \"pzAspect\",")
                    .append(" pzEntryKey as \"pzEntryKey\",")
                    .append(" pzInsKey as \"pzInsKey\",")
                    .append(" pxCreateDateTime as \"pxCreateDateTime\",").append(" pxObjClass as \"pxObjClass\",")
                    .append(" pzImplementationKey as \"pzImplementationKey\",")
                    .append(" pzRuleType as \"pzRuleType\",")
                    .append(" pzRuleName as \"pzRuleName\",")
                    .append(" pzCreationElapseTime as \"pzCreationElapseTime\",")
                    .append(" pzExpirationTime as \"pzExpirationTime\",")
                    .append(" pzContextPathHash as \"pzContextPathHash\",")
                    .append(" pzPrimaryPageClassName as \"pzPrimaryPageClassName\",")
                    .append(" pxCreateOperator as \"pxCreateOperator\"");

            if(isMTEnvironment) {
                query.append(", pzTenantId as \"pzSavedTenantID\"");

            }
            query.append(" from {Class:").append("System-AppCentric-Cache-Entry").append("} e ").append(" WHERE pzImplementationKey LIKE {" + queryDataPageName.getName() + ".pzImplementationKey}").append(" and e.pzCacheConfigID = {" + queryDataPageName.getName() + ".pzCacheConfigID} ").append(" and e.pxObjClass = {" + queryDataPageName.getName() + ".pxObjClass} ").append("ORDER BY pzInsKey");
            String newquery = StringBuilderFactory.exchangeForString(query);
            aEntryPage.putString("pxObjClass", "Code-Pega-List");
            aEntryPage.putString("pyObjClass", "System-AppCentric-Cache-Entry");
            aEntryPage.putString("pyMaxRecords", "0");
            aEntryPage.putString("pyListName", "pzSMAList");
            ((EngineDatabase) thread.getDatabase()).executeRDB(newquery, aEntryPage, false, true);
            resultCount = aEntryPage.getInteger("pxResultCount");
        } catch(Exception exc) {
            oLog.error("\n Failed to load database report for entry in sma." , exc);
        } finally {
            if (queryDataPage != null) {
                thread.removePage(queryDataPage);
            }

        }

        return resultCount;
    }

    @Override
    public Map dumpShortcutsFromDatabase(PrintWriter aWriter, String rulename) {
        // Same layout as the entry dump plus a Rule Source column; an empty pzEntrySource prints
        // as Assembled.
        ClipboardPage entriesPage = ClipboardPageFactory.acquire();
        int resultCount = listACShortcutsInDatabase(entriesPage, rulename);
        aWriter.print("System Cache Version: ");
        aWriter.print(FUAEntryBaseImpl.getAssemblerCacheConfigID());
        aWriter.print("\n\n");
        aWriter.print("System-AppCache-Cache-Shortcut listing for rulename containing " + rulename + " (count: " + resultCount + ")\n");
        if (isMTEnvironment) {
            aWriter.print("Primary Page, Cache Version, Rule Source, Rule Name, " +
                "Rule Class, Application Hash, Cache Key, Assembled Class Name," +
                " Create Date, Aspect,  Creation cost(elapse time in secs), " +
                "Expiration Date, Create Operator, TenantID\n");
        } else {
            aWriter.print("Primary Page, Cache Version, Rule Source, Rule Name, " +
                "Rule Class, Application Hash, Cache Key, Assembled Class Name," +
                " Create Date, Aspect,  Creation cost(elapse time in secs), " +
                "Expiration Date, Create Operator\n");
        }
        Iterator listIter = entriesPage.getProperty("pxResults").iterator();
        while(listIter.hasNext()) {
            ClipboardPage entryPage = ((ClipboardProperty) listIter.next()).getPageValue();
            String pzPrimaryPageClassName = entryPage.getString("pzPrimaryPageClassName");
            String pzRuleType = entryPage.getString("pzRuleType");
            String pzRuleName = entryPage.getString("pzRuleName");
            String pzCacheConfigID = entryPage.getString("pzCacheConfigID");
            String pzEntrySource = entryPage.getString("pzEntrySource");
            if (pzEntrySource == null || pzEntrySource.length() == 0) {
                pzEntrySource = "Assembled";
            }
            String pzImplementationKey = entryPage.getString("pzImplementationKey");
            String pzAppHash = entryPage.getString("pzAppHash");
            String pxCreateDateTime = entryPage.getString("pxCreateDateTime");
            String pzEntryKey = entryPage.getString("pzEntryKey");
            String pzAspect = entryPage.getString("pzAspect");
            String pzCreationElapseTime = entryPage.getString("pzCreationElapseTime");
            String pzExpirationTime = entryPage.getString("pzExpirationTime");
            String pxCreateOperator = entryPage.getString("pxCreateOperator");
            if (!pzCacheConfigID.equals(FUAEntryBaseImpl.getAssemblerCacheConfigID())) {
                pzCacheConfigID += " (Cache version not compatible with this system; requires " + FUAEntryBaseImpl.getAssemblerCacheConfigID() + ")";
            }
            aWriter.print(pzPrimaryPageClassName);
            aWriter.print(",");
            aWriter.print(pzCacheConfigID);
            aWriter.print(",");
            aWriter.print(pzEntrySource);
            aWriter.print(",");
            aWriter.print(pzRuleName);
            aWriter.print(",");
            aWriter.print(pzRuleType);
            aWriter.print(",");
            aWriter.print(pzAppHash);
            aWriter.print(",");
            aWriter.print(pzEntryKey);
            aWriter.print(",");
            aWriter.print(pzImplementationKey);
            aWriter.print(",");
            aWriter.print(pxCreateDateTime);
            aWriter.print(",");
            aWriter.print(pzAspect);
            aWriter.print(",");
            aWriter.print(pzCreationElapseTime);
            aWriter.print(",");
            aWriter.print(pzExpirationTime);
            aWriter.print(",");
            aWriter.print(pxCreateOperator);
            if(isMTEnvironment) {
                aWriter.print(",");
                aWriter.print(entryPage.getString("pzSavedTenantID"));
            }
            aWriter.print("\n");
        }
        aWriter.print("\n");
        Map resultMap = new HashMap();
        resultMap.put("Total", resultCount);

        return resultMap;
    }

    // the other two listings a database failure is rethrown as a PRRuntimeException.
    private int listACDependenciesInDatabase(ClipboardPage aEntryPage, String rulename) {
        // Uses list() with two pyCondition pages: implementation key LIKE the lower-case name, and
        // cache config id equal to the current one.
        synchronized (this) {
            if (!mCacheAssemblyInDatabase.get()) return 0;
        }

        if (rulename == null) {
            return 0;
        }

        aEntryPage.putString("pxObjClass", "Code-Pega-List");
        aEntryPage.putString("pyObjClass", "System-AppCentric-Cache-Dependency");
        aEntryPage.putString("pyMaxRecords", "0");
        aEntryPage.putString("pyListName", "pzSMAList");
        ClipboardProperty conditionListProperty = aEntryPage.getProperty("pyCondition");
        ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
        nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
        nameConditionPage.putString("pyConditionFieldName", "pzImplementationKey");
        nameConditionPage.putString("pyConditionOperation", "like");
        nameConditionPage.putString("pyConditionValue1", "%" + rulename.toLowerCase() + "%");
        conditionListProperty.add(nameConditionPage);

        // Check the cache version
        nameConditionPage = ClipboardPageFactory.acquire();
        nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
        nameConditionPage.putString("pyConditionFieldName", "pzCacheConfigID");
        nameConditionPage.putString("pyConditionOperation", "=");
        nameConditionPage.putString("pyConditionValue1", FUAEntryBaseImpl.getAssemblerCacheConfigID());
        conditionListProperty.add(nameConditionPage);

        try {
            int resultCount = getDatabase().list(aEntryPage, false);
            return resultCount;
        } catch(DatabaseException ex) {
            throw new PRRuntimeException("caught db exception while listing dependencies: " + ex.getMessage());
        }
    }

    @Override
    public Map dumpDependenciesFromDatabase(PrintWriter aWriter, String rulename) {
        // Formats each row's ruleset and version. Example: name MyRS with major 7, minor 10 and
        // patch -1 prints MyRS:07-10. An applies-to class of +NA prints as empty.
        ClipboardPage entriesPage = ClipboardPageFactory.acquire();
        int resultCount = listACDependenciesInDatabase(entriesPage, rulename);
        aWriter.print("System Cache Version: ");
        aWriter.print(FUAEntryBaseImpl.getAssemblerCacheConfigID());
        aWriter.print("\n\n");
        aWriter.print("System-AppCache-Cache-Dependency listing for rulename containing " + rulename + " (count: " + resultCount + ")\n");

        aWriter.print("Family Name, Cache Version, Assembled Class Name, Create Date, Owning Class, Requesting class, Unique Entry Key for Dependency, " +
            "Ruleset and Version, Explicit/Exclude, Create Operator\n");
        Iterator listIter = entriesPage.getProperty("pxResults").iterator();
        while(listIter.hasNext()) {
            ClipboardPage entryPage = ((ClipboardProperty) listIter.next()).getPageValue();
            String pzAppliesToClassName = entryPage.getString("pzAppliesToClassName");
            if (pzAppliesToClassName.compareToIgnoreCase("+NA") == 0) {
                pzAppliesToClassName = "";
            }
            String pzAssemblyTimeClass = entryPage.getString("pzAssemblyTimeClass");
            String pzDependencyKey = entryPage.getString("pzDependencyKey");
            String pzCacheConfigID = entryPage.getString("pzCacheConfigID");
            String pzImplementationKey = entryPage.getString("pzImplementationKey");
            String pxCreateDateTime = entryPage.getString("pxCreateDateTime");
            String pzDepRuleInsKey = entryPage.getString("pzDepRuleInsKey");
            String pzRuleSetName = entryPage.getString("pzRuleSetName");
            String pzRuleSetVersionMajor = entryPage.getString("pzRuleSetVersionMajor");
            String pzRuleSetVersionMinor = entryPage.getString("pzRuleSetVersionMinor");
            String pzRuleSetVersionPatch = entryPage.getString("pzRuleSetVersionPatch");
            String pzExplicitExcludeCombined = entryPage.getString("pzExplicitExcludeCombined");
            String pxCreateOperator = entryPage.getString("pxCreateOperator");
            if(!pzCacheConfigID.equals(FUAEntryBaseImpl.getAssemblerCacheConfigID())) {
                pzCacheConfigID += " (Cache version not compatible with this system; requires " + FUAEntryBaseImpl.getAssemblerCacheConfigID() + ")";
            }
            if (pzRuleSetName != null && pzRuleSetName.length() > 0) {
                if (pzRuleSetVersionMajor != null && pzRuleSetVersionMajor.length() > 0 && pzRuleSetVersionMajor.compareToIgnoreCase("-1") != 0) {
                    pzRuleSetName = pzRuleSetName.concat(":");
                    if (pzRuleSetVersionMajor.length() == 1) {
                        pzRuleSetName = pzRuleSetName.concat("0");
                    }
                    pzRuleSetName = pzRuleSetName.concat(pzRuleSetVersionMajor);
                }
                if (pzRuleSetVersionMinor != null && pzRuleSetVersionMinor.length() > 0 && pzRuleSetVersionMinor.compareToIgnoreCase("-1") != 0) {
                    pzRuleSetName = pzRuleSetName.concat("-");
                    if (pzRuleSetVersionMinor.length() == 1) {
                        pzRuleSetName = pzRuleSetName.concat("0");
                    }
                    pzRuleSetName = pzRuleSetName.concat(pzRuleSetVersionMinor);
                }
                if (pzRuleSetVersionPatch != null && pzRuleSetVersionPatch.length() > 0 && pzRuleSetVersionPatch.compareToIgnoreCase("-1") != 0) {
                    pzRuleSetName = pzRuleSetName.concat("-");
                    if (pzRuleSetVersionPatch.length() == 1) {
                        pzRuleSetName = pzRuleSetName.concat("0");
                    }
                    pzRuleSetName = pzRuleSetName.concat(pzRuleSetVersionPatch);
                }
            } else {
                pzRuleSetName = "";
            }

            aWriter.print(pzDependencyKey);
            aWriter.print(",");
            aWriter.print(pzCacheConfigID);
            aWriter.print(",");
            aWriter.print(pzImplementationKey);
            aWriter.print(",");
            aWriter.print(pxCreateDateTime);
            aWriter.print(",");
            aWriter.print(pzAppliesToClassName);
            aWriter.print(",");
            aWriter.print(pzAssemblyTimeClass);
            aWriter.print(",");
            aWriter.print(pzDepRuleInsKey);
            aWriter.print(",");
            aWriter.print(pzRuleSetName);
            aWriter.print(",");
            aWriter.print(pzExplicitExcludeCombined);
            aWriter.print(",");
            aWriter.print(pxCreateOperator);
            aWriter.print("\n");
        }
        aWriter.print("\n");

        Map resultMap = new HashMap();
        resultMap.put("Total", resultCount);
        return resultMap;
    }

    // may be null.
    @Override
    public void drainAll() {
        // Drains the shortcut cache first and then the base class caches.
        if (mAppCentricAssemblyCache != null) {
            mAppCentricAssemblyCache.drainAll();
        }

        super.drainAll();
    }

    @Override
    public int entryCount() {
        // Counts whatever getEntryList returns.
        return getEntryList().length;
    }

    // hash contains "!Pers!"; a null owning app hash throws.
    private boolean shouldInvalidatePersonalShortcut(AppCentricEntry entry) {
        // Returns false outright when check-in approvals are disabled.
        if (!checkinApprovalsEnabled) {
            return false;
        }
        String appHash = entry.getOwningAppHash();
        return appHash.contains("!Pers!");
    }
}
