/*
 * Represents a shortcut in the app-centric assembly cache: a key made of rule name, rule type,
 * owning class, aspect and application hash that points at an already generated implementation
 * class, along with the timing, expiration and ownership fields inherited from AppEntryBaseImpl.
 * Static methods read shortcuts back from the shortcut table, either one key at a time or two keys
 * in one query. They also infer new shortcuts by finding a cache entry assembled for the same rule
 * elsewhere in the application stack and running override queries against it. Instance methods
 * write, re-date, delete and disable a stored shortcut, locating its row by a handle computed from
 * the key. Database work goes through clipboard pages created on the current thread, which each
 * method removes in a finally block, usually with rule messages switched off meanwhile, and node
 * settings read once at class load pick the query branches and hints.
 */
package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.cache.AssemblyCache;
import com.lanritec.belvarex.generation.external.cache.appcentric.AppCentricEntry;
import com.lanritec.belvarex.generation.internal.cache.AssembledClassEntry;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheBase;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheWrapper;
import com.lanritec.belvarex.generation.internal.cache.FUAEntryBaseImpl;
import com.lanritec.belvarex.internal.etier.interfaces.DatabaseBILocal;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.util.IPerfTimer;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.PerformanceSettings;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Reuses the fields of AppEntryBaseImpl but keys itself with AppCentricShortcutKey, built from
 * rule name, rule type, owning class, aspect and application hash; the tenant hash reaches the
 * base class only and is not part of that key.
 */
public class AppShortcutImpl extends AppEntryBaseImpl
{
	private static final String VERSION =
		ModuleVersion.register("$Id: AppShortcutImpl.java 182162 2016-03-16 19:04:39Z jsmith $");

	/**
	 * Shared by all instances and static methods for errors and general debug output; the two
	 * loggers below are checked separately, so query timing output depends only on their own
	 * level.
	 */
	protected static final LogHelper oLog = new LogHelper(AppShortcutImpl.class);

	/**
	 * This logger times the inference flow and its first query, and the next one times the
	 * branch-dependency query; each elapsed time is measured only while its logger has debug
	 * enabled.
	 */
	protected final static LogHelper oLogACInferredQueryPerformance = new LogHelper("ACInferredQueryPerformance");
	protected final static LogHelper oLogACBranchQueryPerformance = new LogHelper("ACBranchQueryPerformance");

	/**
	 * Node settings are read once when the class loads, so changing them takes effect only after a
	 * restart. Each defaults to true.
	 */
	private static boolean gEnablePostgresPerformanceOptForAA2 = PREngineProvider.getExec().getSettings().getAsBoolean(
		"fua/enablepostgresperformanceoptForAA2", true);

	/**
	 * When true, inference looks up the assembled class in memory to decide whether the
	 * embedded-dependency branch of query 2 is needed; when false that branch is always added.
	 */
	protected static boolean useAA2EmbeddedFilter = PREngineProvider.getExec().getSettings().getAsBoolean(
		"fua/useAA2EmbeddedFilter", true);

	/**
	 * Consulted only inside the block guarded by useAA2EmbeddedFilter, so turning the embedded
	 * filter off also turns this filter off.
	 */
	protected static boolean useAA2PersonalFilter = PREngineProvider.getExec().getSettings().getAsBoolean(
		"fua/useAA2PersonalFilter", true);

	//shortcut may have only a reference to the FUA entry (=unbranched) it was derived from and therefore keeps a reference to it here
	private volatile AppEntryBaseImpl referencedEntry = null;

	//shortcut may have only a reference to the FUA entry (=branchless at the persistent layer) it was derived from and therefore keeps a reference to it here
	private volatile AppEntryBaseImpl referencedBranchlessEntry = null;

	/**
	 * Read once at class load; together with the aDisableMT argument of load it selects the
	 * raw-query path, which can read the row's tenant id.
	 */
	private static final boolean isMTEnvironment = PREngineProvider.getData().isMultiTenantEnvironment();

	/**
	 * Consulted only when the database type is Oracle; like the settings above it is read once at
	 * class load and defaults to true.
	 */
	private static boolean overrideoracleoptimizerfeaturelevel = PREngineProvider.getExec().getSettings().getAsBoolean(
		"fua/overrideoracleoptimizerfeaturelevel", true);

	/**
	 * Creates a bare shortcut: only the key and tenant are set here, and the caller or load fills
	 * in the class name, expiration and timing fields afterwards.
	 */
	public AppShortcutImpl(String ruleNameUpper, String ruleType, String owningClass, String aspect, String appHash,
		String tenantHash)
	{
		super(ruleNameUpper, ruleType, owningClass, aspect, appHash, tenantHash);
		// Every constructor in this class assigns mEntryKey as an AppCentricShortcutKey; toString,
		// save and getInsKey read it, and save returns false when it is null.
		mEntryKey = new AppCentricShortcutKey(ruleNameUpper, ruleType, owningClass, aspect, appHash);
	}

	/**********************************************************************************
	* Used to copy an AppShortcut based on an AppEntry.
	* The values of the entry are copied under a new shortcut key.
	**********************************************************************************/
	public AppShortcutImpl(AppEntryBaseImpl appEntry, String owningClass, String appHash, String tenantHash)
	{
		// Rule name, rule type and aspect come from appEntry's key, while owning class and
		// application hash come from the arguments, so the copy can point the same generated class
		// at another class or application.
		super(appEntry.getKey().getRuleNameUpper(), appEntry.getKey().getRuleType(), owningClass,
			appEntry.getKey().getAspect(), appHash, tenantHash);
		mEntryKey =
			new AppCentricShortcutKey(appEntry.getKey().getRuleNameUpper(), appEntry.getKey().getRuleType(),
				owningClass, appEntry.getKey().getAspect(), appHash);
		//copy the attributes of appentry to shortcut
		mCreationTime = System.currentTimeMillis();
		mLoadedFromDatabase = false;
		// The three class-name fields travel together: save writes the prefix-free name plus the
		// package and class parts of the decomposed name, so all three must describe the same
		// generated class.
		mAssembledClassName = appEntry.mAssembledClassName;
		mDecomposedAssembledClassName = appEntry.mDecomposedAssembledClassName;
		mAssembledClassNameWithoutPackageNamePrefix = appEntry.mAssembledClassNameWithoutPackageNamePrefix;
		mCreationElapseTime = appEntry.mCreationElapseTime;
		// Plain assignment, so the shortcut and appEntry refer to the same dependency-info and
		// rules-used objects rather than separate ones.
		mDependentRuleInfos = appEntry.mDependentRuleInfos;
		mEntrySource = appEntry.mEntrySource;
		// Because getInsKey computes a key only when mInsKey is null, a non-null key copied from
		// appEntry is what getInsKey returns for this shortcut.
		mInsKey = appEntry.mInsKey;
		// Use count and last use are carried over here, whereas load and the two-key loader
		// further down start them at zero.
		mLastUse = appEntry.mLastUse;
		mLoadElapsedTime = appEntry.mLoadElapsedTime;
		mOwningAppHash = appEntry.mOwningAppHash;
		mOwningAppName = appEntry.mOwningAppName;
		mOwningAppVersion = appEntry.mOwningAppVersion;
		mRulesUsed = appEntry.mRulesUsed;
		mSaveElapsedTime = appEntry.mSaveElapsedTime;
		mUseCount = appEntry.mUseCount;
	}

	/**
	 * The builder comes from StringBuilderFactory and goes back through exchangeForString, which
	 * also yields the text, instead of the toString-then-release pairing used by the query
	 * builders.
	 */
	@Override
	public String toString()
	{
		StringBuilder sbMessage = StringBuilderFactory.acquire(128);
		sbMessage.append("App Centric Shortcut ").append(mEntryKey.toString()).append(", AssembledClassName ").append(
			mAssembledClassName).append(", mEntrySource ").append(mEntrySource);
		return StringBuilderFactory.exchangeForString(sbMessage);
	}

	/**********************************************************************************
	* Check for overridden in branch rulesets
	**********************************************************************************/
	public static boolean dependencyOverriddenInBranchRulesets(String aImplementationkey, String aRuleName,
		String aAppHash, PRThread aThread)
	{
		// Returns true when at least one dependency recorded for aImplementationkey under the
		// current cache config is a rule whose ruleset has type BRANCH and whose exact major,
		// minor and patch version is indexed for an application in aAppHash's flattened hierarchy.
		// With database caching off it returns false without querying, which callers read as no
		// branch override.
		AssemblyCacheInternal acCache = (AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
		if (!acCache.isCachingAssemblyToDatabase())
		{
			oLog.infoForced("Skipping test of shortcut's dependencies because database classes are not available");
			return false;
		}

		// Stays 0 unless branch-query debug is on; the finally block computes the elapsed time
		// only under the same check, so the 0 is never used in a subtraction.
		Long startTime = 0L;

		if (oLogACBranchQueryPerformance.isDebugEnabled())
			startTime = System.currentTimeMillis();

		// The page name AAbranchDependencies is what the {AAbranchDependencies.x} references in
		// the SQL resolve against, so renaming one requires renaming the other.
		ClipboardPage scParametersPage =
			aThread.createPage("System-AppCentric-Cache-Dependency", "AAbranchDependencies");

		scParametersPage.putString("implKey", aImplementationkey);
		scParametersPage.putString("cacheConfigId", FUAEntryBaseImpl.getAssemblerCacheConfigID());
		// The branch literal is bound as a value rather than written into the SQL, and is compared
		// with r.pyrulesettype.
		scParametersPage.putString("branch", "BRANCH");
		scParametersPage.putString("appHash", aAppHash);

		int count = 0;

		AssemblyCacheInternal.DBType dbType =
			((AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache()).getDBType();

		// Only existence matters, so each database gets its own one-row limit: TOP for MSSQL,
		// rownum for Oracle, FETCH FIRST for DB2 and Postgres. MSSQL also forces the written join
		// order.
		String sql = "SELECT ";

		if (AssemblyCacheInternal.DBType.MSSQL.equals(dbType))
		{
			sql += "TOP 1 ";
		}

		// Join path: dependency row d to rule summary vw by instance id and rule class, vw to
		// ruleset index i by ruleset name and exact version, i to hierarchy h by application hash
		// under the top app, and vw to ruleset r whose type must be BRANCH. For example, a
		// dependency on a rule saved in ruleset MyBranch 01-01-01, where that version is indexed
		// for an application inside the top app's hierarchy and MyBranch is a branch ruleset,
		// yields one row.
		sql +=
			"1 FROM "

			+ " {Class:System-AppCentric-Cache-Dependency} d, "

			+ "{Class:Data-Rule-Summary} vw, "

			+ "{Class:System-Application-Hierarchy-Flat} h, "

			+ "{Class:System-Application-RuleSetIndex} i, "

			+ "{Class:Rule-RuleSet-} r "

			+ "WHERE h.pztopapphash = {AAbranchDependencies.appHash} "

			+ "AND i.pzapphash = h.pzapphash "

			+ "AND i.pzrulesetname = vw.pyruleset "

			+ "AND i.pzrulesetversionmajor = vw.pzrulesetversionmajor "

			+ "AND i.pzrulesetversionminor = vw.pzrulesetversionminor "

			+ "AND i.pzrulesetversionpatch = vw.pzrulesetversionpatch "

			+ "AND vw.pyruleset = r.pyrulesetname "

			+ "AND r.pyrulesettype = {AAbranchDependencies.branch} "

			+ "AND vw.pxinsid = d.pzdepruleinsid "

			+ "AND vw.pyclass = d.pzruletype "

			+ "AND d.pzimplementationkey = {AAbranchDependencies.implKey} "

			+ "AND d.pzcacheconfigid = {AAbranchDependencies.cacheConfigId} ";

		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			sql += "AND rownum = 1";
		}
		else if (AssemblyCacheInternal.DBType.DB2UDB.equals(dbType)
			|| AssemblyCacheInternal.DBType.DB2ZOS.equals(dbType)
			|| AssemblyCacheInternal.DBType.POSTGRES.equals(dbType))
		{
			sql += "FETCH FIRST 1 ROWS ONLY";
		}
		else if (AssemblyCacheInternal.DBType.MSSQL.equals(dbType))
		{
			sql += "option (force order)";

		}

		try
		{
			// The list page caps the result at one row, on top of the per-database limit already
			// added to the SQL.
			ClipboardPage listPage = aThread.createPage("Code-Pega-List", "");
			listPage.putString("pyMaxRecords", "1");
			listPage.putString("pyObjClass", "System-AppCentric-Cache-Dependency");

			// count stays 0 when executeRDB throws, so after a DatabaseException the method
			// returns false.
			count = ((EngineDatabase) aThread.getDatabase()).executeRDB(sql, listPage);
		}
		catch (DatabaseException dbEx)
		{
			oLog.error(
				"Caught DatabaseException while looking for dependencies in branch rulesets in the shortcut's application stack "
					+ dbEx.getMessage(), dbEx);
		}
		finally
		{
			if (oLogACBranchQueryPerformance.isDebugEnabled())
			{
				oLogACBranchQueryPerformance.debug("AAbranchDependencies Query elapsed time is "
					+ (System.currentTimeMillis() - startTime) + " milliseconds. "
					+ ((count > 0) ? "Branch dependencies for " + aImplementationkey + " found in " + aAppHash
						: "No Branch dependencies for " + aImplementationkey + " found in " + aAppHash));
			}
			// The parameter page is removed even when the query fails, so repeated calls do not
			// leave it on the thread.
			aThread.removePage("AAbranchDependencies");
		}

		// Any positive count means a branch ruleset holds one of the dependencies;
		// getInferredACCacheShortcut then drops a candidate that was found in the pure stack.
		return (count > 0);
	}

	/**********************************************************************************
	 * Return a AppCentricEntry given a AppCentricEntry.Key.
	 * @param aEntryKey the key to use to retrieve the AppCentricEntry
	 * @return the AppCentricEntry or null if not found
	 **********************************************************************************/
	public static AppCentricEntry load(AppCentricEntry.Key aEntryKey, boolean force, boolean aDisableMT)
	{
		// force only skips the database-caching check; a null thread or null key still gives null,
		// as does a missing row or a DatabaseException.
		AssemblyCacheInternal acCache = (AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
		if (!force && !acCache.isCachingAssemblyToDatabase())
			return null;

		// Started before the null checks; its wall time becomes mLoadElapsedTime only when a
		// shortcut is actually built.
		IPerfTimer pt = PREngineProvider.getMon().ctorPerfTimer(true);

		PRThread thread = ThreadContainer.get();
		if ((thread == null) || (aEntryKey == null))
			return null;

		ClipboardPage pgAppCentricShortcut = null;

		// loadMTShortcutQuery builds its bind references from queryPage.getName(), so the raw
		// query and this page always agree on the name.
		String queryDataPageName = "AppShortcutPage";
		ClipboardPage queryPage = thread.createPage("System-AppCentric-Cache-Shortcut", queryDataPageName);
		queryPage.putString("pzRuleType", aEntryKey.getRuleType());
		queryPage.putString("pzPrimaryPageClassName", aEntryKey.getOwningClass());
		queryPage.putString("pzRuleName", aEntryKey.getRuleNameUpper());
		queryPage.putString("pzAspect", aEntryKey.getAspect());
		queryPage.putString("pzAppHash", aEntryKey.getAppHash());
		// Rows are matched on the current assembler cache config id as well as the key, so
		// shortcuts saved under another config are not loaded.
		queryPage.putString("pzCacheConfigID", getAssemblerCacheConfigID());

		// Turn off rule messages
		((IPRThread) thread).getMessageEvaluator().setDisableRuleMessage(true);
		// Stays null on the open() path and when the raw query finds no row; the new shortcut then
		// takes the requestor's tenant hash instead.
		String tenantId = null;
		try
		{
			PALDuration dbLoadTimer = null;
			PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
			// The retrieved-count statistic is incremented before timing starts, so it counts
			// attempts, including ones that fail.
			IPAL pal = (IPAL) thread.getPAL();
			dbLoadTimer = (PALDuration) pal.getStatVal(psf.getFUACacheDBLoadTime());
			((PALCount) pal.getStatVal(psf.getFUACacheDBRetreivedCount())).increment();
			// Paired with stopTiming in the inner finally, so the load timer stops even when the
			// query throws.
			dbLoadTimer.startRecursiveTiming();
			try
			{
				// In a multi-tenant system with aDisableMT, a raw query is used instead of open(),
				// so the row's tenant id can be read and given to the new shortcut.
				if (isMTEnvironment && aDisableMT)
				{
					ClipboardPage resultListPage = thread.createPage("Code-Pega-List", "");
					resultListPage.putString("pyMaxRecords", "1");
					resultListPage.putString("pxObjClass", "System-AppCentric-Cache-Shortcut");
					String query = loadMTShortcutQuery(queryPage.getName(), aEntryKey);
					((EngineDatabase) thread.getDatabase()).executeRDB(query, resultListPage, false, aDisableMT);

					// A zero count leaves pgAppCentricShortcut null, which makes the method return
					// null after the finally block.
					if (resultListPage.getInteger("pxResultCount") > 0)
					{
						ClipboardProperty pxResultsProp = resultListPage.getProperty("pxResults");
						// pxResults is indexed from 1 here, so this is the first row.
						pgAppCentricShortcut = pxResultsProp.getPageValue(1);
						tenantId = ((ClipboardPageAPI) pgAppCentricShortcut).getTenantId();
					}
					else
					{
						pgAppCentricShortcut = null;
					}
				}
				else
				{
					// Looks the row up by the key properties on queryPage; a null result is
					// handled after the finally block, the same way as a raw-query miss.
					pgAppCentricShortcut = thread.getDatabase().open(queryPage, false);
				}
			}
			finally
			{
				dbLoadTimer.stopTiming();
			}

		}
		catch (DatabaseException ex)
		{
			ProcessingStatus st = thread.getStepStatus();
			if (st != null)
			{
				// Backs out the failed step so that the database error does not stay on the
				// thread's status.
				st.backoutWorst();
			}
			oLog.error("caught DatabaseException while trying to load fua entry " + aEntryKey, ex);
			return null;
		}
		finally
		{
			// The query page is removed and rule messages are re-enabled on every path, including
			// the return after a DatabaseException.
			if (queryPage != null)
			{
				thread.removePage(queryPage);
			}

			((IPRThread) thread).getMessageEvaluator().setDisableRuleMessage(false);
		}
		if (pgAppCentricShortcut == null)
		{
			return null;
		}

		//Now must construct appEntry
		AppShortcutImpl result =
			new AppShortcutImpl(pgAppCentricShortcut.getString("pzRuleName"), pgAppCentricShortcut
				.getString("pzRuleType"), pgAppCentricShortcut.getString("pzPrimaryPageClassName"),
				pgAppCentricShortcut.getString("pzAspect"), pgAppCentricShortcut.getString("pzAppHash"),
				tenantId != null ? tenantId : ((IPRRequestor) thread.getRequestor()).getTenantIDHash());

		// The stored implementation key has no package; the fixed prefix is put back in front, so
		// a stored key K becomes com.belvarex.generated.K, while the bare K is kept alongside.
		result.mAssembledClassName =
			"com.belvarex.generated." + pgAppCentricShortcut.getString("pzImplementationKey");
		result.mAssembledClassNameWithoutPackageNamePrefix =
			pgAppCentricShortcut.getString("pzImplementationKey");

		result.mCreationElapseTime = pgAppCentricShortcut.getDouble("pzCreationElapseTime");
		// The creation timestamp is used as stored, while the expiration below goes through
		// convertFromDBTime.
		result.mCreationTime = pgAppCentricShortcut.getDate("pxCreateDateTime").getTime();
		result.mEntrySource = pgAppCentricShortcut.getString("pzEntrySource");
		result.mInsKey = pgAppCentricShortcut.getString("pzInsKey");
		// Usage counters, the save time, dependencies and rules used start empty for a loaded
		// shortcut. Only the stored columns are restored.
		result.mLastUse = 0;
		result.mOwningAppHash = pgAppCentricShortcut.getString("pzAppHash");
		result.mOwningAppName = pgAppCentricShortcut.getString("pzAppName");
		result.mOwningAppVersion = pgAppCentricShortcut.getString("pzAppVersion");
		result.mSaveElapsedTime = 0.0;
		result.mUseCount = 0;

		Date expirationTime = pgAppCentricShortcut.getDate("pzExpirationTime");
		// Converted from database time to local epoch millis, the inverse of the conversion save
		// applies before writing pzExpirationTime.
		result.mExpirationTime = convertFromDBTime(thread, expirationTime);

		result.mDependentRuleInfos = null;
		result.mRulesUsed = null;
		pt.stop();
		// Load time spans the whole method from the timer's start, the database call and the row
		// copying included.
		result.mLoadElapsedTime = pt.getWallSeconds();
		result.mLoadedFromDatabase = true;
		// Must follow setting mAssembledClassName, because the decomposed name is derived from it.
		result.setDecomposedImplKey();
		return result;
	}

	/**
	 * Column aliases are quoted so that result properties keep their mixed-case names on every
	 * database.
	 */
	private static String loadMTShortcutQuery(String aQueryDataPageName, AppCentricEntry.Key aEntryKey)
	{
		// Builds a raw select on the shortcut class whose WHERE clause binds six key columns from
		// the page named aQueryDataPageName, so that page must already hold pzRuleType,
		// pzPrimaryPageClassName, pzRuleName, pzAspect, pzAppHash and pzCacheConfigID. The select
		// list includes pzTenantId alongside the columns that load copies into the new shortcut.
		StringBuilder query = StringBuilderFactory.acquire(1024);

		query
			.append(
				" Select pzRuleName as \"pzRuleName\", pzRuleType as \"pzRuleType\",pzPrimaryPageClassName as \"pzPrimaryPageClassName\", pzAspect as \"pzAspect\", pzAppHash as \"pzAppHash\", pzImplementationKey as \"pzImplementationKey\", pzCreationElapseTime as \"pzCreationElapseTime\", pxCreateDateTime as \"pxCreateDateTime\", pzTenantId as \"pzTenantId\" , pzEntrySource as \"pzEntrySource\", pzInsKey as \"pzInsKey\", pzAppName as \"pzAppName\", pzAppVersion as \"pzAppVersion\", pzExpirationTime as \"pzExpirationTime\" FROM ")
			.append("{Class:").append("System-AppCentric-Cache-Shortcut").append("} ").append(" s  ").append(
			"WHERE ").append("s.pzRuleType = {" + aQueryDataPageName + ".pzRuleType} ").append(
			"AND s.pzPrimaryPageClassName = {" + aQueryDataPageName + ".pzPrimaryPageClassName} ").append(
			"AND s.pzRuleName = {" + aQueryDataPageName + ".pzRuleName} ").append(
			"AND s.pzAspect = {" + aQueryDataPageName + ".pzAspect} ").append(
			"AND s.pzAppHash = {" + aQueryDataPageName + ".pzAppHash} ").append(
			"AND s.pzCacheConfigID = {" + aQueryDataPageName + ".pzCacheConfigID}");
		return StringBuilderFactory.exchangeForString(query);
	}

	/*
	 * @see com.lanritec.belvarex.generation.internal.cache.appcentric.AppEntryBaseImpl#getInsKey(com.lanritec.belvarex.pub.context.PRThread)
	 */
	@Override
	public String getInsKey(PRThread aThread)
	{
		//Try to compute the key if needed.
		if (mInsKey == null)
		{
			// A computed key is cached in mInsKey; after a DatabaseException it stays null, so the
			// next call tries again. A null entry key returns null without touching the database.
			if (mEntryKey == null)
				return null;

			// The class plus the six key properties here must match getHandle's map, since both
			// describe the same shortcut row.
			StringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "System-AppCentric-Cache-Shortcut");
			keys.putString("pzRuleType", getKey().getRuleType());
			keys.putString("pzPrimaryPageClassName", getKey().getOwningClass());
			keys.putString("pzRuleName", getKey().getRuleNameUpper());
			keys.putString("pzAspect", getKey().getAspect());
			keys.putString("pzAppHash", getKey().getAppHash());
			keys.putString("pzCacheConfigID", getAssemblerCacheConfigID());

			try
			{
				// The database layer builds the handle from these key values on the database of
				// the thread passed in.
				mInsKey = aThread.getDatabase().getHandle(keys);
			}
			catch (DatabaseException ex)
			{
				oLog.error("Unable to calculate instance key for: " + getEntryKey(), ex);
				mInsKey = null;
			}
		}
		return mInsKey;

	}

	/**********************************************************************************
	* Write an AppCentricEntry object to the database.
	***********************************************************************************/
	protected boolean writeShortcutToDatabase(PRThread thread, ClipboardPage pgShortcut)
	{
		// If the tables don't exist, return false
		if (!RACacheAppCentricImpl.doesAcTablesExist())
			return false;

		try
		{
			// Routing by owning tenant: a null or empty tenant id, or the default shared tenant
			// hash compared without case, goes to the shared save; an id equal to the requestor's
			// tenant hash goes to the requestor's own save; any other id is refused with false.
			// For example, a shortcut stamped with tenant T and saved by a requestor of tenant U
			// is not written.
			String tenantId = pgShortcut.getString("pzTenantId");
			if (tenantId == null || tenantId.length() == 0
				|| TenantIdentifier.oDefaultShared.getTenantHash().equalsIgnoreCase(tenantId))
			{
				((PegaDatabase) thread.getDatabase()).saveInShared(pgShortcut);
			}
			else if (tenantId.equals(((IPRRequestor) thread.getRequestor()).getTenantIDHash()))
			{
				thread.getDatabase().save(pgShortcut, true, false);
			}
			else
			{
				oLog.error("Error, current Tenant is not the Owning Tenant, Current="
					+ ((IPRRequestor) thread.getRequestor()).getTenantIDHash() + " Owning=" + tenantId);
				return false;
			}
		}
		catch (DatabaseException ex)
		{
			// The base class's handler deals with the failure; this method then reports false.
			handleDatabaseExceptionOnSave(thread, ex, false, "save Shortcut");
			return false;
		}
		return true;
	}

	/**********************************************************************************
	* Save this shortcut to the database cache. Not done on web/webtesting nodes.
	***********************************************************************************/
	public boolean save()
	{
		// Returns true only when writeShortcutToDatabase succeeded. Web and webtesting nodes, a
		// missing thread, missing tables, database caching off, a null key or a disabled entry all
		// give false without writing.
		boolean writeSucceeded = false;

		boolean webNode = false;
		// Node type is read from the static node instance; only these two types skip the write.
		if ((PREngineProvider.getSession().static_PRNodeImpl().getNodeTypeChar() == IPRNode.NodeType.WEB)
			|| (PREngineProvider.getSession().static_PRNodeImpl().getNodeTypeChar() == IPRNode.NodeType.WEBTESTING))
		{
			webNode = true;
		}

		if (!webNode)
		{
			// The wall-clock timer and the start CPU timer are taken before any check, so
			// mSaveElapsedTime is set even when the save returns early.
			IPerfTimer pt = PREngineProvider.getMon().ctorPerfTimer(true);

			CpuTimer ctStart = CpuTimerFactory.acquire();
			CpuTimer ctEnd = null;
			CpuTimer ctAcc = null;

			try
			{
				IPRThread thread = (IPRThread) ThreadContainer.get();

				if (thread == null)
				{
					oLog.error("Skipping save of Shortcut " + mEntryKey.toString() + ": thread null",
						new Throwable());
					writeSucceeded = false;
					return writeSucceeded;
				}

				// If the tables don't exist, return false
				if (!RACacheAppCentricImpl.doesAcTablesExist())
					return false;

				AssemblyCacheInternal assemblyCacheInternal =
					(AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();

				// With warnings off, a null key falls through to the plain return false, without
				// the error log.
				if (!assemblyCacheInternal.isCachingAssemblyToDatabase() || (mEntryKey == null) || !isEnabled())
				{
					if (oLog.isWarnEnabled())
					{
						if (mEntryKey == null)
						{
							oLog.error("skipping save of shortcut because entry key is null", new Throwable());
							writeSucceeded = false;
							return writeSucceeded;
						}
						oLog.warn("skipping save of shortcut " + mEntryKey + ": assembly db caching enabled "
							+ assemblyCacheInternal.isCachingAssemblyToDatabase() + ", entry enabled: " + isEnabled());
					}
					return false;
				}

				// Bit flags recording the thread's original settings, so the finally block can
				// restore them exactly. For example, auto-chaining disabled and inference on gives
				// 2 | 4 = 6.
				final int kAutoChainDisabled = 2;
				final int kInferenceEnabled = 4;

				// Holds only the two flags above; rule messages are not recorded, and the finally
				// block turns them back on whatever their earlier state was.
				int critAreaSettings = 0;

				//save the thread settings
				if (thread.getDisableAutoChaining())
					critAreaSettings |= kAutoChainDisabled;

				if (thread.getInferenceEngineEnabled())
					critAreaSettings |= kInferenceEnabled;

				//turn off autochaining
				thread.setDisableAutoChaining(true);
				thread.getMessageEvaluator().setDisableRuleMessage(true);

				//turn off the inference engine
				thread.setInferenceEngineEnabled(false);

				try
				{
					// Audit fields come from the node page and requestor page of the current
					// thread.
					String currentSystemID = thread.getNodePage().getString(".pxSystemNodeID");
					ClipboardPage requestorPage = thread.getRequestorPage();
					String opId = requestorPage.getString("pxUserIdentifier");
					String opName = requestorPage.getString("pxUserName");

					ClipboardPage pgAppCentricShortcut =
						thread.createPage("System-AppCentric-Cache-Shortcut", "");

					pgAppCentricShortcut.putString("pxCreateSystemID", currentSystemID);
					pgAppCentricShortcut.putString("pxCreateOperator", opId);
					pgAppCentricShortcut.putString("pxCreateOpName", opName);
					pgAppCentricShortcut.getProperty("pxCreateDateTime").setValue(new Date());

					pgAppCentricShortcut.putString("pzAppHash", getOwningAppHash());
					pgAppCentricShortcut.putString("pzAppName", getOwningAppName());
					pgAppCentricShortcut.putString("pzAppVersion", getOwningAppVersion());
					pgAppCentricShortcut.putString("pzAspect", getKey().getAspect());
					pgAppCentricShortcut.putString("pzRuleName", getKey().getRuleNameUpper());
					pgAppCentricShortcut.putString("pzRuleType", getKey().getRuleType());
					pgAppCentricShortcut.putString("pzPrimaryPageClassName", getKey().getOwningClass());
					// Owning class and upper-case rule name joined by "!"; for example class
					// Data-Order and rule SHOWTOTAL give Data-Order!SHOWTOTAL.
					pgAppCentricShortcut.putString("pzQualifiedRuleName", getKey().getOwningClass() + "!"
						+ getKey().getRuleNameUpper());
					pgAppCentricShortcut.putString("pzCacheConfigID", getAssemblerCacheConfigID());

					// Stored without the package prefix; load and the two-key loader put
					// com.belvarex.generated. back in front when reading.
					pgAppCentricShortcut.putString("pzImplementationKey",
						mAssembledClassNameWithoutPackageNamePrefix);
					// Requires mDecomposedAssembledClassName to be set; load and the two-key
					// loader set it through setDecomposedImplKey, and the copy constructor takes
					// it from the entry.
					pgAppCentricShortcut.putString("pzpackage", mDecomposedAssembledClassName.getPackageName());
					pgAppCentricShortcut.putString("pzclass", mDecomposedAssembledClassName.getClassName());

					// Stored as text via Double.toString, for example 0.25 becomes "0.25"; readers
					// get it back with getDouble.
					pgAppCentricShortcut.putString("pzCreationElapseTime", Double.toString(mCreationElapseTime));
					pgAppCentricShortcut.putString("pzEntrySource", getEntrySource());
					// The two-key loader matches this column against a shortcut key's toString(),
					// so getEntryKey must produce the same text for rows to be found.
					pgAppCentricShortcut.putString("pzEntryKey", getEntryKey());
					// writeShortcutToDatabase decides between the shared save and the tenant save
					// from this value.
					pgAppCentricShortcut.putString("pzTenantId", mTenantHash);
					long expTime;

					// Without pulse features the shortcut never expires
					if (assemblyCacheInternal.isEnablePulseFeatures())
					{
						expTime = this.mExpirationTime;
					}
					else
					{
						// Without pulse features the stored expiration is the cache's infinite
						// time, whatever mExpirationTime holds.
						expTime = AssemblyCacheBase.getInfiniteTime().getTime();
					}

					Date expirationTime = new Date(expTime);
					// Expiration is stored in database time; load and retrieveInferCandidate
					// convert it back.
					pgAppCentricShortcut.putString("pzExpirationTime", PRDateFormat
						.formatInternalDateTime(convertToDBTime(thread, expirationTime)));
					// Only this call's outcome becomes the return value; the CPU statistics below
					// are recorded whether or not the write succeeded.
					writeSucceeded = writeShortcutToDatabase(thread, pgAppCentricShortcut);

					// The CPU time from the start of save, taken after the write, is added to the
					// PAL write-time statistic.
					ctEnd = CpuTimerFactory.acquire();
					ctAcc = CpuTimerFactory.acquire(false);
					// Accumulates the span between ctStart and ctEnd into ctAcc, which is then
					// added to the write-time statistic.
					ctAcc.accumulate(ctEnd, ctStart);

					PALDuration dbWriteTimer = null;
					PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
					IPAL pal = (IPAL) thread.getPAL();
					((PALCount) pal.getStatVal(psf.getFUAWriteToDBCount())).increment();
					dbWriteTimer = (PALDuration) pal.getStatVal(psf.getFUAWriteToDBTime());
					dbWriteTimer.add(ctAcc);
				}
				finally
				{
					//reset the thread settings
					thread.setDisableAutoChaining((critAreaSettings & kAutoChainDisabled) != 0);
					thread.setInferenceEngineEnabled((critAreaSettings & kInferenceEnabled) != 0);
					thread.getMessageEvaluator().setDisableRuleMessage(false);
				}
			}
			finally
			{
				// Timers are released even when the save returned early. ctEnd and ctAcc are still
				// null on those paths.
				CpuTimerFactory.release(ctStart);
				CpuTimerFactory.release(ctEnd);
				CpuTimerFactory.release(ctAcc);
				pt.stop();
				// Wall time of the whole save attempt, including the early returns.
				mSaveElapsedTime = pt.getWallSeconds();
			}
		}
		else
		{
			// Logged only at info level; this branch has no timer and leaves mSaveElapsedTime
			// untouched.
			if (oLog.isInfoEnabled())
			{
				oLog.info("Did not save Shortcut to database cache: " + getEntryKey() + " "
					+ getAssembledClassName() + ", since it is created at a web/webtesting node.");
			}
			writeSucceeded = false;
		}
		return writeSucceeded;
	}

	/********************************************************************************************************************
	 * Remove from the AssemblyCache and any affected caches.
	 **********************************************************************************************************************/
	/*
	 * @see AppCentricEntry#dropEntry()
	 */
	@Override
	public boolean dropEntry()
	{
		// The whole outcome is what dropEntryFromCache returns; nothing is removed locally in this
		// method.
		AssemblyCache assemblyCache = PREngineProvider.getGen().getAssemblyCache();
		// Removal goes through the assembly cache so that dependent caches are cleaned up together
		// with this entry.
		return assemblyCache.dropEntryFromCache(this, true);
	}

	/**********************************************************************************
	* Infer shortcuts from an existing AppCentric entry found for the rule in the application stack.
	* @param thread the thread to be used
	* @param ruleType the rule type
	* @param ruleName the rule name
	* @param appliesToClassName the applies to class, from the context page
	* @param aspect the aspect of the rule
	* @param appHash the appHash of the rule
	* @return a two-element array; [0] the inferred shortcut, [1] the shortcut for the BelvaRex application hash;
	*         elements are null when nothing was inferred
	**********************************************************************************/
	public static AppCentricEntry[] getInferredACCacheShortcut(Object[] ctorArgs, IExecutable aCaller,
		Assembler aFUA, PRThread thread, String ruleType, String ruleName, String appliesToClassName,
		String aspect, String appHash, List<String> contextPath, AppInfo appInfoBelvaRex,
		boolean includeLookupInNonBranchedAppStack)
	{
		// An empty contextPath is rejected because candidate selection slices it by the
		// candidate's class.
		if ((thread == null) || (ruleName == null) || (ruleType == null) || (appliesToClassName == null)
			|| (aspect == null) || (contextPath == null) || (contextPath.isEmpty()))
		{
			// appHash is not checked and is used only as the application hash of the slot 0
			// shortcut; every query below uses the current application's hash instead.
			throw new IllegalArgumentException();
		}
		// These start at 0 and are filled only while inference timing is on; the finally block
		// treats 0 as a marker for a stage that was never reached.
		Long startTime = 0L;
		Long modelTime = 0L;
		Long query2Time = 0L;

		if (oLogACInferredQueryPerformance.isDebugEnabled())
		{
			startTime = System.currentTimeMillis();
		}

		// The personal ruleset is considered only when the requestor has one and it holds at least
		// one checked-out rule.
		boolean includePersonalRuleset = false;
		// Personal-ruleset union branches are added to later queries only while this flag is true;
		// it can be switched off again further down once the target rule is found not to be
		// checked out.
		if (thread.getRequestor().hasPersonalRuleset())
		{
			includePersonalRuleset =
				((AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache())
					.doesThisUserHaveAnyCheckedOutRules(thread);
		}

		// Slot 0 holds the shortcut for appHash; slot 1 holds the shortcut for the BelvaRex
		// application hash.
		AppShortcutImpl[] inferredShortcuts = new AppShortcutImpl[2];
		// Each page reference starts null and is set only when its page is created, so the finally
		// block removes exactly the pages that exist.
		ClipboardPage queryDataPage2 = null;
		ClipboardPage queryDataPageModel = null;
		ClipboardPage queryDataPageDepCheck = null;

		ClipboardPage resultListPage2 = null;
		ClipboardPage resultListPageModel = null;
		ClipboardPage resultListPageDepCheck = null;

		String queryModel = null;
		String query2 = null;
		String queryDepCheck = null;

		//determine whether the entry should be inferred
		boolean inferThisEntry = true;
		// Any exception is logged by the catch below, and whichever slots were already filled at
		// that point are returned.
		try
		{
			AppInfo appInfo =
				((IAuthorization) thread.getAuthorization()).getContext().getAppInfo();
			// A personal application built on another one is resolved to its base, so the lookup
			// runs against the stack the rules actually come from.
			if ((appInfo.getAppType() == AppInfo.AppType.Personal) && (appInfo.getBuiltOn() != null))
			{
				appInfo = appInfo.getBuiltOn();
			}

			// The hash of the application in context after any personal-app substitution; it is
			// the appHash bound in every later query, including the branch check.
			String currentAppHash = appInfo.getHash();

			// First lookup: the nearest cache entry for this rule in the real application stack,
			// or null.
			Candidate can =
				retrieveInferCandidate(thread, ruleType, ruleName, appliesToClassName, aspect, currentAppHash,
					contextPath, appInfo);

			if (oLogACInferredQueryPerformance.isDebugEnabled())
			{
				oLogACInferredQueryPerformance
					.debug(
						"Did AA1 query for Real App Hash %s, resulting in Candidate %s includeLookupInNonBranchedAppStack = %s pureAppHash = %s ",
						currentAppHash, (can == null ? "null" : can.pzimplementationkey),
						includeLookupInNonBranchedAppStack, appInfo.getPureHash());
			}

			String pureAppHash = appInfo.getPureHash();
			// The pure (branch-free) stack is tried only when the real stack found nothing and the
			// hashes differ. A hit there is discarded if any of its dependencies appears in a
			// branch ruleset of the current stack.
			if (can == null && includeLookupInNonBranchedAppStack && !currentAppHash.equals(pureAppHash))
			{
				// The pure stack is searched with the same appInfo and context path; only the hash
				// differs from the first lookup.
				can =
					retrieveInferCandidate(thread, ruleType, ruleName, appliesToClassName, aspect, appInfo
						.getPureHash(), contextPath, appInfo);

				if (includeLookupInNonBranchedAppStack && oLogACInferredQueryPerformance.isDebugEnabled())
				{
					oLogACInferredQueryPerformance.debug("Did AA1 query for pure App Hash %s, resulting in Candidate %s", appInfo
						.getPureHash(), (can == null ? "null" : can.pzimplementationkey));
				}

				if (can != null)
				{
					// The branch check uses the real app hash, because the branch rulesets belong
					// to the current stack, not to the pure one.
					if (dependencyOverriddenInBranchRulesets(can.pzimplementationkey, ruleName, currentAppHash,
						thread))
					{
						can = null;
					}
				}

			}

			// No candidate means both slots are returned null.
			if (can == null)
				return inferredShortcuts;

			if (oLog.isDebugEnabled())
			{
				oLog.debug("Inferred candidate entry found. ruleType=" + ruleType + " ruleName=" + ruleName
					+ " pzprimarypageclassname=" + can.pzprimarypageclassname + " pzapphash=" + can.pzapphash
					+ " pxclassheight=" + can.pxclassheight + " pzaspect=" + can.pzaspect);
			}

			// Expired candidates are removed from the database, when they have an instance key,
			// and are never inferred.
			if (can.pzExpiration.getTime() <= System.currentTimeMillis())
			{
				if ((can.pzInsKey != null) && (can.pzInsKey.length() > 0))
				{
					// Deletion uses the candidate's instance key; an expired candidate without one
					// is simply not deleted.
					AppEntryImpl.deleteEntryFromDB(can.pzInsKey);
				}

				if (oLog.isDebugEnabled())
				{
					oLog.debug("Inferred entry found, but already expired.");
				}

				return inferredShortcuts;
			}

			// A candidate from another context path is reused under the target context only if no
			// recorded dependency class falls outside the target's ancestry.
			if (!can.contextPathMatch)
			{
				// We need to replicate into application hash for a class lower up its heritage chain.
				// Before we replicate, do a final check of dependencies.
				String queryDataPageQuickDepCheckName = "ACAAQueryPageQuickDepCheck";
				// The quick check returns a row for any dependency of the candidate, with
				// pzexplicitexcludecombined below 2, whose applies-to class is not among the
				// target class's ancestors; one such row is enough to give up.
				queryDepCheck = quickDepCheckQuery(queryDataPageQuickDepCheckName);

				queryDataPageDepCheck =
					thread.createPage("System-AppCentric-Cache-Entry", queryDataPageQuickDepCheckName);
				((ClipboardPageAPI) queryDataPageDepCheck).setUseDictionaryLookup(false);
				queryDataPageDepCheck.putString("appliesToClassName", appliesToClassName);

				// The class hash is the text after the last underscore of the implementation key.
				// For example, "A_B_123" gives "123". With no underscore, lastIndexOf is -1 and
				// the whole key is used.
				int lastUnderscore = can.pzimplementationkey.lastIndexOf('_');
				queryDataPageDepCheck.putString("classhash", can.pzimplementationkey.substring(lastUnderscore + 1));

				queryDataPageDepCheck.putString("implkey", can.pzimplementationkey);
				queryDataPageDepCheck.putString("cacheConfigId", oAsmIDValue);

				resultListPageDepCheck = thread.createPage("Code-Pega-List", "");
				resultListPageDepCheck.putString("pyMaxRecords", "1");
				resultListPageDepCheck.putString(".pyObjClass", "System-AppCentric-Cache-Entry");
				if (oLog.isDebugEnabled())
				{
					oLog.debug("getInferredACCacheEntries queryQuickDepCheck = " + queryDepCheck);
				}
				thread.getDatabase().executeRDB(queryDepCheck, resultListPageDepCheck);
				Iterator<ClipboardProperty> iterDepCheck =
					resultListPageDepCheck.getProperty("pxResults").iterator();

				// A hit leaves both slots null; the pages created so far are removed by the
				// finally block.
				if ((iterDepCheck != null) && (iterDepCheck.hasNext()))
				{
					return inferredShortcuts;
				}
			}

			// Without measuring the assembled class, the embedded-page query is always included.
			// Skipping it is only done when the in-memory class proves it has no included explicit
			// inline dependencies.
			boolean hasEmbeddedPages = false;
			if (useAA2EmbeddedFilter)
			{
				// Both casts in this block, to the cache wrapper and to the assembled-class entry,
				// fall under the ClassCastException catch below, which then assumes embedded
				// pages.
				AssemblyCacheWrapper acCache =
					(AssemblyCacheWrapper) PREngineProvider.getGen().getAssemblyCache();
				try
				{
					AssembledClassEntry ace =
						(AssembledClassEntry) acCache
							.getAssembledClassInstanceFromMemory("com.belvarex.generated."
								+ can.pzimplementationkey);

					if (ace != null)
					{
						// The first dependency that is not excluded from inference and carries the
						// explicit-inline flag settles it; the rest are not examined.
						for (DependentRuleInfo d : ace.getDependentRuleInfos())
						{
							if (!d.isExcludeFromAA() && d.isExplicitInlineClassFlag())
							{
								hasEmbeddedPages = true;
								break;
							}
						}
					}
					else
					{
						// conservatively assume that there is an embedded page if we did not find the ACE for measuring
						hasEmbeddedPages = true;
						if (oLog.isWarnEnabled())
							oLog
								.warn("getInferredACCacheShortcut(), locate ACE by implkey missed, pzImplementationKey: "
									+ can.pzimplementationkey);
					}

					// The instance check needs the in-memory class, so when ace is null
					// includePersonalRuleset keeps the value computed earlier.
					if (useAA2PersonalFilter)
					{
						Object generatedJavaInstance = null;
						if (ace != null)
						{
							try
							{
								// An instance is built only to ask whether the target rule is
								// checked out. A failure here only logs and leaves
								// includePersonalRuleset unchanged.
								generatedJavaInstance = ace.getConstructor().newInstance(ctorArgs);
							}
							catch (IllegalAccessException e)
							{
								oLog.error("IllegalAccessException: " + e.getMessage());
							}
							catch (InstantiationException e)
							{
								oLog.error("InstantiationException: " + e.getMessage());
							}
							catch (InvocationTargetException e)
							{
								oLog.error("InvocationTargetException: " + e.getMessage());
							}
						}

						// When the user has checked-out rules but not this target, the
						// personal-ruleset branches are left out of the later queries.
						if (includePersonalRuleset
							&& generatedJavaInstance != null
							&& acCache.targetRuleIsNotCheckedOutByThisUser(aFUA, aCaller, can.pzInsKey,
								"com.belvarex.generated." + can.pzimplementationkey, generatedJavaInstance, thread
									.getAuthorization().getPersonalRuleSetName(), can.pzprimarypageclassname))
						{
							includePersonalRuleset = false;
						}
					}
				}
				catch (ClassCastException e)
				{
					// conservatively assume that there is an embedded page if we did not find the ACE for measuring
					hasEmbeddedPages = true;
					if (oLog.isWarnEnabled())
						oLog
							.warn("getInferredACCacheShortcut(), locate ACE by implkey missed, pzImplementationKey: "
								+ can.pzimplementationkey);
				}
			}
			if (!useAA2EmbeddedFilter)
			{
				// conservatively assume that there is an embedded page if we did not measure
				hasEmbeddedPages = true;
			}

			if (oLogACInferredQueryPerformance.isDebugEnabled())
				modelTime = System.currentTimeMillis();

			// The database type picks the dialect of query 2 and whether the Oracle optimizer
			// setting is added.
			AssemblyCacheInternal.DBType dbType =
				((AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache()).getDBType();

			// Falls back to the shared default tenant hash when the requestor has no tenant.
			String tenantHash =
				(((IPRRequestor) thread.getRequestor()).getTenantIDHash() != null) ? ((IPRRequestor) thread
					.getRequestor()).getTenantIDHash()
					: TenantIdentifier.oDefaultShared.getTenantHash();

			// A candidate at class height 0 and app height 0 was assembled for this exact class in
			// the top application. Nothing can sit closer, so the model and override queries are
			// skipped and the entry is inferred.
			if (!("0".equals(can.pxclassheight)) || !("0".equals(can.pxappheight)))
			{
				// Dep Check 3 - Rule-Obj-Model
				if ("Rule-Obj-Model".equals(ruleType))
				{
					// The model query runs only for Rule-Obj-Model rules, and only when the
					// candidate is not already at class height 0 and app height 0.
					String queryDataPageModelName = "ACAAQueryPageModel";
					// The model query always checks for models on additional classes, adds the
					// removed-classes check only when the candidate's context path did not match,
					// and adds the checked-out check only while includePersonalRuleset is true.
					queryModel = getAAQueryModel(includePersonalRuleset, queryDataPageModelName, can.contextPathMatch);
					queryDataPageModel =
						thread.createPage("System-AppCentric-Cache-Entry", queryDataPageModelName);
					((ClipboardPageAPI) queryDataPageModel).setUseDictionaryLookup(false);
					queryDataPageModel.putString("pzTenantId", tenantHash);
					queryDataPageModel.putString("appHash", currentAppHash);
					queryDataPageModel.putString("appliesToClassName", appliesToClassName);

					int lastUnderscore = can.pzimplementationkey.lastIndexOf('_');
					queryDataPageModel
						.putString("classhash", can.pzimplementationkey.substring(lastUnderscore + 1));

					queryDataPageModel.putString("implkey", can.pzimplementationkey);
					queryDataPageModel.putString("cacheConfigId", oAsmIDValue);
					// Dependency rule ids are written as "!" plus the rule name, for example rule
					// pyDefault gives !pyDefault, and are matched against r.pxInsId and
					// pzdepruleinsid.
					queryDataPageModel.putString("depRuleInsId", "!" + ruleName);
					queryDataPageModel.putString("ruleType", ruleType);
					queryDataPageModel.putString("appHeight", can.pxappheight);
					queryDataPageModel.putString("classHeight", can.pxclassheight);
					queryDataPageModel.putString("primaryPageClassName", can.pzprimarypageclassname);
					if (includePersonalRuleset)
					{
						queryDataPageModel.putString("personalRuleset", thread.getAuthorization()
							.getPersonalRuleSetName());
					}

					resultListPageModel = thread.createPage("Code-Pega-List", "");
					resultListPageModel.putString("pyMaxRecords", "1");
					resultListPageModel.putString(".pyObjClass", "System-AppCentric-Cache-Entry");

					if (oLog.isDebugEnabled())
					{
						oLog.debug("getInferredACCacheEntries queryModel = " + queryModel);
					}

					// The Oracle optimizer-feature setting is added only when the static switch is
					// on, for the model query and query 2 alike.
					if (overrideoracleoptimizerfeaturelevel && AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
					{
						resultListPageModel.getProperty("pzPerformanceSettings").add(
							PerformanceSettings.OPTIMIZER_FEATURES_ENABLE.toString());
					}

					// With pyMaxRecords at 1, at most one row comes back into pxResults of
					// resultListPageModel.
					thread.getDatabase().executeRDB(queryModel, resultListPageModel);

					if (oLog.isDebugEnabled())
					{
						oLog.debug("getInferredACCacheEntries queryDataPageModel.toString() "
							+ queryDataPageModel.toString());
					}

					Iterator<ClipboardProperty> iterModel =
						resultListPageModel.getProperty("pxResults").iterator();

					// If there is a dependency conflict, don't infer the shortcut
					if ((iterModel != null) && (iterModel.hasNext()))
					{
						// Only the first row is examined, and a row whose pzRuleName is null or
						// empty does not block inference.
						ClipboardPage rowPage = iterModel.next().getPageValue();
						String overridden = rowPage.getString("pzRuleName");
						if ((overridden != null) && !"".equals(overridden))
						{
							if (oLogACInferredQueryPerformance.isDebugEnabled())
							{
								oLogACInferredQueryPerformance
									.debug("Not inferring a shortcut since one or more dependency is overriden. ModelQuery override rule  = "
										+ overridden);
							}
							else if (oLog.isDebugEnabled())
							{
								oLog
									.debug("Not inferring a shortcut since one or more dependency is overriden. ModelQuery override rule  = "
										+ overridden);
							}

							inferThisEntry = false;
						}

					}
				}

				// pzCSSInclude_ HTML rules are never inferred from another class or application.
				if ("Rule-Obj-HTML".equals(ruleType)
					&& (ruleName.toUpperCase().startsWith("PZCSSINCLUDE_")))
				{
					// Set regardless of the model result, so a pzCSSInclude_ rule never reaches
					// query 2.
					inferThisEntry = false;
				}

				if (oLogACInferredQueryPerformance.isDebugEnabled())
				{
					// Marks the end of the model stage; it stays 0 when the candidate sat at
					// height 0/0 and this whole block was skipped.
					query2Time = System.currentTimeMillis();
				}

				if (inferThisEntry)
				{
					// Query 2
					String queryDataPage2Name = "ACAAQueryPage2";
					// Query 2 runs only while inferThisEntry is still true, so a model conflict or
					// a pzCSSInclude_ rule spares the database this larger union.
					queryDataPage2 = thread.createPage("System-AppCentric-Cache-Entry", queryDataPage2Name);
					((ClipboardPageAPI) queryDataPage2).setUseDictionaryLookup(false);
					queryDataPage2.putString("pzTenantId", tenantHash);
					queryDataPage2.putString("appHash", currentAppHash);
					queryDataPage2.putString("appliesToClassName", appliesToClassName);
					int lastUnderscore = can.pzimplementationkey.lastIndexOf('_');
					queryDataPage2.putString("classhash", can.pzimplementationkey.substring(lastUnderscore + 1));

					queryDataPage2.putString("implkey", can.pzimplementationkey);
					queryDataPage2.putString("cacheConfigId", oAsmIDValue);
					// appHeight is put as text and bound by the SQL as Integer; the union branches
					// compare it with h.pzappheight.
					queryDataPage2.putString("appHeight", can.pxappheight);
					if (includePersonalRuleset)
					{
						queryDataPage2.putString("personalRuleset", thread.getAuthorization()
							.getPersonalRuleSetName());
					}

					resultListPage2 = thread.createPage("Code-Pega-List", "");
					resultListPage2.putString("pyMaxRecords", "1");
					resultListPage2.putString(".pyObjClass", "System-AppCentric-Cache-Entry");

					// Join-order and bitmap-scan hints for query 2, controlled by a node setting
					// read once at class load.
					if (gEnablePostgresPerformanceOptForAA2)
					{
						// Added for every database type; only the node setting is checked here.
						ClipboardProperty settings = resultListPage2.getProperty("pzPerformanceSettings");
						settings.add(PerformanceSettings.OPTIMIZE_FORCE_PG_JOIN_ORDER.toString());
						settings.add(PerformanceSettings.OPTIMIZE_DISABLE_BITMAP_SCAN.toString());
						// The property is put back onto the page after the two values are added.
						resultListPage2.put(settings);
					}

					// Query 2 unions the classless, main and (only when hasEmbeddedPages) embedded
					// dependency checks. Any returned row names a dependency overridden closer
					// than the candidate, and that blocks inference.
					query2 =
						getAAQuery2(dbType, hasEmbeddedPages, includePersonalRuleset, can.pzimplementationkey,
							queryDataPage2Name, ruleType);

					if (oLog.isDebugEnabled())
					{
						oLog.debug("getInferredACCacheEntries query2 = " + query2);
					}

					if (overrideoracleoptimizerfeaturelevel && AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
					{
						resultListPage2.getProperty("pzPerformanceSettings").add(
							PerformanceSettings.OPTIMIZER_FEATURES_ENABLE.toString());
					}

					thread.getDatabase().executeRDB(query2, resultListPage2);

					if (oLog.isDebugEnabled())
					{
						oLog.debug("getInferredACCacheEntries queryDataPage2.toString() "
							+ queryDataPage2.toString());
					}

					Iterator<ClipboardProperty> iter2 = resultListPage2.getProperty("pxResults").iterator();

					// Only the first row is read. pyMaxRecords is 1, and each union branch is
					// limited per database, so one conflict is enough to decide.
					if ((iter2 != null) && (iter2.hasNext()))
					{
						ClipboardPage rowPage = iter2.next().getPageValue();
						String overridden = rowPage.getString("pzRuleName");
						if ((overridden != null) && !"".equals(overridden))
						{
							if (oLogACInferredQueryPerformance.isDebugEnabled())
							{
								oLogACInferredQueryPerformance
									.debug("Not inferring a shortcut since one or more dependency is overriden. Query2 override rule  = "
										+ overridden);
							}
							else if (oLog.isDebugEnabled())
							{
								oLog
									.debug("Not inferring a shortcut since one or more dependency is overriden. Query2 override rule  = "
										+ overridden);
							}
							inferThisEntry = false;
						}
					}
				}

			}

			if (inferThisEntry)
			{
				if (oLog.isDebugEnabled())
				{
					oLog.debug("Found Inferred appentry. ruleType=" + ruleType + " ruleName=" + ruleName
						+ " appliesToClassName=" + appliesToClassName);
				}

				// The shortcut is keyed on the requested applies-to class and the caller's
				// appHash, but takes its aspect from the candidate and points at the candidate's
				// generated class.
				inferredShortcuts[0] =
					new AppShortcutImpl(ruleName, ruleType, appliesToClassName, can.pzaspect, appHash, ((IPRRequestor) thread
						.getRequestor()).getTenantIDHash());
				inferredShortcuts[0].setEntrySource("Inferred");
				inferredShortcuts[0].setAssembledClassName("com.belvarex.generated." + can.pzimplementationkey);
				// Expiration is inherited from the candidate, so the shortcut expires together
				// with the entry it points at.
				inferredShortcuts[0].setExpirationTime(can.pzExpiration.getTime());

				// When the candidate is owned by the BelvaRex application itself, a second
				// shortcut under the BelvaRex hash lets other stacks built on it reuse the
				// result.
				if (appInfoBelvaRex != null && can.pzapphash.equals(appInfoBelvaRex.getHash()))
				{
					// also save a shortcut for the BelvaRex application hash
					inferredShortcuts[1] =
						new AppShortcutImpl(ruleName, ruleType, appliesToClassName, can.pzaspect, appInfoBelvaRex
							.getHash(), ((IPRRequestor) thread.getRequestor()).getTenantIDHash());
					inferredShortcuts[1].setEntrySource("Inferred");
					inferredShortcuts[1].setAssembledClassName("com.belvarex.generated." + can.pzimplementationkey);
					inferredShortcuts[1].setExpirationTime(can.pzExpiration.getTime());
				}

				// A candidate from another context path is also copied as a full entry under the
				// target's context path hash, so later lookups find it directly.
				if (!can.contextPathMatch)
				{
					// The copy keeps the candidate's own class, application hash and assemble-time
					// leaf class, and only swaps in the target's context path hash computed in
					// retrieveInferCandidate.
					AppEntryImpl entry =
						new AppEntryImpl(ruleName.toUpperCase(), ruleType, can.pzprimarypageclassname, can.pzaspect,
							can.pzapphash, can.targetContextPathHash, can.pzassembletimeleafclassname, ((IPRRequestor) thread
								.getRequestor()).getTenantIDHash());
					// The copied entry records zero creation time because nothing was assembled
					// for it.
					entry.setEntryCreationElapseTime(0);
					entry.setAssembledClassName("com.belvarex.generated." + can.pzimplementationkey);
					entry.setExpirationTime(can.pzExpiration.getTime());

					if (can.pzapphash != null)
					{
						// The owning hash is the candidate's application, not the current
						// application.
						entry.setOwningAppHash(can.pzapphash);

						// The app hash is expected as name!version before the first "$". For
						// example, "MyApp!01.01.01$x" gives name MyApp and version 01.01.01. Any
						// other shape leaves the name and version unset.
						String[] tokens = can.pzapphash.split("\\$");
						if (tokens != null && tokens.length > 0)
						{
							String[] nameVersion = tokens[0].split("!");
							if (nameVersion != null && nameVersion.length == 2)
							{
								entry.setOwningAppName(nameVersion[0]);
								entry.setOwningAppVersion(nameVersion[1]);
							}
						}
					}

					if (oLogACInferredQueryPerformance.isDebugEnabled())
					{
						oLogACInferredQueryPerformance
							.debug("Replicating entry with different class context " + entry.getEntryKey());
					}

					//save the entry under the different class context key
					AppEntryImpl.ResultOfSave rslt = null;
					// Inside the e-tier the save goes through the database bean. A failure there
					// only logs, and rslt stays null, which is reported below as a failed save.
					if (ThreadInEtier.get())
					{
						// Obtained from the e-tier environment by the delegate name Database; any
						// exception from the save, a failed cast included, is logged as a warning.
						DatabaseBILocal databaseBean =
							(DatabaseBILocal) PREngineProvider.getSession().getEtierEnvironment().getDelegate(
								"Database");
						try
						{
							if (oLog.isDebugEnabled())
							{
								oLog.debug("Saving replicated entry via e-tier bean");
							}
							rslt = (AppEntryImpl.ResultOfSave) databaseBean.save(entry);
						}
						catch (Exception ex)
						{
							oLog.warn("Exception saving replicated app entry to database", ex);
						}
					}
					else
					{
						if (oLog.isDebugEnabled())
						{
							oLog.debug("Saving cloned entry to different context during AA");
						}
						// Outside the e-tier the entry saves itself, and its result is checked the
						// same way below.
						rslt = entry.save();
					}

					// A null rslt, left by a failed e-tier save, also reaches this error log.
					if (rslt != AppEntryImpl.ResultOfSave.SUCCESS)
					{
						oLog
							.error(
								"Error saving cloned entry to different context during AA. failed to save for Key %s with result %s",
								entry.getKey(), rslt);
					}
				}

			}

		}
		catch (Exception exc)
		{
			// Reached for failures in any stage; the slots keep whatever they held when the
			// exception occurred.
			oLog.error("\n Failed to infer a shortcut from an AppCentric entry.", exc);
		}
		finally
		{
			if (oLogACInferredQueryPerformance.isDebugEnabled())
			{
				oLogACInferredQueryPerformance.debug("End of getInferredACCacheShortcut V2 elapsed time is "
					+ (System.currentTimeMillis() - startTime) + " milliseconds. Shortcut = "
					+ ((inferredShortcuts[0] == null) ? "null" : inferredShortcuts[0].getEntryKey()) + ", "
					+ ((inferredShortcuts[1] == null) ? "null" : inferredShortcuts[1].getEntryKey()));
				// The per-query breakdown is logged only for runs longer than 500 ms. modelTime
				// and query2Time stay 0 when a stage was not reached.
				if ((System.currentTimeMillis() - startTime) > 500)
				{
					// A model stage that was never reached leaves modelTime 0; setting it to now
					// makes the reported first-query time equal the total.
					if (modelTime == 0)
						modelTime = System.currentTimeMillis();
					oLogACInferredQueryPerformance.debug("Slow Query processing first query elapsed time "
						+ (modelTime - startTime) + " milliseconds. ");
					// The model breakdown is logged only when the model query was built;
					// query2Time then marks the end of that stage.
					if (queryModel != null)
					{
						oLogACInferredQueryPerformance
							.debug("Slow Query processing model query elapsed time " + (query2Time - modelTime)
								+ " milliseconds. ");
						oLogACInferredQueryPerformance.debug("Slow Model Query " + queryModel);
						oLogACInferredQueryPerformance.debug("Slow Model Query bind variables "
							+ queryDataPageModel.toString());
					}
					if (query2 != null)
					{
						oLogACInferredQueryPerformance.debug("Slow Query processing second query elapsed time "
							+ (System.currentTimeMillis() - query2Time) + " milliseconds. ");
						oLogACInferredQueryPerformance.debug("Slow Query 2 " + query2);
						oLogACInferredQueryPerformance.debug("Slow Query 2 bind variables "
							+ queryDataPage2.toString());
					}
				}
			}

			// Every page created on the thread is removed here, on every exit path including the
			// early returns.
			if (queryDataPage2 != null)
			{
				thread.removePage(queryDataPage2);
			}
			if (queryDataPageModel != null)
			{
				thread.removePage(queryDataPageModel);
			}
			if (queryDataPageDepCheck != null)
			{
				thread.removePage(queryDataPageDepCheck);
			}

			if (resultListPage2 != null)
			{
				thread.removePage(resultListPage2);
			}
			if (resultListPageModel != null)
			{
				thread.removePage(resultListPageModel);
			}
			if (resultListPageDepCheck != null)
			{
				thread.removePage(resultListPageDepCheck);
			}

		}

		return inferredShortcuts;
	}

	/**
	 * Holds one row of the first query. targetContextPathHash is computed for the target class,
	 * and contextPathMatch tells whether the stored hash equals it.
	 */
	private static class Candidate
	{
		/**
		 * Values are kept exactly as query 1 returned them; heights stay strings, are compared
		 * with "0" and are bound onto query pages as text.
		 */
		String pzimplementationkey;
		String pzprimarypageclassname;
		String pzapphash;
		String pzaspect;
		/**
		 * Already converted from database time when the candidate is built.
		 */
		Date pzExpiration;
		String pzcontextpathhash;
		String pzInsKey;
		String pxclassheight;
		String pxappheight;
		String pzassembletimeleafclassname;

		// Context path hash computed for the target class.
		String targetContextPathHash;

		/**
		 * Set to true only by retrieveInferCandidate, when the stored context path hash equals the
		 * one computed for the target.
		 */
		boolean contextPathMatch = false;

		Candidate(String implementationkey, String primarypageclassname, String apphash, String aspect,
			Date expiration, String contextpathhash, String insKey, String classheight, String appheight,
			String targetCtxtPathHash, String assembletimeleafclassname)
		{
			this.pzimplementationkey = implementationkey;
			this.pzprimarypageclassname = primarypageclassname;
			this.pzapphash = apphash;
			this.pzaspect = aspect;
			this.pzExpiration = expiration;
			this.pzcontextpathhash = contextpathhash;
			this.pzInsKey = insKey;
			this.pxclassheight = classheight;
			this.pxappheight = appheight;
			this.targetContextPathHash = targetCtxtPathHash;
			this.pzassembletimeleafclassname = assembletimeleafclassname;
		}
	};

	/**
	 * Runs query 1 for the given application hash and walks its rows, which arrive ordered by
	 * class height then app height, so the first usable row is the nearest entry. Returns the
	 * first row whose stored context path hash matches the target's, else the first usable row as
	 * a non-matching fallback, else null. Rows naming different primary page classes make it
	 * return null, and an exception is logged and the candidate found so far returned.
	 */
	private static Candidate retrieveInferCandidate(PRThread thread, String ruleType, String ruleName,
		String appliesToClassName, String aspect, String appHash, List<String> contextPath,
		AppInfo appInfoBelvaRex)
	{
		Candidate can = null;
		ClipboardPage queryDataPage = null;
		ClipboardPage resultListPage = null;

		String query = null;

		Long startTime = 0L;

		if (oLogACInferredQueryPerformance.isDebugEnabled())
		{
			startTime = System.currentTimeMillis();
		}

		try
		{
			//  Query 1

			String queryDataPageName = "ACAAQueryPage";
			// The query binds ruleName, ruleType, cacheConfigId, appliesToClassName and appHash
			// from the page named ACAAQueryPage that is created next.
			query = getAAQuery1(queryDataPageName);

			queryDataPage = thread.createPage("System-AppCentric-Cache-Entry", queryDataPageName);
			((ClipboardPageAPI) queryDataPage).setUseDictionaryLookup(false);
			queryDataPage.putString("appHash", appHash);
			queryDataPage.putString("appliesToClassName", appliesToClassName);
			queryDataPage.putString("ruleName", ruleName);
			queryDataPage.putString("ruleType", ruleType);
			queryDataPage.putString("cacheConfigId", oAsmIDValue);

			// Ten property-to-class mappings, one per column selected by query 1, each added with
			// <append> and completed with <last>.
			resultListPage = thread.createPage("Code-Pega-List", "");
			resultListPage.putString(".pyObjClass", "System-AppCentric-Cache-Entry");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzImplementationKey");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Entry");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzPrimaryPageClassName");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Entry");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzAppHash");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Entry");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pxClassHeight");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Entry");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pxAppHeight");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Entry");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzAspect");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Entry");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzExpirationTime");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Entry");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzContextPathHash");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Entry");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzInsKey");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Entry");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzAssembleTimeLeafClassName");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Entry");

			if (oLog.isDebugEnabled())
			{
				oLog.debug("getInferredACCacheEntries query = " + query);
			}
			// This list page sets no pyMaxRecords here, and the loop below walks every row it
			// returns.
			thread.getDatabase().executeRDB(query, resultListPage);

			if (oLog.isDebugEnabled())
			{
				oLog.debug("getInferredACCacheEntries queryDataPage.toString() " + queryDataPage.toString());
			}

			// All usable rows must share one primary page class; the first usable row fixes it.
			String topLevelClass = null;
			Iterator<ClipboardProperty> iter = resultListPage.getProperty("pxResults").iterator();
			if (iter != null)
			{
				while (iter.hasNext())
				{
					ClipboardPage rowPage = iter.next().getPageValue();
					String pzimplementationkey = rowPage.getString("pzImplementationKey");
					String pzprimarypageclassname = rowPage.getString("pzPrimaryPageClassName");
					String pzapphash = rowPage.getString("pzAppHash");
					String pxclassheight = rowPage.getString("pxClassHeight");
					String pxappheight = rowPage.getString("pxAppHeight");
					String pzaspect = rowPage.getString("pzAspect");

					// Expiration is stored in database time and converted back to local epoch
					// millis before it is compared with System.currentTimeMillis().
					Date pzExpiration = new Date(convertFromDBTime(thread, rowPage.getDate("pzExpirationTime")));
					String pzcontextpathhash = rowPage.getString("pzContextPathHash");
					String pzInsKey = rowPage.getString("pzInsKey");
					String pzassembletimeleafclassname = rowPage.getString("pzAssembleTimeLeafClassName");

					// Rows missing any key column, or with an aspect other than the one asked for,
					// are skipped rather than ending the search.
					if (pzimplementationkey == null || pzimplementationkey.length() == 0
						|| pzprimarypageclassname == null || pzprimarypageclassname.length() == 0
						|| pzapphash == null || pzapphash.length() == 0 || pxclassheight == null
						|| pxclassheight.length() == 0 || pxappheight == null || pxappheight.length() == 0
						|| pzaspect == null || pzaspect.length() == 0 || !pzaspect.equals(aspect))
					{
						continue;
					}

					// We expect all candidates to map to the same page class.
					if (topLevelClass == null)
					{
						topLevelClass = pzprimarypageclassname;
					}
					else if (!pzprimarypageclassname.equals(topLevelClass))
					{
						// Ambiguous context path. Therefore don't infer.
						return null;
					}

					// If the primary page class is not in contextPath, indexOf gives -1 and
					// subList throws. The catch below logs it, and the method returns whatever
					// candidate was set before that row.
					List<String> tmp =
						contextPath.subList(contextPath.indexOf(pzprimarypageclassname), contextPath.size());
					// The hash covers contextPath from the candidate's class to the end; for
					// example contextPath [X, Y, Z] with candidate class Y hashes [Y, Z].
					String ctxpathhash = AppCentricAssemblyCacheImpl.getContextPathHash(tmp);

					// The first usable row becomes the fallback candidate with contextPathMatch
					// false. A later row whose stored context path hash equals the one computed
					// for the target replaces it and sets contextPathMatch.
					if (can == null)
						can =
							new Candidate(pzimplementationkey, pzprimarypageclassname, pzapphash, pzaspect,
								pzExpiration, pzcontextpathhash, pzInsKey, pxclassheight, pxappheight, ctxpathhash,
								pzassembletimeleafclassname);

					// A stored hash equal to the computed one ends the search at once, even if
					// later rows exist.
					if (pzcontextpathhash.equals(ctxpathhash))
					{
						// When the fallback already carries this same stored hash it is kept and
						// only flagged; otherwise the matching row replaces it.
						if (!pzcontextpathhash.equals(can.pzcontextpathhash))
							can =
								new Candidate(pzimplementationkey, pzprimarypageclassname, pzapphash, pzaspect,
									pzExpiration, pzcontextpathhash, pzInsKey, pxclassheight, pxappheight, ctxpathhash,
									pzassembletimeleafclassname);

						can.contextPathMatch = true;
						return can;
					}

				}
			}
		}
		catch (Exception exc)
		{
			oLog
				.error(
					exc,
					"\n Exception caught when retrieving infer candidates for Rule Type %s, Rule Name %s,  Class %s, Aspect %s, for appHash %s ",
					ruleType, ruleName, appliesToClassName, aspect, appHash);
		}
		finally
		{
			if (oLogACInferredQueryPerformance.isDebugEnabled())
			{
				long duration = (System.currentTimeMillis() - startTime);
				if (duration > 500)
				{
					oLogACInferredQueryPerformance.debug(
						"Slow Query processing first query elapsed time " + duration + " milliseconds. ");
				}
			}

			if (queryDataPage != null)
			{
				thread.removePage(queryDataPage);
			}
			if (resultListPage != null)
			{
				thread.removePage(resultListPage);
			}
		}
		// Null when no row passed the filters, or when an exception came before any usable row.
		return can;
	}

	/**
	 * Query 1 selects every cache entry for the rule name, type and config whose primary page
	 * class is an ancestor of the target class and whose application lies in the top application's
	 * flattened hierarchy. Ordering by class height then app height puts the nearest class first
	 * and, within a class, the nearest application. The height aliases are quoted so the
	 * pxClassHeight and pxAppHeight properties keep their case.
	 */
	private static String getAAQuery1(String pageName)
	{
		StringBuilder query = StringBuilderFactory.acquire(2200);
		try
		{
			query
				.append(
					"SELECT DISTINCT e.pzImplementationKey, e.pzPrimaryPageClassName, ")
				.append("e.pzAppHash, c.pxHeight as \"pxClassHeight\", e.pzAspect, ").append(
					"a.pzAppHeight as \"pxAppHeight\", e.pzExpirationTime, e.pzContextPathHash, e.pzInsKey, e.pzAssembleTimeLeafClassName ").append(
					"FROM ").append("{Class:").append("System-AppCentric-Cache-Entry").append(
					"} e, ").append("{Class:").append("Data-Rule-ClassAncestor").append("} c, ").append(
					"{Class:").append("System-Application-Hierarchy-Flat").append("} a ").append(
					"WHERE e.pzrulename = {" + pageName + ".ruleName} ").append(
					"AND e.pzruletype = {" + pageName + ".ruleType} ").append(
					"AND e.pzcacheconfigid  = {" + pageName + ".cacheConfigId} ").append(
					"AND e.pzprimarypageclassname = c.pxclassname ").append(
					"AND c.pxleafclassname = {" + pageName + ".appliesToClassName} ").append(
					"AND e.pzapphash = a.pzapphash ").append(
					"AND a.pztopapphash = {" + pageName + ".appHash} ").append(
					"ORDER BY c.pxheight, a.pzappheight");

			// The text is taken before the builder is released in the finally block.
			return query.toString();

		}
		finally
		{
			if (query != null)
			{
				StringBuilderFactory.release(query);
			}
		}
	}

	/**
	 * Selects 1 for any dependency of the implementation key, within the config and with
	 * pzexplicitexcludecombined below 2, whose applies-to class is not in the pxucclassname set of
	 * the target's ancestors. It has no row limit of its own; the caller's list page caps it at
	 * one row.
	 */
	private static String quickDepCheckQuery(String pageName)
	{
		StringBuilder sb = StringBuilderFactory.acquire(2200);

		sb.append("SELECT 1 FROM ").append("{Class:").append("System-AppCentric-Cache-Dependency").append(
			"} d ").append(
			"WHERE d.pzimplementationkey = {" + pageName + ".implkey} ").append(
			"AND d.pzcacheconfigid = {" + pageName + ".cacheConfigId} ").append(
			"AND d.pzexplicitexcludecombined < 2 ").append("AND d.pzappliestoclassname not in (").append(
			"SELECT pxucclassname FROM ").append("{Class:").append("Data-Rule-ClassAncestor").append(
			"} ").append("WHERE pxleafclassname = {" + pageName + ".appliesToClassName}").append(") ");

		return StringBuilderFactory.exchangeForString(sb);
	}

	/**
	 * Oracle gets the *Ora builders, which use comma joins and rownum on each branch; every other
	 * database gets the ANSI JOIN builders. Parts always come in the order classless, main, then
	 * embedded, joined by UNION ALL, and each part can carry its own personal-ruleset branch.
	 */
	private static String getAAQuery2(AssemblyCacheInternal.DBType dbType, boolean hasEmbeddedPages,
		boolean includePersonalRuleset, String pzimplementationkey, String pageName, String ruleType)
	{
		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			StringBuilder query = StringBuilderFactory.acquire(3900);
			try
			{
				// The classless part is always present, so UNION ALL can be appended straight
				// after it.
				selectByPageClassClasslessOra(dbType, ruleType, query, includePersonalRuleset, pageName);
				query.append("UNION ALL ");

				selectByPageClassMainOra(dbType, ruleType, query, includePersonalRuleset, pageName);
				if (hasEmbeddedPages)
				{
					query.append("UNION ALL ");
					selectByPageClassEmbeddedOra(dbType, ruleType, query, includePersonalRuleset, pageName);
				}
				return query.toString();
			}
			finally
			{
				if (query != null)
				{
					StringBuilderFactory.release(query);
				}
			}
		}

		StringBuilder query = StringBuilderFactory.acquire(3900);
		try
		{
			selectByPageClassClassless(dbType, ruleType, query, includePersonalRuleset, pageName);
			query.append("UNION ALL ");

			selectByPageClassMain(dbType, ruleType, query, includePersonalRuleset, pageName);
			if (hasEmbeddedPages)
			{
				query.append("UNION ALL ");
				selectByPageClassEmbedded(dbType, ruleType, query, includePersonalRuleset, pageName);
			}

			// These databases take one row limit for the whole union, so it must come last. MSSQL
			// and Oracle limit each branch instead.
			if (AssemblyCacheInternal.DBType.DB2UDB.equals(dbType)
				|| AssemblyCacheInternal.DBType.DB2ZOS.equals(dbType)
				|| AssemblyCacheInternal.DBType.POSTGRES.equals(dbType))
			{
				query.append("FETCH FIRST 1 ROWS ONLY ");
			}

			return query.toString();
		}
		finally
		{
			if (query != null)
			{
				StringBuilderFactory.release(query);
			}
		}
	}

	/**
	 * Classless part for Oracle: dependencies stored against +NA whose rule has no class, visible
	 * through the ruleset index at a lower application height than the candidate's. A row means
	 * such a rule is reachable from an application the candidate ranked after.
	 */
	private static void selectByPageClassClasslessOra(AssemblyCacheInternal.DBType dbType, String ruleType,
		StringBuilder query, boolean includePersonalRuleset, String pageName)
	{
		query.append("SELECT ");

		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			// The hint asks Oracle to join D, R, H and A in that order with nested loops; the
			// names match the table aliases below.
			query.append("{AsIs: \"/*+ leading(D R H A) USE_NL(D R H A) */\"} ");
		}

		if (oLog.isDebugEnabled())
		{
			// With debug on, Oracle returns a descriptive string in pzRuleName instead of the
			// instance id; either way the caller only tests that pzRuleName is non-empty.
			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
				query.append("'getAAQuery2 classless: ' || r.pyClass || ' ' || ").append(
					"r.pyclassname || ' ' || r.pxInsId || ', rs=' || ").append(
					"r.pyruleset || ' depcls ' || d.pzappliestoclassname || ").append(
					"', ah= ' || h.pzAppHeight ").append("AS \"pzRuleName\" ");
			else
				query.append("r.pxInsId AS \"pzRuleName\" ");
		}
		else
			query.append("r.pxInsId AS \"pzRuleName\" ");

		// Version test: -1 in the index is a wildcard at that level; otherwise the major must
		// match and the rule's minor, then patch, must not exceed the indexed one. For example, an
		// index entry 01-02-05 admits rules 01-02-03 and 01-01-09 but not 01-03-00 or 02-01-00.
		query.append("FROM ").append("{Class:").append("System-AppCentric-Cache-Dependency").append(
			"} d, ").append("{Class:").append("Data-Rule-Summary").append("} r, ").append("{Class:")
			.append("System-Application-Hierarchy-Flat").append("} h, ").append("{Class:").append(
				"System-Application-RuleSetIndex").append("} a ").append(
				"WHERE d.pzimplementationkey = {" + pageName + ".implkey} ").append(
				"AND d.pzcacheconfigid = {" + pageName + ".cacheConfigId} ").append(
				"AND d.pzexplicitexcludecombined in (0, 2) ").append("AND d.pzappliestoclassname = '").append(
				"+NA' ").append(
				"AND d.pzdepruleinsid = r.pxinsid ").append("AND d.pzruletype = r.pyclass ").append(
				"AND r.pyruleset = a.pzrulesetname ").append("AND a.pzapphash = h.pzapphash ").append(
				"AND h.pztopapphash = {" + pageName + ".appHash} ").append(
				"AND (a.pzrulesetversionmajor = -1 ").append(
				"OR (a.pzrulesetversionmajor = r.pzrulesetversionmajor ").append(
				"AND (a.pzrulesetversionminor = -1 ").append(
				"OR a.pzrulesetversionminor > r.pzrulesetversionminor ").append(
				"OR (a.pzrulesetversionminor = r.pzrulesetversionminor ").append(
				"AND (a.pzrulesetversionpatch = -1 ").append(
				"OR a.pzrulesetversionpatch > r.pzrulesetversionpatch ").append(
				"OR (a.pzrulesetversionpatch = r.pzrulesetversionpatch)))))) ").append(
				"AND r.pyclassname IS NULL ").append(
				"AND h.pzappheight < {" + pageName + ".appHeight Integer} ");

		// Oracle limits each union branch with rownum. The non-Oracle variants instead use TOP 1
		// per branch on MSSQL, and a single FETCH FIRST at the end for DB2 and Postgres.
		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			query.append("AND rownum = 1 ");
		}

		// The personal-ruleset branch has no application or version join, because checked-out
		// rules live only in the user's personal ruleset.
		if (includePersonalRuleset)
		{
			// This branch has no application-height test, so any classless rule in the personal
			// ruleset that matches a dependency counts.
			query.append("UNION ALL SELECT ");

			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
			{
				query.append("{AsIs: \"/*+ leading(D R) */\"} ");
			}

			if (oLog.isDebugEnabled())
			{
				if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
					query.append("'getAAQuery2 classless: ' || r.pyClass || ' ' || ").append(
						"r.pyclassname || ' ' || r.pxInsId || ', rs=' || ").append(
						"r.pyruleset || ' depcls ' || d.pzappliestoclassname ").append("AS \"pzRuleName\" ");
				else
					query.append("r.pxInsId AS \"pzRuleName\" ");
			}
			else
				query.append("r.pxInsId AS \"pzRuleName\" ");

			query.append("FROM ").append("{Class:").append("System-AppCentric-Cache-Dependency").append(
				"} d, ").append("{Class:").append("Data-Rule-Summary").append("} r ").append(
				"WHERE d.pzimplementationkey = {" + pageName + ".implkey} ").append(
				"AND d.pzcacheconfigid = {" + pageName + ".cacheConfigId} ").append(
				"AND d.pzexplicitexcludecombined in (0, 2) ").append("AND d.pzappliestoclassname = '")
				.append("+NA' ").append(
					"AND d.pzdepruleinsid = r.pxinsid ").append("AND d.pzruletype = r.pyclass ").append(
					"AND r.pyruleset = {" + pageName + ".personalRuleset} ").append(
					"AND r.pyclassname IS NULL ");
			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
			{
				query.append("AND rownum = 1 ");
			}
		}
	}

	/**
	 * Main part for Oracle: dependencies with pzexplicitexcludecombined 0 recorded on an ancestor
	 * c of the target class, matched to a rule r defined on an ancestor c2. A row means r sits on
	 * a class of lower height than the recorded one, or of equal height in an application at a
	 * lower height than the candidate's; for example, a dependency recorded at class height 2 and
	 * a same-id rule found at height 1 conflict.
	 */
	private static void selectByPageClassMainOra(AssemblyCacheInternal.DBType dbType, String ruleType,
		StringBuilder query, boolean includePersonalRuleset, String pageName)
	{
		query.append("SELECT ");

		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			query.append("{AsIs: \"/*+ leading(D R C C2 H A) */\"} ");
		}

		if (oLog.isDebugEnabled())
		{
			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
				query.append("'getAAQuery2 main: ' || r.pyClass || ' ' || ").append(
					"r.pyclassname || ' ' || r.pxInsId || ', rs=' || ").append(
					"r.pyruleset || ' depcls ' || d.pzappliestoclassname || ").append(
					"', ch :' || c.pxheight || ', ah= ' || h.pzAppHeight ").append("AS \"pzRuleName\" ");
			else
				query.append("r.pxInsId AS \"pzRuleName\" ");
		}
		else
			query.append("r.pxInsId AS \"pzRuleName\" ");

		query.append("FROM ").append("{Class:").append("System-AppCentric-Cache-Dependency").append(
			"} d, ").append("{Class:").append("Data-Rule-Summary").append("} r, ").append("{Class:")
			.append("Data-Rule-ClassAncestor").append("} c, ").append("{Class:").append(
				"Data-Rule-ClassAncestor").append("} c2, ").append("{Class:").append(
				"System-Application-Hierarchy-Flat").append("} h, ").append("{Class:").append(
				"System-Application-RuleSetIndex").append("} a ").append(
				"WHERE d.pzimplementationkey = {" + pageName + ".implkey} ").append(
				"AND d.pzcacheconfigid = {" + pageName + ".cacheConfigId} ").append(
				"AND d.pzexplicitexcludecombined = 0 ").append(
				"AND c.pxleafclassname = {" + pageName + ".appliesToClassName} ").append(
				"AND d.pzappliestoclassname = c.pxucclassname ").append(
				"AND d.pzdepruleinsid = r.pxinsid ").append("AND d.pzruletype = r.pyclass ").append(
				"AND r.pyruleset = a.pzrulesetname ").append("AND a.pzapphash = h.pzapphash ").append(
				"AND h.pztopapphash = {" + pageName + ".appHash} ").append(
				"AND (a.pzrulesetversionmajor = -1 ").append(
				"OR (a.pzrulesetversionmajor = r.pzrulesetversionmajor ").append(
				"AND (a.pzrulesetversionminor = -1 ").append(
				"OR a.pzrulesetversionminor > r.pzrulesetversionminor ").append(
				"OR (a.pzrulesetversionminor = r.pzrulesetversionminor ").append(
				"AND (a.pzrulesetversionpatch = -1 ").append(
				"OR a.pzrulesetversionpatch > r.pzrulesetversionpatch ").append(
				"OR (a.pzrulesetversionpatch = r.pzrulesetversionpatch)))))) ")

			.append("AND c2.pxleafclassname = {" + pageName + ".appliesToClassName} ").append(
				"AND c2.pxclassname = r.pyclassname ").append("AND (c.pxheight > c2.pxheight ").append(
				"OR (c.pxheight = c2.pxheight AND h.pzappheight < {" + pageName + ".appHeight Integer})) ");

		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			query.append("AND rownum = 1 ");
		}

		if (includePersonalRuleset)
		{
			// The personal branch accepts any equal or lower class height and has no application
			// test.
			query.append("UNION ALL SELECT ");

			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
			{
				query.append("{AsIs: \"/*+ leading(D R C C2) */\"} ");
			}

			if (oLog.isDebugEnabled())
			{
				if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
					query.append("'getAAQuery2 main: ' || r.pyClass || ' ' || ").append(
						"r.pyclassname || ' ' || r.pxInsId || ', rs=' || ").append(
						"r.pyruleset || ' depcls ' || d.pzappliestoclassname || ").append(
						"', ch :' || c.pxheight ").append("AS \"pzRuleName\" ");
				else
					query.append("r.pxInsId AS \"pzRuleName\" ");
			}
			else
				query.append("r.pxInsId AS \"pzRuleName\" ");

			query.append("FROM ").append("{Class:").append("System-AppCentric-Cache-Dependency").append(
				"} d, ").append("{Class:").append("Data-Rule-Summary").append("} r, ").append("{Class:")
				.append("Data-Rule-ClassAncestor").append("} c, ").append("{Class:").append(
					"Data-Rule-ClassAncestor").append("} c2 ").append(
					"WHERE d.pzimplementationkey = {" + pageName + ".implkey} ").append(
					"AND d.pzcacheconfigid = {" + pageName + ".cacheConfigId} ").append(
					"AND d.pzexplicitexcludecombined = 0 ").append(
					"AND c.pxleafclassname = {" + pageName + ".appliesToClassName} ").append(
					"AND d.pzappliestoclassname = c.pxucclassname ").append(
					"AND d.pzdepruleinsid = r.pxinsid ").append("AND d.pzruletype = r.pyclass ").append(
					"AND r.pyruleset = {" + pageName + ".personalRuleset} ").append(
					"AND c2.pxleafclassname = {" + pageName + ".appliesToClassName} ").append(
					"AND c2.pxclassname = r.pyclassname ").append(
					"AND (c.pxheight > c2.pxheight ").append("OR c.pxheight = c2.pxheight) ");

			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
			{
				query.append("AND rownum = 1 ");
			}
		}
	}

	/**
	 * Embedded part for Oracle: dependencies with pzexplicitexcludecombined 2, whose ancestry is
	 * taken from d.pzassemblytimeclass rather than the target class; the height and application
	 * tests are those of the main part.
	 */
	private static void selectByPageClassEmbeddedOra(AssemblyCacheInternal.DBType dbType, String ruleType,
		StringBuilder query, boolean includePersonalRuleset, String pageName)
	{
		query.append("SELECT ");

		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			query.append("{AsIs: \"/*+ leading(D R C C2 H A) */\"} ");
		}

		if (oLog.isDebugEnabled())
		{
			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
				query.append("'getAAQuery2 main: ' || r.pyClass || ' ' || ").append(
					"r.pyclassname || ' ' || r.pxInsId || ', rs=' || ").append(
					"r.pyruleset || ' depcls ' || d.pzappliestoclassname || ").append(
					"', ch :' || c.pxheight || ', ah= ' || h.pzAppHeight ").append("AS \"pzRuleName\" ");
			else
				query.append("r.pxInsId AS \"pzRuleName\" ");
		}
		else
			query.append("r.pxInsId AS \"pzRuleName\" ");

		query.append("FROM ").append("{Class:").append("System-AppCentric-Cache-Dependency").append(
			"} d, ").append("{Class:").append("Data-Rule-Summary").append("} r, ").append("{Class:")
			.append("Data-Rule-ClassAncestor").append("} c, ").append("{Class:").append(
				"Data-Rule-ClassAncestor").append("} c2, ").append("{Class:").append(
				"System-Application-Hierarchy-Flat").append("} h, ").append("{Class:").append(
				"System-Application-RuleSetIndex").append("} a ").append(
				"WHERE d.pzimplementationkey = {" + pageName + ".implkey} ").append(
				"AND d.pzcacheconfigid = {" + pageName + ".cacheConfigId} ").append(
				"AND d.pzexplicitexcludecombined = 2 ").append("AND c.pxleafclassname =  ").append(
				"d.pzassemblytimeclass ").append("AND d.pzappliestoclassname = c.pxucclassname ").append(
				"AND d.pzdepruleinsid = r.pxinsid ").append("AND d.pzruletype = r.pyclass ").append(
				"AND r.pyruleset = a.pzrulesetname ").append("AND a.pzapphash = h.pzapphash ").append(
				"AND h.pztopapphash = {" + pageName + ".appHash} ").append(
				"AND (a.pzrulesetversionmajor = -1 ").append(
				"OR (a.pzrulesetversionmajor = r.pzrulesetversionmajor ").append(
				"AND (a.pzrulesetversionminor = -1 ").append(
				"OR a.pzrulesetversionminor > r.pzrulesetversionminor ").append(
				"OR (a.pzrulesetversionminor = r.pzrulesetversionminor ").append(
				"AND (a.pzrulesetversionpatch = -1 ").append(
				"OR a.pzrulesetversionpatch > r.pzrulesetversionpatch ").append(
				"OR (a.pzrulesetversionpatch = r.pzrulesetversionpatch)))))) ")

			.append("AND c2.pxleafclassname = d.pzassemblytimeclass ").append(
				"AND c2.pxclassname = r.pyclassname ").append("AND (c.pxheight > c2.pxheight ").append(
				"OR (c.pxheight = c2.pxheight AND h.pzappheight < {" + pageName + ".appHeight Integer})) ");

		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			query.append("AND rownum = 1 ");
		}

		if (includePersonalRuleset)
		{
			// The personal branch anchors c2 on pxucleafclassname equal to the dependency's
			// applies-to class, where the branch above anchors it on the assembly-time class.
			query.append("UNION ALL SELECT ");

			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
			{
				query.append("{AsIs: \"/*+ leading(D R C C2) */\"} ");
			}
			if (oLog.isDebugEnabled())
			{
				if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
					query.append("'getAAQuery2 main: ' || r.pyClass || ' ' || ").append(
						"r.pyclassname || ' ' || r.pxInsId || ', rs=' || ").append(
						"r.pyruleset || ' depcls ' || d.pzappliestoclassname || ").append(
						"', ch :' || c.pxheight ").append("AS \"pzRuleName\" ");
				else
					query.append("r.pxInsId AS \"pzRuleName\" ");
			}
			else
				query.append("r.pxInsId AS \"pzRuleName\" ");

			query.append("FROM ").append("{Class:").append("System-AppCentric-Cache-Dependency").append("} d, ")
				.append("{Class:").append("Data-Rule-Summary").append("} r, ").append(
					"{Class:").append("Data-Rule-ClassAncestor").append("} c, ").append("{Class:").append(
					"Data-Rule-ClassAncestor").append("} c2 ").append(
					"WHERE d.pzimplementationkey = {" + pageName + ".implkey} ").append(
					"AND d.pzcacheconfigid = {" + pageName + ".cacheConfigId} ").append(
					"AND d.pzexplicitexcludecombined = 2 ").append(
					"AND c.pxleafclassname = d.pzassemblytimeclass ").append(
					"AND d.pzappliestoclassname = c.pxucclassname ").append(
					"AND d.pzdepruleinsid = r.pxinsid ").append("AND d.pzruletype = r.pyclass ").append(
					"AND r.pyruleset = {" + pageName + ".personalRuleset} ").append(
					"AND c2.pxucleafclassname = d.pzappliestoclassname ").append(
					"AND c2.pxclassname = r.pyclassname ").append("AND c.pxheight >= c2.pxheight ");

			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
			{
				query.append("AND rownum = 1 ");
			}
		}
	}

	/**
	 * ANSI JOIN form of the classless part, chosen by getAAQuery2 for every database but Oracle;
	 * its filters are those of selectByPageClassClasslessOra, with the key filters moved into the
	 * first ON clause.
	 */
	private static void selectByPageClassClassless(AssemblyCacheInternal.DBType dbType, String ruleType,
		StringBuilder query, boolean includePersonalRuleset, String pageName)
	{
		query.append("SELECT ");

		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			query.append("{AsIs: \"/*+ leading(D R H A) USE_NL(D R H A) */\"} ");
		}
		if (AssemblyCacheInternal.DBType.MSSQL.equals(dbType))
		{
			query.append("TOP 1 ");
		}

		if (oLog.isDebugEnabled())
		{
			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
				query.append("'getAAQuery2 classless: ' || r.pyClass || ' ' || ").append(
					"r.pyclassname || ' ' || r.pxInsId || ', rs=' || ").append(
					"r.pyruleset || ' depcls ' || d.pzappliestoclassname || ").append(
					"', ah= ' || h.pzAppHeight ").append("AS \"pzRuleName\" ");
			else
				query.append("r.pxInsId AS \"pzRuleName\" ");
		}
		else
			query.append("r.pxInsId AS \"pzRuleName\" ");

		query.append("FROM ").append("{Class:").append("System-AppCentric-Cache-Dependency").append(
			"} d ").append("JOIN {Class:").append("Data-Rule-Summary").append("} r ").append(
			"ON ( d.pzimplementationkey = {" + pageName + ".implkey} ").append(
			"AND d.pzcacheconfigid = {" + pageName + ".cacheConfigId} ").append(
			"AND d.pzexplicitexcludecombined in (0, 2) ").append("AND d.pzappliestoclassname = '").append(
			"+NA' ").append(
			"AND d.pzdepruleinsid = r.pxinsid ").append("AND d.pzruletype = r.pyclass ) ").append(
			"JOIN {Class:").append("System-Application-Hierarchy-Flat").append("} h ").append(
			" ON ( h.pztopapphash = {" + pageName + ".appHash} ) ").append("JOIN {Class:").append(
			"System-Application-RuleSetIndex").append("} a ").append(
			" ON ( a.pzapphash = h.pzapphash ").append("AND r.pyruleset = a.pzrulesetname ) ").append(
			"WHERE (a.pzrulesetversionmajor = -1 ").append(
			"OR (a.pzrulesetversionmajor = r.pzrulesetversionmajor ").append(
			"AND (a.pzrulesetversionminor = -1 ").append(
			"OR a.pzrulesetversionminor > r.pzrulesetversionminor ").append(
			"OR (a.pzrulesetversionminor = r.pzrulesetversionminor ").append(
			"AND (a.pzrulesetversionpatch = -1 ").append(
			"OR a.pzrulesetversionpatch > r.pzrulesetversionpatch ").append(
			"OR (a.pzrulesetversionpatch = r.pzrulesetversionpatch)))))) ").append(
			"AND r.pyclassname IS NULL ").append(
			"AND h.pzappheight < {" + pageName + ".appHeight Integer} ");

		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			query.append("AND rownum = 1 ");
		}

		if (includePersonalRuleset)
		{
			query.append("UNION ALL SELECT ");

			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
			{
				query.append("{AsIs: \"/*+ leading(D R) */\"} ");
			}
			if (AssemblyCacheInternal.DBType.MSSQL.equals(dbType))
			{
				query.append("TOP 1 ");
			}

			if (oLog.isDebugEnabled())
			{
				if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
					query.append("'getAAQuery2 classless: ' || r.pyClass || ' ' || ").append(
						"r.pyclassname || ' ' || r.pxInsId || ', rs=' || ").append(
						"r.pyruleset || ' depcls ' || d.pzappliestoclassname ").append("AS \"pzRuleName\" ");
				else
					query.append("r.pxInsId AS \"pzRuleName\" ");
			}
			else
				query.append("r.pxInsId AS \"pzRuleName\" ");

			// The personal branch keeps comma joins and no application test, as in the Oracle
			// form.
			query.append("FROM ").append("{Class:").append("Data-Rule-Summary").append("} r, ").append(
				"{Class:").append("System-AppCentric-Cache-Dependency").append("} d ").append(
				"WHERE d.pzimplementationkey = {" + pageName + ".implkey} ").append(
				"AND d.pzcacheconfigid = {" + pageName + ".cacheConfigId} ").append(
				"AND d.pzexplicitexcludecombined in (0, 2) ").append("AND d.pzappliestoclassname = '").append(
				"+NA' ").append(
				"AND d.pzdepruleinsid = r.pxinsid ").append("AND d.pzruletype = r.pyclass ").append(
				"AND r.pyruleset = {" + pageName + ".personalRuleset} ").append(
				"AND r.pyclassname IS NULL ");

			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
			{
				query.append("AND rownum = 1 ");
			}
		}
	}

	/**
	 * ANSI JOIN form of the main part with the same filters as selectByPageClassMainOra; both
	 * ancestor joins, c and c2, are anchored on the target class.
	 */
	private static void selectByPageClassMain(AssemblyCacheInternal.DBType dbType, String ruleType,
		StringBuilder query, boolean includePersonalRuleset, String pageName)
	{
		query.append("SELECT ");

		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			query.append("{AsIs: \"/*+ leading(D R C C2 H A) */\"} ");
		}
		if (AssemblyCacheInternal.DBType.MSSQL.equals(dbType))
		{
			query.append("TOP 1 ");
		}

		if (oLog.isDebugEnabled())
		{
			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
				query.append("'getAAQuery2 main: ' || r.pyClass || ' ' || ").append(
					"r.pyclassname || ' ' || r.pxInsId || ', rs=' || ").append(
					"r.pyruleset || ' depcls ' || d.pzappliestoclassname || ").append(
					"', ch :' || c.pxheight || ', ah= ' || h.pzAppHeight ").append("AS \"pzRuleName\" ");
			else
				query.append("r.pxInsId AS \"pzRuleName\" ");
		}
		else
			query.append("r.pxInsId AS \"pzRuleName\" ");

		query.append("FROM ").append("{Class:").append("System-AppCentric-Cache-Dependency").append(
			"} d ").append("JOIN {Class:").append("Data-Rule-Summary").append("} r ").append(
			"ON ( d.pzimplementationkey = {" + pageName + ".implkey} ").append(
			"AND d.pzcacheconfigid = {" + pageName + ".cacheConfigId} ").append(
			"AND d.pzexplicitexcludecombined = 0 ").append("AND d.pzdepruleinsid = r.pxinsid ").append(
			"AND d.pzruletype = r.pyclass ) ").append("JOIN {Class:").append(
			"Data-Rule-ClassAncestor").append("} c ").append(
			"ON (c.pxleafclassname = {" + pageName + ".appliesToClassName} ").append(
			"AND d.pzappliestoclassname = c.pxucclassname ) ").append("JOIN {Class:").append(
			"Data-Rule-ClassAncestor").append("} c2 ").append(
			"ON (c2.pxleafclassname = {" + pageName + ".appliesToClassName} ").append(
			"AND c2.pxclassname = r.pyclassname ) ").append("JOIN {Class:").append(
			"System-Application-Hierarchy-Flat").append("} h ").append(
			"ON ( h.pztopapphash = {" + pageName + ".appHash} ) ").append("JOIN {Class:").append(
			"System-Application-RuleSetIndex").append("} a ").append(
			"ON ( a.pzapphash = h.pzapphash ").append("AND r.pyruleset = a.pzrulesetname )  ").append(
			"WHERE  ").append("(a.pzrulesetversionmajor = -1 ").append(
			"OR (a.pzrulesetversionmajor = r.pzrulesetversionmajor ").append(
			"AND (a.pzrulesetversionminor = -1 ").append(
			"OR a.pzrulesetversionminor > r.pzrulesetversionminor ").append(
			"OR (a.pzrulesetversionminor = r.pzrulesetversionminor ").append(
			"AND (a.pzrulesetversionpatch = -1 ").append(
			"OR a.pzrulesetversionpatch > r.pzrulesetversionpatch ").append(
			"OR (a.pzrulesetversionpatch = r.pzrulesetversionpatch)))))) ").append(
			"AND (c.pxheight > c2.pxheight ").append(
			"OR (c.pxheight = c2.pxheight AND h.pzappheight < {" + pageName + ".appHeight Integer})) ");

		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			query.append("AND rownum = 1 ");
		}
		if (includePersonalRuleset)
		{
			query.append("UNION ALL SELECT ");

			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
			{
				query.append("{AsIs: \"/*+ leading(D R C C2) */\"} ");
			}
			if (AssemblyCacheInternal.DBType.MSSQL.equals(dbType))
			{
				query.append("TOP 1 ");
			}
			if (oLog.isDebugEnabled())
			{
				if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
					query.append("'getAAQuery2 main: ' || r.pyClass || ' ' || ").append(
						"r.pyclassname || ' ' || r.pxInsId || ', rs=' || ").append(
						"r.pyruleset || ' depcls ' || d.pzappliestoclassname || ").append(
						"', ch :' || c.pxheight ").append("AS \"pzRuleName\" ");
				else
					query.append("r.pxInsId AS \"pzRuleName\" ");
			}
			else
				query.append("r.pxInsId AS \"pzRuleName\" ");

			query.append("FROM ").append("{Class:").append("Data-Rule-Summary").append("} r, ").append(
				"{Class:").append("System-AppCentric-Cache-Dependency").append("} d, ").append(
				"{Class:").append("Data-Rule-ClassAncestor").append("} c, ").append("{Class:").append(
				"Data-Rule-ClassAncestor").append("} c2 ").append(
				"WHERE d.pzimplementationkey = {" + pageName + ".implkey} ").append(
				"AND d.pzcacheconfigid = {" + pageName + ".cacheConfigId} ").append(
				"AND d.pzexplicitexcludecombined = 0 ").append(
				"AND c.pxleafclassname = {" + pageName + ".appliesToClassName} ").append(
				"AND d.pzappliestoclassname = c.pxucclassname ").append(
				"AND d.pzdepruleinsid = r.pxinsid ").append("AND d.pzruletype = r.pyclass ").append(
				"AND r.pyruleset = {" + pageName + ".personalRuleset} ").append(
				"AND c2.pxleafclassname = {" + pageName + ".appliesToClassName} ").append(
				"AND c2.pxclassname = r.pyclassname ").append("AND (c.pxheight > c2.pxheight ").append(
				"OR c.pxheight = c2.pxheight) ");

			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
			{
				query.append("AND rownum = 1 ");
			}
		}
	}

	/**
	 * ANSI JOIN form of the embedded part, taking ancestry from d.pzassemblytimeclass as
	 * selectByPageClassEmbeddedOra does.
	 */
	private static void selectByPageClassEmbedded(AssemblyCacheInternal.DBType dbType, String ruleType,
		StringBuilder query, boolean includePersonalRuleset, String pageName)
	{
		query.append("SELECT ");

		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			query.append("{AsIs: \"/*+ leading(D R C C2 H A) */\"} ");
		}
		if (AssemblyCacheInternal.DBType.MSSQL.equals(dbType))
		{
			query.append("TOP 1 ");
		}

		if (oLog.isDebugEnabled())
		{
			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
				query.append("'getAAQuery2 main: ' || r.pyClass || ' ' || ").append(
					"r.pyclassname || ' ' || r.pxInsId || ', rs=' || ").append(
					"r.pyruleset || ' depcls ' || d.pzappliestoclassname || ").append(
					"', ch :' || c.pxheight || ', ah= ' || h.pzAppHeight ").append("AS \"pzRuleName\" ");
			else
				query.append("r.pxInsId AS \"pzRuleName\" ");
		}
		else
			query.append("r.pxInsId AS \"pzRuleName\" ");

		query.append("FROM ").append("{Class:").append("System-AppCentric-Cache-Dependency").append(
			"} d ").append("JOIN {Class:").append("Data-Rule-Summary").append("} r ").append(
			"ON ( d.pzimplementationkey = {" + pageName + ".implkey} ").append(
			"AND d.pzcacheconfigid = {" + pageName + ".cacheConfigId} ").append(
			"AND d.pzexplicitexcludecombined = 2 ").append("AND d.pzdepruleinsid = r.pxinsid ").append(
			"AND d.pzruletype = r.pyclass ) ").append("JOIN {Class:").append(
			"Data-Rule-ClassAncestor").append("} c ").append(
			"ON ( c.pxleafclassname =  d.pzassemblytimeclass ").append(
			"AND d.pzappliestoclassname = c.pxucclassname )").append("JOIN {Class:").append(
			"Data-Rule-ClassAncestor").append("} c2 ").append(
			"ON ( c2.pxleafclassname = d.pzassemblytimeclass ").append(
			"AND c2.pxclassname = r.pyclassname ) ").append("JOIN {Class:").append(
			"System-Application-Hierarchy-Flat").append("} h ").append(
			"ON ( h.pztopapphash = {" + pageName + ".appHash} ) ").append("JOIN {Class:").append(
			"System-Application-RuleSetIndex").append("} a ").append(
			"ON ( a.pzapphash = h.pzapphash ").append("AND r.pyruleset = a.pzrulesetname )").append(
			"WHERE (a.pzrulesetversionmajor = -1 ").append(
			"OR (a.pzrulesetversionmajor = r.pzrulesetversionmajor ").append(
			"AND (a.pzrulesetversionminor = -1 ").append(
			"OR a.pzrulesetversionminor > r.pzrulesetversionminor ").append(
			"OR (a.pzrulesetversionminor = r.pzrulesetversionminor ").append(
			"AND (a.pzrulesetversionpatch = -1 ").append(
			"OR a.pzrulesetversionpatch > r.pzrulesetversionpatch ").append(
			"OR (a.pzrulesetversionpatch = r.pzrulesetversionpatch)))))) ").append(
			"AND (c.pxheight > c2.pxheight ").append(
			"OR (c.pxheight = c2.pxheight AND h.pzappheight < {" + pageName + ".appHeight Integer})) ");

		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			query.append("AND rownum = 1 ");
		}
		if (includePersonalRuleset)
		{
			query.append("UNION ALL SELECT ");

			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
			{
				query.append("{AsIs: \"/*+ leading(D R C C2) */\"} ");
			}
			if (AssemblyCacheInternal.DBType.MSSQL.equals(dbType))
			{
				query.append("TOP 1 ");
			}
			if (oLog.isDebugEnabled())
			{
				if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
					query.append("'getAAQuery2 main: ' || r.pyClass || ' ' || ").append(
						"r.pyclassname || ' ' || r.pxInsId || ', rs=' || ").append(
						"r.pyruleset || ' depcls ' || d.pzappliestoclassname || ").append(
						"', ch :' || c.pxheight ").append("AS \"pzRuleName\" ");
				else
					query.append("r.pxInsId AS \"pzRuleName\" ");
			}
			else
				query.append("r.pxInsId AS \"pzRuleName\" ");

			query.append("FROM ").append("{Class:").append("Data-Rule-Summary").append("} r, ").append(
				"{Class:").append("System-AppCentric-Cache-Dependency").append("} d, ").append(
				"{Class:").append("Data-Rule-ClassAncestor").append("} c, ").append("{Class:").append(
				"Data-Rule-ClassAncestor").append("} c2 ").append(
				"WHERE d.pzimplementationkey = {" + pageName + ".implkey} ").append(
				"AND d.pzcacheconfigid = {" + pageName + ".cacheConfigId} ").append(
				"AND d.pzexplicitexcludecombined = 2 ").append(
				"AND c.pxleafclassname = d.pzassemblytimeclass ").append(
				"AND d.pzappliestoclassname = c.pxucclassname ").append(
				"AND d.pzdepruleinsid = r.pxinsid ").append("AND d.pzruletype = r.pyclass ").append(
				"AND r.pyruleset = {" + pageName + ".personalRuleset} ").append(
				"AND c2.pxucleafclassname = d.pzappliestoclassname ").append(
				"AND c2.pxclassname = r.pyclassname ").append("AND c.pxheight >= c2.pxheight ");

			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
			{
				query.append("AND rownum = 1 ");
			}
		}
	}

	/**
	 * The database type is read from the assembly cache here rather than passed in. Parts are
	 * joined with UNION ALL in a fixed order, and DB2 and Postgres get one FETCH FIRST for the
	 * whole union, as in query 2.
	 */
	private static String getAAQueryModel(boolean includePersonalRuleset, String pageName,
		boolean contextPathMatch)
	{
		AssemblyCacheInternal assemblyCache =
			(AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
		AssemblyCacheInternal.DBType dbType = assemblyCache.getDBType();

		StringBuilder query = StringBuilderFactory.acquire(2200);
		try
		{
			//  Look for additional classes in hierarchy
			queryModelInAdditionalClasses(query, pageName, dbType);
			//  Look for removed classes in hierarchy (explicit)
			if (!contextPathMatch)
			{
				// Only candidates from another context path get the removed-classes check.
				query.append(" UNION ALL ");
				queryModelInRemovedClasses(query, pageName, dbType);
			}
			//  Check for personal dependencies (normal class path)
			if (includePersonalRuleset)
			{
				query.append(" UNION ALL ");
				queryCheckedOutModelInClassPath(query, pageName, dbType);
			}

			if (AssemblyCacheInternal.DBType.DB2UDB.equals(dbType)
				|| AssemblyCacheInternal.DBType.DB2ZOS.equals(dbType)
				|| AssemblyCacheInternal.DBType.POSTGRES.equals(dbType))
			{
				query.append("FETCH FIRST 1 ROWS ONLY ");
			}

			return query.toString();
		}
		finally
		{
			if (query != null)
			{
				StringBuilderFactory.release(query);
			}
		}
	}

	/**
	 * Returns the model dependency itself when the candidate recorded it, with
	 * pzexplicitexcludecombined of 2 or more, on a class that is not an ancestor of the target
	 * class.
	 */
	private static void queryModelInRemovedClasses(StringBuilder query, String pageName,
		AssemblyCacheInternal.DBType dbType)
	{
		query.append("SELECT ");

		if (AssemblyCacheInternal.DBType.MSSQL.equals(dbType))
		{
			query.append("TOP 1 ");
		}

		if (oLog.isDebugEnabled())
		{
			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
				query.append("'getAAModelQuery main: ' || pzRuleType || ' ' || ").append(
					"pzAppliesToClassName || ' ' || pzDepRuleInsId || ', rs=' || ").append(
					"pzRuleSetName || ', ch :' || -1 || ").append(
					"', ah= ' || -1 AS \"pzRuleName\" ");
			else
				query.append("pzDepRuleInsId AS \"pzRuleName\" ");
		}
		else
			query.append("pzDepRuleInsId AS \"pzRuleName\" ");

		query.append("FROM ").append("{Class:").append("System-AppCentric-Cache-Dependency").append(
			"} ").append("WHERE pzimplementationkey = {" + pageName + ".implkey} ").append(
			"AND pzcacheconfigid = {" + pageName + ".cacheConfigId} ").append(
			"AND pzruletype = {" + pageName + ".ruleType} ").append(
			"AND pzdepruleinsid = {" + pageName + ".depRuleInsId} ").append(
			"AND pzexplicitexcludecombined >= 2 ").append("AND pzappliestoclassname NOT IN (").append(
			"SELECT pxucclassname FROM ").append("{Class:").append("Data-Rule-ClassAncestor").append(
			"} ").append("WHERE pxleafclassname = {" + pageName + ".appliesToClassName})");

		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			query.append("AND rownum = 1 ");
		}
	}

	/**
	 * Finds a model rule with the same instance id, visible in the current application stack
	 * through the same version test as query 2, on an ancestor of the target class whose
	 * upper-cased name is not among the classes the candidate recorded for that model. Such a row
	 * means the target inherits a model the candidate did not record.
	 */
	private static void queryModelInAdditionalClasses(StringBuilder query, String pageName,
		AssemblyCacheInternal.DBType dbType)
	{
		query.append("SELECT ");

		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			query.append("{AsIs: \"/*+ leading(R C H A) */\"} ");
		}
		if (AssemblyCacheInternal.DBType.MSSQL.equals(dbType))
		{
			query.append("TOP 1 ");
		}

		if (oLog.isDebugEnabled())
		{
			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
				query.append("'getAAModelQuery main: ' || r.pyClass || ' ' || ").append(
					"r.pyclassname || ' ' || r.pxInsId || ', rs=' || ").append(
					"r.pyruleset || ', ch :' || c.pxheight || ").append(
					"', ah= ' || h.pzAppHeight AS \"pzRuleName\" ");
			else
				query.append("r.pxInsId AS \"pzRuleName\" ");
		}
		else
			query.append("r.pxInsId AS \"pzRuleName\" ");

		query.append("FROM ").append("{Class:").append("Data-Rule-Summary").append("} r, ").append(
			"{Class:").append("Data-Rule-ClassAncestor").append("} c, ").append("{Class:").append(
			"System-Application-Hierarchy-Flat").append("} h, ").append("{Class:").append(
			"System-Application-RuleSetIndex").append("} a ").append("WHERE ").append(
			"{" + pageName + ".depRuleInsId} = r.pxInsId ").append(
			"AND {" + pageName + ".ruleType} = r.pyClass ").append(
			"AND r.pyruleset = a.pzrulesetname ").append("AND a.pzAppHash = h.pzAppHash ").append(
			"AND h.pzTopAppHash = {" + pageName + ".appHash} ").append(
			"AND (a.pzrulesetversionmajor = -1 ").append(
			"OR (a.pzrulesetversionmajor = r.pzrulesetversionmajor ").append(
			"AND (a.pzrulesetversionminor = -1 ").append(
			"OR a.pzrulesetversionminor > r.pzrulesetversionminor ").append(
			"OR (a.pzrulesetversionminor = r.pzrulesetversionminor ").append(
			"AND (a.pzrulesetversionpatch = -1 ").append(
			"OR a.pzrulesetversionpatch > r.pzrulesetversionpatch ").append(
			"OR (a.pzrulesetversionpatch = r.pzrulesetversionpatch)))))) ").append(
			"AND r.pyclassname = c.pxclassname AND c.pxleafclassname = {" + pageName + ".appliesToClassName} ").append(
			"AND upper(r.pyclassname) NOT IN (").append("SELECT pzappliestoclassname FROM ").append(
			"{Class:").append("System-AppCentric-Cache-Dependency").append("} ").append(
			"WHERE pzimplementationkey = {" + pageName + ".implkey} ").append(
			"AND pzcacheconfigid = {" + pageName + ".cacheConfigId} ").append(
			"AND pzruletype = 'Rule-Obj-Model' ").append(
			"AND pzdepruleinsid = {" + pageName + ".depRuleInsId}) ");

		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			query.append("AND rownum = 1 ");
		}
	}

	/**
	 * Finds the model rule in the user's personal ruleset on any ancestor of the target class;
	 * there is no version or application test, since the ruleset is bound directly.
	 */
	private static void queryCheckedOutModelInClassPath(StringBuilder query, String pageName,
		AssemblyCacheInternal.DBType dbType)
	{
		query.append("SELECT ");

		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			query.append("{AsIs: \"/*+ leading(R C) */\"} ");
		}
		if (AssemblyCacheInternal.DBType.MSSQL.equals(dbType))
		{
			query.append("TOP 1 ");
		}

		if (oLog.isDebugEnabled())
		{
			if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
				query.append("'getAAModelQuery main: ' || r.pyClass || ' ' || ").append(
					"r.pyclassname || ' ' || r.pxInsId || ', rs=' || ").append(
					"r.pyruleset || ', ch :' || c.pxheight AS \"pzRuleName\" ");
			else
				query.append("r.pxInsId AS \"pzRuleName\" ");
		}
		else
			query.append("r.pxInsId AS \"pzRuleName\" ");

		query.append("FROM ").append("{Class:").append("Data-Rule-Summary").append("} r, ").append(
			"{Class:").append("Data-Rule-ClassAncestor").append("} c ").append("WHERE ").append(
			"{" + pageName + ".depRuleInsId} = r.pxInsId ").append(
			"AND {" + pageName + ".ruleType} = r.pyClass ").append(
			"AND r.pyruleset = {" + pageName + ".personalRuleset} ").append(
			"AND r.pyclassname = c.pxclassname AND c.pxleafclassname = {" + pageName + ".appliesToClassName} ");

		if (AssemblyCacheInternal.DBType.ORACLE.equals(dbType))
		{
			query.append("AND rownum = 1 ");
		}
	}

	/**
	 * Computes the database handle from the key fields each time, without caching. Returns null
	 * when there is no thread or the computation fails.
	 */
	private String getHandle()
	{
		// The key map must stay identical to getInsKey's; updateDBExpiration and deleteFromDB
		// locate the row by this handle.
		PRThread thread = ThreadContainer.get();
		String sInsKey = null;

		if (thread != null)
		{
			StringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "System-AppCentric-Cache-Shortcut");
			keys.putString("pzRuleType", getKey().getRuleType());
			keys.putString("pzPrimaryPageClassName", getKey().getOwningClass());
			keys.putString("pzRuleName", getKey().getRuleNameUpper());
			keys.putString("pzAspect", getKey().getAspect());
			keys.putString("pzAppHash", getKey().getAppHash());
			keys.putString("pzCacheConfigID", AppEntryBaseImpl.getAssemblerCacheConfigID());

			try
			{
				sInsKey = thread.getDatabase().getHandle(keys);
			}
			catch (DatabaseException ex)
			{
				oLog.error("Unable to calculate instance key for: " + ex);
			}

		}

		return sInsKey;
	}

	/**
	 * Writes only the expiration column of this shortcut's row, found by its computed handle. A
	 * database error is logged and ignored.
	 */
	@Override
	public void updateDBExpiration()
	{
		// Returns silently with no thread or missing tables; otherwise the update is attempted
		// once and a failure is only logged.
		PRThread thread = ThreadContainer.get();
		if (thread == null)
			return;

		// If the tables don't exist, return
		if (!RACacheAppCentricImpl.doesAcTablesExist())
			return;

		Date expirationTime = new Date(mExpirationTime);
		Date dbTime = convertToDBTime(thread, expirationTime);

		// The SQL bind expressions refer to the page name pzExpirationQueryPage, and the finally
		// block removes the page by the same name.
		ClipboardPage page =
			((IPRThread) thread).createPage("@baseclass", "pzExpirationQueryPage", true);

		((IPRThread) thread).getMessageEvaluator().setDisableRuleMessage(true);
		AssemblyCacheInternal assemblyCacheInternal =
			(AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
		// The handle is recomputed from the key rather than taken from mInsKey.
		String aHandle = getHandle();
		try
		{
			// pxCreateDateTime only carries the datetime bind value for the update. It is not the
			// row's creation time.
			page.getProperty("pxCreateDateTime").setValue(dbTime);
			page.putString("pzInsKey", aHandle);

			String sql = null;
			// On Oracle the update carries an index hint naming the shortcut table's primary key;
			// other databases get the plain statement.
			if (assemblyCacheInternal.isOracleDatabase())
			{
				sql = concatenate(
					"update {AsIs: \"/*+ INDEX(PR_SYS_APPCACHE_SHORTCUT PR_SYS_APPCACHE_SHORTCUT_PK) */\"} {Class: ",
					"System-AppCentric-Cache-Shortcut",
					"} set pzExpirationTime = {pzExpirationQueryPage.pxCreateDateTime datetime} where ",
					"pzInsKey = {pzExpirationQueryPage.pzInsKey}");
			}
			else
			{
				sql = concatenate("update {Class: ", "System-AppCentric-Cache-Shortcut",
					"} set pzExpirationTime = {pzExpirationQueryPage.pxCreateDateTime datetime} where ",
					"pzInsKey = {pzExpirationQueryPage.pzInsKey}");
			}

			ClipboardPage listPage = thread.createPage("Code-Pega-List", null);
			EngineDatabase database = (EngineDatabase) ThreadContainer.get().getDatabase();
			database.executeRDB(sql, listPage, false, true);

		}
		catch (DatabaseException ex)
		{
			oLog.error("database exception while trying to update PR_SYS_APPCACHE_SHORTCUT table " + ex);
			return;
		}
		finally
		{
			thread.removePage("pzExpirationQueryPage");
			((IPRThread) thread).getMessageEvaluator().setDisableRuleMessage(false);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.generation.internal.cache.appcentric.AppEntryBaseImpl#deleteFromDB()
	 */
	@Override
	public boolean deleteFromDB()
	{

		// Personal shortcuts are never deleted here; the method returns false for them before any
		// database work.
		if (isPersonal())
		{
			if (oLog.isDebugEnabled())
				oLog.debug("not deleting the shortcut from database with key " + getEntryKey()
					+ " because the shortcut is PERSONAL");

			return false;
		}
		AssemblyCacheInternal assemblyCacheInternal =
			(AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();

		if (!assemblyCacheInternal.isCachingAssemblyToDatabase())
		{
			return false;
		}
		final PRThread thread = ThreadContainer.get();

		if (thread == null)
		{
			return false;
		}
		int resultCount = 0;
		EngineDatabase database = (EngineDatabase) thread.getDatabase();
		String sql = null;

		// The page name pyShortCutToFind is what the delete statement's bind reference resolves
		// against.
		ClipboardPage entryQueryPage = thread.createPage("System-AppCentric-Cache-Shortcut", "pyShortCutToFind");
		String partialHandle = getHandle();
		entryQueryPage.putString("pzInsKey", partialHandle);

		((IPRThread) thread).getMessageEvaluator().setDisableRuleMessage(true);

		try
		{
			ClipboardPage listPage = thread.createPage("Code-Pega-List", "");
			listPage.putString("pyObjClass", "System-AppCentric-Cache-Shortcut");
			// pyMaxRecords 0 applies no row limit to the delete.
			listPage.putString("pyMaxRecords", "0");

			if (assemblyCacheInternal.isOracleDatabase())
			{
				sql = concatenate(
					"delete {AsIs: \"/*+ INDEX(PR_SYS_APPCACHE_SHORTCUT PR_SYS_APPCACHE_SHORTCUT_PK) */\"} from {Class: ",
					"System-AppCentric-Cache-Shortcut",
					"} where pzInsKey = {pyShortCutToFind.pzInsKey}");
			}
			else
			{
				sql = concatenate("delete from {Class: ", "System-AppCentric-Cache-Shortcut",
					"} where pzInsKey = {pyShortCutToFind.pzInsKey}");
			}
			if (oLog.isDebugEnabled())
			{
				oLog.debug("about to execute expiration cleanup on SHORTCUT table with pzInskey " + partialHandle
					+ ":");
				oLog.debug("SQL: '" + sql + "'");
			}
			// The value executeRDB returns is taken as the number of rows deleted; true needs at
			// least one.
			resultCount = database.executeRDB(sql, listPage, false, true);

			if (resultCount > 0)
			{
				if (oLog.isDebugEnabled())
					oLog.debug("deleted " + resultCount + " entries");
				return true;
			}
			else
			{
				if (oLog.isDebugEnabled())
					oLog.debug("deleted no entries");
			}
		}
		catch (DatabaseException ex)
		{
			ProcessingStatus st = thread.getStepStatus();
			if (st != null)
			{
				// The failed step is backed out here as in load, so the database error does not
				// stay on the thread's status.
				st.backoutWorst();
			}
			oLog.error("caught DatabaseException while trying to delete appcentric shortcut " + ex);
		}
		finally
		{
			// The query page is removed and rule messages re-enabled on every path, including the
			// early true return.
			entryQueryPage.removeFromClipboard();
			((IPRThread) thread).getMessageEvaluator().setDisableRuleMessage(false);
		}

		return false;
	}

	public AppEntryBaseImpl getReferencedEntry()
	{
		return referencedEntry;
	}

	/**
	 * The field is volatile, so a reference set here is seen by other threads' getReferencedEntry
	 * calls without locking.
	 */
	public void setReferencedEntry(AppEntryBaseImpl aReferencedEntry)
	{
		referencedEntry = aReferencedEntry;
	}

	public AppEntryBaseImpl getReferencedBranchlessEntry()
	{
		return referencedBranchlessEntry;
	}

	/**
	 * Same volatile publication as setReferencedEntry, for the branchless entry.
	 */
	public void setReferencedBranchlessEntry(AppEntryBaseImpl aReferencedBranchlessEntry)
	{
		referencedBranchlessEntry = aReferencedBranchlessEntry;
	}

	/**
	 * Overwrites the creation time set by a constructor or by a loader; no other field changes.
	 */
	public void setCreationTime(long newCreationTime)
	{
		mCreationTime = newCreationTime;
	}

	/**
	 * Clearing the class names makes the shortcut unusable. A second call returns false, and
	 * synchronization ensures only one caller sees true.
	 */
	public synchronized boolean disable()
	{
		// has this shortcut been disabled?
		if (mAssembledClassName == null)
		{
			return false;
		}

		// make this shortcut be unable to be used again
		mAssembledClassName = null;

		// Only the two name strings are cleared; mDecomposedAssembledClassName and the other
		// fields keep their values.
		mAssembledClassNameWithoutPackageNamePrefix = null;

		return true;

	}

	// Returns a two-element array: [0] the shortcut for aShortcutKey, [1] the shortcut for aShortcutKeyShare

	public static AppCentricEntry[] loadCurrentAppAndPegaRuleShortcuts(PRThread thread,
		AppEntryBaseImpl.AppCentricShortcutKey aShortcutKey, AppEntryBaseImpl.AppCentricShortcutKey aShortcutKeyShare)
	{
		// One query fetches the rows for both keys. Each row is placed by its owning app hash:
		// equal to the shared key's hash goes to slot 1, equal to the first key's hash goes to
		// slot 0, and a row matching neither is dropped. When both keys carry the same app hash
		// one row fills both slots with the same object, and a later row for a slot replaces an
		// earlier one.
		if ((aShortcutKey == null) || (aShortcutKeyShare == null))
		{
			throw new IllegalArgumentException("Arguments can not be null.");
		}

		AppCentricEntry[] results = new AppCentricEntry[2];

		if (!RACacheAppCentricImpl.doesAcTablesExist())
		{
			// Without the tables, both slots stay null.
			return results; // Always null
		}

		ClipboardPage queryDataPage = null;
		// The builder is acquired only after the table check and is released in the finally block.
		StringBuilder query = StringBuilderFactory.acquire(2200);
		try
		{
			if (oLog.isDebugEnabled())
			{
				StringBuilder logMsg = StringBuilderFactory.acquire();

				logMsg
					.append(
						"loadCurrentAppAndPegaRuleShortcuts querying pr_sys_appcache_shortcut for pzEntryKey = ")
					.append(aShortcutKey).append(',').append(aShortcutKeyShare);
				oLog.debug(StringBuilderFactory.exchangeForString(logMsg));
			}

			// Filters on the pzEntryKey text that save writes from getEntryKey, plus the current
			// cache config id bound as cacheConfigId.
			query.append("select pzRuleName as \"pzRuleName\",").append(
				" pzRuleType as \"pzRuleType\",").append(
				" pzPrimaryPageClassName as \"pzPrimaryPageClassName\",").append(
				" pzAspect as \"pzAspect\",").append(" pzAppHash as \"pzAppHash\",").append(
				" pzImplementationKey as \"pzImplementationKey\",").append(
				" pzCreationElapseTime as \"pzCreationElapseTime\",").append(
				" pxCreateDateTime as \"pxCreateDateTime\",").append(
				" pzEntrySource as \"pzEntrySource\",").append(" pzInsKey as \"pzInsKey\",").append(
				" pzAppName as \"pzAppName\",").append(" pzAppVersion as \"pzAppVersion\",").append(
				" pzExpirationTime as \"pzExpirationTime\"").append(" from ").append("{Class:").append(
				"System-AppCentric-Cache-Shortcut").append("} ").append(
				" where (pzEntryKey = {pageLoadShortcuts.aShortcutKey}").append(
				" or pzEntryKey = {pageLoadShortcuts.aShortcutKeyShare}").append(
				") and pzCacheConfigID = {pageLoadShortcuts.cacheConfigId}");

			// The page name pageLoadShortcuts must match the bind references in the query above.
			queryDataPage = thread.createPage("System-AppCentric-Cache-Shortcut", "pageLoadShortcuts");
			((ClipboardPageAPI) queryDataPage).setUseDictionaryLookup(false);
			queryDataPage.putString("aShortcutKey", aShortcutKey.toString());
			queryDataPage.putString("aShortcutKeyShare", aShortcutKeyShare.toString());
			queryDataPage.putString("cacheConfigId", oAsmIDValue);

			ClipboardPage resultListPage = thread.createPage("Code-Pega-List", "");
			resultListPage.putString(".pyObjClass", "System-AppCentric-Cache-Shortcut");
			// Thirteen mappings, one per selected column, in the same order as the select list.
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzRuleName");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Shortcut");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzRuleType");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Shortcut");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzPrimaryPageClassName");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Shortcut");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzAspect");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Shortcut");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzAppHash");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Shortcut");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzImplementationKey");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Shortcut");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzCreationElapseTime");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Shortcut");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pxCreateDateTime");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Shortcut");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzEntrySource");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Shortcut");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzInsKey");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Shortcut");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzAppName");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Shortcut");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzAppVersion");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Shortcut");
			resultListPage.putString(".pyMapping(<append>).pyPropertyName", "pzExpirationTime");
			resultListPage.putString(".pyMapping(<last>).pyClassName", "System-AppCentric-Cache-Shortcut");

			PALDuration dbLoadTimer = null;
			PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
			IPAL pal = (IPAL) thread.getPAL();
			dbLoadTimer = (PALDuration) pal.getStatVal(psf.getFUACacheDBLoadTime());
			((PALCount) pal.getStatVal(psf.getFUACacheDBRetreivedCount())).increment();
			dbLoadTimer.startRecursiveTiming();

			// Timing is paired with stopTiming in the finally block, as in load.
			try
			{
				((EngineDatabase) thread.getDatabase()).executeRDB(query.toString(), resultListPage, false, true);
			}
			finally
			{
				dbLoadTimer.stopTiming();
			}
			Iterator<ClipboardProperty> iter = resultListPage.getProperty("pxResults").iterator();
			if (iter != null)
			{
				while (iter.hasNext())
				{
					ClipboardPage rowPage = iter.next().getPageValue();
					//Now must construct shortcut
					AppShortcutImpl result =
						new AppShortcutImpl(rowPage.getString("pzRuleName"), rowPage.getString("pzRuleType"),
							rowPage.getString("pzPrimaryPageClassName"), rowPage.getString("pzAspect"), rowPage
								.getString("pzAppHash"), ((IPRRequestor) thread.getRequestor()).getTenantIDHash());

					result.mAssembledClassName =
						"com.belvarex.generated." + rowPage.getString("pzImplementationKey");
					result.mAssembledClassNameWithoutPackageNamePrefix =
						rowPage.getString("pzImplementationKey");

					result.mCreationElapseTime = rowPage.getDouble("pzCreationElapseTime");
					result.mCreationTime = rowPage.getDate("pxCreateDateTime").getTime();
					result.mEntrySource = rowPage.getString("pzEntrySource");
					result.mInsKey = rowPage.getString("pzInsKey");
					result.mLastUse = 0;
					result.mOwningAppHash = rowPage.getString("pzAppHash");
					result.mOwningAppName = rowPage.getString("pzAppName");
					result.mOwningAppVersion = rowPage.getString("pzAppVersion");
					result.mSaveElapsedTime = 0.0;
					result.mUseCount = 0;
					Date expirationTime = rowPage.getDate("pzExpirationTime");
					// Same conversion from database time as in load.
					result.mExpirationTime = convertFromDBTime(thread, expirationTime);

					result.mDependentRuleInfos = null;
					result.mRulesUsed = null;

					result.mLoadedFromDatabase = true;
					result.setDecomposedImplKey();

					// The two checks are independent, so one row can land in both slots.
					if (result.getOwningAppHash().equals(aShortcutKeyShare.getAppHash()))
					{
						results[1] = result;
					}
					if (result.getOwningAppHash().equals(aShortcutKey.getAppHash()))
					{
						results[0] = result;
					}
				}
			}
		}
		catch (Exception exc)
		{
			// A failure keeps whatever slots were filled before it and is only logged.
			oLog.error("\n Failed to infer a shortcut from an AppCentric entry.", exc);

		}
		finally
		{
			if (query != null)
			{
				StringBuilderFactory.release(query);
			}
			if (queryDataPage != null)
			{
				thread.removePage(queryDataPage);
			}
		}

		// Logs each loaded slot, or a single line when both are empty.
		if (oLog.isDebugEnabled())
		{
			for (int i = 0; i < results.length; i++)
			{
				if (results[i] != null)
				{
					oLog.debug("Shortcut was loaded from db = " + results[i].toString());
				}
			}
			if (results[0] == null && results[1] == null)
			{
				oLog.debug("No Shortcut was loaded from db");
			}
		}

		return results;

	}

	/**
	 * The entry is shared only when mEntryType is SHARE; a null type gives false.
	 */
	public boolean isShared()
	{
		if (AppCentricEntry.EntryType.SHARE.equals(mEntryType))
		{
			return true;
		}
		return false;
	}

	/**
	 * Same test as isShared but for PERSONAL, with a null type giving false; deleteFromDB relies
	 * on it to keep personal shortcuts in the database.
	 */
	public boolean isPersonal()
	{
		if (AppCentricEntry.EntryType.PERSONAL.equals(mEntryType))
		{
			return true;
		}
		return false;
	}

}
