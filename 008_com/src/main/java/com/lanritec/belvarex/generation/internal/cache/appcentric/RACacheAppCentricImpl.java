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

@SuppressWarnings({"squid:S3398","squid:S00117","squid:S1192","squid:S134","squid:S1643","squid:ClassVariableVisibilityCheck"})
public class RACacheAppCentricImpl extends AssemblyCacheBase implements AssemblyCacheInternal, AppCentricCacheSysMgmt
{

	private static final String VERSION = ModuleVersion.register("$Id: RACacheAppCentricImpl.java 191442 2016-05-06 13:18:56Z AlexMorgan $");

	protected static final LogHelper oLog = new LogHelper(RACacheAppCentricImpl.class);
	protected static final LogHelper oLogACDBInvalidationPerformance = new LogHelper("ACDBInvalidationPerformance");
	protected static final LogHelper oLogACBranchQueryPerformance = new LogHelper("ACBranchQueryPerformance");

	private static final int TARGET_INVALIDATED_RULE = 200;
	private static boolean tablesFound = false;
	private static final boolean isMTEnvironment = PREngineProvider.getData().isMultiTenantEnvironment();
	private static String oAsmIDValue;
	// The map is keyed and valued by the same shortcut, so it acts as a concurrent set.
	protected Map<AppShortcutImpl, AppShortcutImpl> mExpirationCheckList = new ConcurrentHashMap<>();

	// skip the database load when the rule is already invalidated
	protected static boolean enableSkipDBLoadIfRuleInvalidated = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enableSkipDBLoadIfRuleInvalidated", false);
	// This is assigned only in the constructor. It is never reassigned after that.
	protected ConcurrentMap<AppCentricEntry.Key, Long> mInvalidatedRuleThisNode;
	private static final AppCentricCacheAssemblyStats mRuleAssemblyStats = AppCentricCacheAssemblyStats.getInstance();
	
	// enables lookups of shared entries
	private static boolean gSharedMapLookupEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enableappcentricsharedentrieslookup", true);
	// Optimization Hints to the Postgres DB for appcentric invalidation
	private static boolean gEnablePostgresPerformanceOpt = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enablepostgresperformanceopt", true);
	protected boolean mEnableBackgroudShortcutSaves = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enablebackgroundshortcutsaves", true);
	protected boolean mEnableDistributedAA4Branch = PREngineProvider.getExec().enableDistributedAA4Branch();
	protected boolean gUseReadLockForPostPulseWrites = PREngineProvider.getExec().getSettings().getAsBoolean("fua/useReadLockForPostPulseWrites", true);

	private final AppCentricAssemblyCacheImpl mAppCentricAssemblyCache;
	// The queue is lock-free, so threads can enqueue shortcuts while another thread drains it.
	protected Queue<AppShortcutImpl> mShortcutQueue = new ConcurrentLinkedQueue<>();
	private static boolean overrideoracleoptimizerfeaturelevel = PREngineProvider.getExec().getSettings().getAsBoolean("fua/overrideoracleoptimizerfeaturelevel",true);

	// Resolves the name once and caches it in the static field. When the class-map lookup throws,
	// the unqualified default is stored instead and returned on every later call, because the
	// field is no longer empty. The other getters below follow the same pattern.
	public static String getsAppCachedEntry(PRThread aThread) {
		if(sAppCachedEntry == null || sAppCachedEntry.length() == 0) {
			try {
				// The thread's database is only used to resolve the table name against the class
				// map. It is never queried here.
				EngineDatabase db = (EngineDatabase)aThread.getDatabase();
				sAppCachedEntry = PREngineProvider.getData().getClassMap().getTableName("System-AppCentric-Cache-Entry", db).getFullyQualifiedTableName();
			} catch (Exception Ex) {
				sAppCachedEntry = "pr_sys_appcache_entry";
				oLog.error("Failed to get fully qualified table name for System-AppCentric-Cache-Entry taking default value = " + sAppCachedEntry);
			}
		}
			return sAppCachedEntry;
	}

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

	// These start null and are filled lazily, either by the getters or by doesAcTablesExist.
	// Either path leaves a value that the other reuses.
	protected static String sAppCachedEntry = null;
	protected static String sAppCachedDependency = null;
	protected static String sAppCachedShortcut = null;
	protected static String sAppHierarchyFlat = null;
	protected static String sAppRuleSetIndex = null;
	protected static String sClassAncestors = null;
	protected static String sLogRuleUsage = null;
	protected static String sLogRuleUsageDetails = null;
	protected static String sDataRuleSummary = null;

	public static boolean doesAcTablesExist() {

		// Once this latches to true it is never reset, so later calls skip every lookup. A false
		// result is not cached; the next call tries the lookups again.
		if (tablesFound)
			return tablesFound;	// on future calls
		// Get the tableNames for AC tables.
		IPRThread  iObj =(IPRThread)ThreadContainer.get();

		// All lookups share one try block, so the first failure skips the remaining ones. Names
		// assigned before the failure are kept for the next call.
		try {
			EngineDatabase aThread = (EngineDatabase)iObj.getDatabase();
			// Each name is resolved only while it is still null or empty. A name already filled by
			// one of the getters above is reused as it stands, including a getter's unqualified
			// fallback.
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

		// sDataRuleSummary is resolved above but is not part of this test. The rule-usage log
		// tables are not resolved or tested here at all.
		if (isNotNullOrEmpty(sAppCachedEntry, sAppCachedDependency, sAppCachedShortcut, sAppHierarchyFlat, sAppRuleSetIndex, sClassAncestors)) {
			tablesFound = true;
		}

		return tablesFound;

	}

	// Returns false on the first null or empty argument. With no arguments it returns true.
	private static boolean isNotNullOrEmpty(String... strings) {
		for (String s : strings) {
			if (s == null || s.length() == 0) {
				return false;
			}
		}
		return true;
	}

	public RACacheAppCentricImpl() {
		// The AppCentric cache reports into its own stats singleton rather than the base cache's
		// stats.
		super(oLog, mRuleAssemblyStats); // use separate stats for AppCentric caching
		// This must be set in the constructor so the base class sees the AppCentric filter before
		// any invalidation runs.
		mInvalidationFilterFactory = AssemblyInvalidationFilterFactory.APPCENTRIC_DEFAULT;
		// This field is static, so every construction overwrites it with the current assembler
		// version hash.
		oAsmIDValue = PREngineProvider.getGen().getAssemblyInfo().getAssemblerVersionHash();
		// The assembly cache receives this object while its constructor is still running. Fields
		// assigned after this line are not yet set at that point.
		mAppCentricAssemblyCache = new AppCentricAssemblyCacheImpl(this);
		mInvalidatedRuleThisNode = new ConcurrentHashMap<>();
		if(!PREngineProvider.getGen().usePureVTable() && oLog.isDebugEnabled())
			oLog.debug("Using RACacheAppCentricImpl for assembly cache implementations ");
		// With background saves off, shortcuts are written immediately. This is announced with a
		// forced log line.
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

	@Override
	public void finishInit(InitializationParameters aStartupParams)
	{
		// Every branch below assigns this value. The initial true only documents the intent.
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

				String message = "Will not store assembly appcache entries in database; cannot find definition for class System-AppCentric-Cache-Entry";
				// Outside bootstrap the warning is forced so that it is always logged.
				if ( ! onBootstrap ) {
					oLog.warnForced(message);
				} else {
					oLog.warn(message);
				}

				cacheAssemblyInDatabase = false;

			} else {
				try
				{
					// This reuses cd. If getDef throws, cd still holds the Entry definition from
					// the check above.
					cd = PREngineProvider.getData().getClassMap().getDef("System-AppCentric-Cache-Dependency");
				}
				catch (BadClassDefinitionException bce)
				{
					if (oLog.isDebugEnabled())
					{
						oLog.debug("Error getting  definition for class System-AppCentric-Cache-Dependency");
					}
				}

				// The PRRuntimeException is created only so the warning carries a stack trace. It
				// is never thrown.
				if ( cd == null ) {
					oLog.warnForced("Will not store assembly appcache entries in database; cannot find definition for class System-AppCentric-Cache-Dependency", new PRRuntimeException());
					cacheAssemblyInDatabase = false;
				}
				else {
					cacheAssemblyInDatabase = true;
				}
			}

		} else {
			// The setting is on by default, so this branch runs only when
			// fuacache/enabledatabasecache is explicitly false.
			oLog.error("SEVERE: The system should not run in this configuration!!! Will not store assembly cache entries in database due to specified fuacache/enabledatabasecache configuration setting!");
			cacheAssemblyInDatabase = false;
		}

		// This must be stored before step 2, because the instance-cache decision below reads it.
		mCacheAssemblyInDatabase.set(cacheAssemblyInDatabase);

		// 2) Decide whether to enable global instance cache during assembly
		synchronized (this)
		{
			// When entries are not kept in the database, the instance cache is forced on
			// regardless of the setting. Otherwise the setting decides, defaulting to true.
			mEnableGlobalInstanceCacheDuringAssembly.set(!mCacheAssemblyInDatabase.get()
					|| PREngineProvider.getExec().getSettings().getAsBoolean("fuacache/enableinstancecacheduringassembly", true));

			// Pulse features are on in junit mode, otherwise per setting, defaulting to whether the agent is enabled
			boolean junitMode = (aStartupParams.getParameters() & 0x40000000) != 0;
			// The default for the setting is the agent's current enabled state. The flag bit
			// overrides both the setting and that default.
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
}
