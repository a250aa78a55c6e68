package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.cache.AppCentricCacheSysMgmt;
import com.lanritec.belvarex.generation.external.cache.AssemblyCacheStats;
import com.lanritec.belvarex.generation.external.cache.appcentric.AppCentricEntry;
import com.lanritec.belvarex.generation.internal.assembly.FUAManagerImpl;
import com.lanritec.belvarex.generation.internal.cache.AssembledClassEntry;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheBase;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.generation.internal.cache.FUAEntryBaseImpl;
import com.lanritec.belvarex.generation.internal.cache.RACommonLog;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IStreamBuilderTools;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;

public class RACacheAppCentricImpl extends AssemblyCacheBase
        implements AssemblyCacheInternal, AppCentricCacheSysMgmt {
    private final AppCentricAssemblyCacheImpl mAppCentricAssemblyCache;
    protected Queue<AppShortcutImpl> mShortcutQueue = new ConcurrentLinkedQueue<>();
    protected static final LogHelper oLog = new LogHelper(RACacheAppCentricImpl.class);
    private static final AppCentricCacheAssemblyStats mRuleAssemblyStats = AppCentricCacheAssemblyStats.getInstance();

    protected boolean mEnableBackgroudShortcutSaves = PREngineProvider.getExec().getSettings()
            .getAsBoolean("fua/enablebackgroundshortcutsaves", true);
    protected boolean gUseReadLockForPostPulseWrites = PREngineProvider.getExec().getSettings()
            .getAsBoolean("fua/useReadLockForPostPulseWrites", true);


    /**
     * Builds the generated Java for a transient rule and records an AppEntryImpl describing it,
     * which is passed to aCommonLog if one is given. Returns null when getGeneratedJava yields no
     * instance. An IllegalStateException is rethrown as FirstUseAssemblerException; the three
     * timers are always released.
     */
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
                String ruleName = instanceNameAPI.getRuleName(aKeyMap);
                // insId stays null when the key map cannot be turned into an instance ID; lookup
                // goes on with null rather than failing.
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
                // cd is dereferenced below, so findOwningClass must return a class here or this
                // throws NullPointerException, which is not caught as IllegalStateException is.
                ClassDefinition cd = this.findOwningClass(
                        aKeyMap.getString("pyClassName"), fuaSupport.getDependentRuleInfos(),
                        PREngineProvider.getData().getClassMap(), insId);

                AppEntryImpl appEntry = new AppEntryImpl(ruleName, aKeyMap.getString("pxObjClass"), cd.getName(),
                        aFUA.getAspect(), appInfo.getHash(), "none", aKeyMap.getString("pyClassName"),
                        appInfo.getTenantIDHash());
                appEntry.setDependenciesFromAssembledClass(fuaSupport);
                appEntry.setAssembledClassName(((FUAManagerImpl) aFUA.getManager()).mJavaName);
                creationEndTimer = CpuTimerFactory.acquire();
                // The accumulate timer is acquired with false and receives end minus start, so the
                // recorded creation time spans from before getGeneratedJava to this point.
                creationAccumulateTimer = CpuTimerFactory.acquire(false);
                creationAccumulateTimer.accumulate(creationEndTimer, creationStartTimer);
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
            throw new FirstUseAssemblerException(ex.getMessage(), ex);
        } finally {
            CpuTimerFactory.release(creationStartTimer);
            CpuTimerFactory.release(creationEndTimer);
            CpuTimerFactory.release(creationAccumulateTimer);
        }
    }

    @Override
    public AssemblyCacheStats getStats() {
        return mRuleAssemblyStats;
    }

    @Override
    public int saveDatabaseCandidates(Set aObjectsToSave) {
        // Returns 0 without touching the queue when database caching or background shortcut saves
        // are off, so queued entries stay queued.
        if (this.mCacheAssemblyInDatabase.get() && this.mEnableBackgroudShortcutSaves) {
            if (!this.mShortcutQueue.isEmpty()) {
                int count = 0;
                AppCentricEntry.Key key = null;
                boolean doSave = false;
                AppShortcutImpl entry = null;

                Lock theLock = null;
                // The requestor's tenant name is captured once before the loop so the finally
                // block can put it back after each entry, even when extractAndSetTenantId changed
                // it or save threw.
                String tenantId = ((IPRRequestor) ThreadContainer.get().getRequestor()).getTenantName();
                // Every queued shortcut is polled and removed, whether or not it is saved; one
                // that is disabled, keyless or gone from the in-memory cache is dropped for good.
                // A shortcut added by another thread while the loop runs is taken in the same
                // pass.
                while ((entry = this.mShortcutQueue.poll()) != null) {
                    key = entry.getKey();
                    if (!entry.isEnabled() && oLog.isInfoEnabled()) {
                        oLog.info("Shortcut entry is disabled:" + entry.getEntryKey());
                    }

                    // The lock is taken and released once per entry, not around the whole drain,
                    // so other cache users can get in between saves.
                    try {
                        // the setting chooses between the read lock and the write lock for these saves
                        theLock = gUseReadLockForPostPulseWrites ? cacheReadWriteLock.readLock(): cacheReadWriteLock.writeLock();
                        theLock.lock();

                        // Presence in the shortcut cache is checked under the lock, so an entry
                        // evicted after it was queued is not written to the database.
                        doSave = key != null && entry.isEnabled()
                                && this.mAppCentricAssemblyCache.getShortcutFromCache(key) != null;

                        if (doSave) {
                            // set the tenant name on the requestor in a multi-tenant environment
                            PegaNode node = (PegaNode) ThreadContainer.get().getRequestor().getNode();
                            if (node.isMultiTenantEnvironment()) {
                                this.extractAndSetTenantId(entry);
                            }

                            if (entry.save()) {
                                ++count;
                            } else if (oLog.isWarnEnabled()) {
                                oLog.warn("Couldn't save Shortcut to database cache: " + entry.getEntryKey());
                            }
                        }
                    } finally {
                        ((IPRRequestor) ThreadContainer.get().getRequestor()).setTenantName(tenantId);
                        // theLock is reset to null so a later iteration that fails before locking
                        // cannot unlock a lock it does not hold.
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

    /**
     * Sets the requestor's tenant name to the tenant that matches the shortcut's tenant hash, or
     * to "shared" when the hash matches no tenant (including a null hash, if getInfoFromHash
     * returns null for it). The caller restores the previous name.
     */
    private void extractAndSetTenantId(AppShortcutImpl shortcut) {
        String tenantHash = shortcut.getTenantHash();
        // look up the tenant through the session's tenant information cache
        ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(tenantHash);
        if (tenantInfo != null) {
            ((IPRRequestor) (IPRRequestor) ThreadContainer.get().getRequestor()).setTenantName(tenantInfo.getTenantName());
        } else {
            ((IPRRequestor) (IPRRequestor) ThreadContainer.get().getRequestor()).setTenantName("shared");
        }

    }

	/*
     * Reload cache process:
	 * 		1) get the most recent log-ruleusage last use instance; if it is older than
	 * 			the reload age, pick the node with the newest usage within that age
	 * 		2) execute a query to return up to n records from the log-ruleusage,
	 * 			log-ruleusage-details and shortcut tables and reload their classes and shortcuts
	 */

    @Override
    public final void reloadCache(PRThread aThread) {
        Long startTime = System.currentTimeMillis();
        EngineDatabase db = (EngineDatabase) aThread.getDatabase();
        ClipboardPage usageListPage = aThread.createPage("Code-Pega-List", "");
        usageListPage.putString("pyMaxRecords", "1");
        usageListPage.putString("pyObjClass", "Log-RuleUsage");
        int rowCount = 0;
        int globalCount = 0;
        int assembledClassesCount = 0;
        // A configured entry count of 0 means "use 90% of the assembled class cache target"; for a
        // target of 1000 that gives 900 rows.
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

            ClipboardPage rdbParametersPage = aThread.createPage("Log-RuleUsage", "reloadCacheRDBParams");
            rdbParametersPage.putString("pxSystemNode", nodeToLoad);
            rdbParametersPage.putString("pzCacheConfigId", FUAEntryBaseImpl.getAssemblerCacheConfigID());
            rdbParametersPage.putString("pyLabel", "recent");
            try {
                // First query: the newest "recent" usage time recorded for this node. No row or an
                // empty value means there is nothing to reload, and the method returns early (the
                // finally block still logs and removes the parameter page).
                db.executeRDB(
                        "SELECT MAX(pxLastUse) AS \"pxLastUse\" FROM {Class:Log-RuleUsage} WHERE pxSystemNode = {reloadCacheRDBParams.pxSystemNode} AND pyLabel = {reloadCacheRDBParams.pyLabel} ",
                        usageListPage, false, true);
                if (usageListPage.getInteger("pxResultCount") <= 0
                        || usageListPage.getString(".pxResults(1).pxLastUse") == null
                        || usageListPage.getString(".pxResults(1).pxLastUse").length() <= 0) {
                    return;
                } else {
                    DateTimeUtils dateUtils = PREngineProvider.getExec().getDateTimeUtils();
                    String curTimestamp = dateUtils.getCurrentTimeStamp();
                    String newestUsageInstance = usageListPage.getString(".pxResults(1).pxLastUse");
                    double hoursOld = dateUtils.dateTimeDifference(newestUsageInstance, curTimestamp, "h");
                    // When this node's newest usage is older than the reload age, the node to load
                    // is switched to whichever node has the newest usage within that age that
                    // still has a matching shortcut for this cache configuration. Example: age 24
                    // and newest usage 30 hours old gives a cutoff of now minus 24 hours.
                    if (hoursOld > (double) oReloadEntryAge) {
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.HOUR, -oReloadEntryAge);
                        rdbParametersPage.putString("pxLastUse", dateUtils.formatDateTimeStamp(cal.getTime()));
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Usage Data is over " + oReloadEntryAge + " hours old. Oldest date to consider is "
                                    + cal.getTime());
                        }

                        db.executeRDB(
                                "SELECT u.pxSystemNode AS \"pxSystemNode\" FROM {Class:Log-RuleUsage} u, {Class:Log-RuleUsage-Details} d, {Class:System-AppCentric-Cache-Shortcut} e WHERE u.pzInsKey = d.pxParentRuleUsageKey AND d.pxAssemblyCacheKey = e.pzEntryKey  AND e.pzCacheConfigId = {reloadCacheRDBParams.pzCacheConfigId} AND u.pxLastUse > {reloadCacheRDBParams.pxLastUse in DateTime} AND u.pyLabel = {reloadCacheRDBParams.pyLabel} ORDER BY u.pxLastUse desc",
                                usageListPage, false, true);
                        // If no node qualifies, nodeToLoad remains this node, and its stale usage
                        // data is still loaded.
                        if (usageListPage.getInteger("pxResultCount") > 0) {
                            nodeToLoad = usageListPage.getString(".pxResults(1).pxSystemNode");
                            if (oLog.isDebugEnabled()) {
                                oLog.debug("Choosing to load usage data for node id = " + nodeToLoad);
                            }
                        }
                    }

                    // Table names come from the thread while node and config ID are bound as
                    // parameters; rows arrive newest usage first, so the row limit keeps the most
                    // recently used entries.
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
                            Object[] objArray = ObjectArrayFactory.acquire(streamBuilder);
                            int assembledClassesCountBefore = this.mAssembledClassCache.size();

                            while (resultset.next()) {
                                ++rowCount;
                                // At most rowsToProcess rows are read; rowCount ends at
                                // rowsToProcess + 1 when the limit stops the loop.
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
                                // Loading stops, rather than skips, once the assembled class cache
                                // cannot take more entries.
                                if (!this.canAddToCache(this.mAssembledClassCache)) {
                                    if (oLog.isDebugEnabled()) {
                                        oLog.debug(StringUtils.concat(0,
                                                "Stopped reloading entries becuase Assembled Classes MRU reached target size. Current size is:  ",
                                                Integer.valueOf(this.mAssembledClassCache.size())));
                                    }
                                    break;
                                }

                                String javaClassName = resultset.getString("pxClassName");
                                // The entry is looked up before instantiation so ace records
                                // whether the class was already cached.
                                AssembledClassEntry ace = this.getAssembledClassEntry(javaClassName);
                                try {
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
                                    // This running count is replaced after the loop by the
                                    // measured size change of the assembled class cache.
                                    ++assembledClassesCount;
                                }

                                String ruleName = resultset.getString("pzRuleName");
                                String ruleType = resultset.getString("pzRuleType");
                                String className = resultset.getString("pzClassName");
                                String aspect = resultset.getString("pzAspect");
                                String appHash = resultset.getString("pzAppHash");
                                AppEntryBaseImpl.AppCentricShortcutKey shortcutKey = new AppEntryBaseImpl.AppCentricShortcutKey(
                                        ruleName, ruleType, className, aspect, appHash);
                                // A shortcut missing from the database is skipped silently; its
                                // class may still have been loaded above.
                                AppCentricEntry shortcut = AppShortcutImpl.load(shortcutKey, true, true);
                                if (shortcut != null) {

                                // Only shortcuts that fit under the shortcut cache target are
                                // added, and the first one that does not fit ends the whole
                                // reload.
                                if (this.mAppCentricAssemblyCache.getShortcutCacheSize() < this.mAppCentricAssemblyCache.getShortcutCacheTargetSize())
                                {
                                    ++globalCount;
                                    // reloaded shortcuts have no entry type yet, so give them one
                                    ((AppShortcutImpl)shortcut).setEntryType(AppCentricEntry.EntryType.UNKNOWN);
                                    shortcut.setDependenciesFromAssembledClass((FUASupport)generatedJavaClass);
                                    this.mAppCentricAssemblyCache.addShortcutToCache(shortcut);
                                    // Each added shortcut is put in the rule index and the name
                                    // index as well as the cache, so invalidation by rule or name
                                    // can find it.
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

                            // objArray is released only on normal loop exit; an exception from the
                            // result set skips this release.
                            ObjectArrayFactory.release(objArray);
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
                oLog.error("Caught exception during AppCentric Assembly Cache reload: " + ex.getMessage(), ex);
                return;
            } finally {
                // The finally also runs after the early return for missing usage data, so the
                // parameter page is always removed and the summary always logged.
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
        // Returns null, not an empty set, when the cache tables are missing; callers have to tell
        // these cases apart.
        if (!doesAcTablesExist()) {
            oLog.infoForced("skipping preload of referenced Declarative Classes because database classes are not available");
            return null;
        } else {
            Set<String> resultSet = null;
            String sql = "select DISTINCT pzPrimaryPageClassName as \"pzPrimaryPageClassName\" from {Class:System-AppCentric-Cache-Shortcut} where pzPrimaryPageClassName IS NOT NULL";

            try {
                ClipboardPage listPage = aThread.createPage("Code-Pega-List", "");
                // pyMaxRecords "0" is passed so the query is not capped to a fixed row count.
                listPage.putString("pyMaxRecords", "0");
                listPage.putString("pyObjClass", "System-AppCentric-Cache-Entry");
                EngineDatabase db = (EngineDatabase) aThread.getDatabase();
                int count = db.executeRDB(sql, listPage, false, true);
                resultSet = new HashSet<>(count);
                ClipboardProperty pxResultsProp = listPage.getProperty("pxResults");

                for (int i = 1; i <= count; ++i) {
                    ClipboardPage resultPage = pxResultsProp.getPageValue(i);
                    String primaryPageClassName = resultPage.getString("pzPrimaryPageClassName");
                    // Class names that no longer have a class definition are skipped; for the
                    // rest, the class and all its ancestors are added, so shared ancestors appear
                    // once in the set.
                    if (aThread.getDatabase().getClassDef(primaryPageClassName) != null) {
                        Iterator classIter = PREngineProvider.getData().getClassMap()
                                .getAncestorIter(primaryPageClassName, primaryPageClassName.toUpperCase());
                        while (classIter.hasNext()) {
                            resultSet.add(((EngineClassDefinition.I) classIter.next()).getName());
                        }
                    }
                }
            } catch (DatabaseException dbEx) {
                oLog.error("Caught DatabaseException while trying to get classes from shortcuts " + dbEx.getMessage(),
                        dbEx);
            }

            return resultSet;
        }
    }
}
