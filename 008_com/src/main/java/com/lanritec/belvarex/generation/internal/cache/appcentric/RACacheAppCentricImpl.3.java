package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.cache.AppCentricCacheSysMgmt;
import com.lanritec.belvarex.generation.external.cache.appcentric.AppCentricEntry;
import com.lanritec.belvarex.generation.internal.assembly.FUAManagerImpl;
import com.lanritec.belvarex.generation.internal.cache.AssembledClassEntry;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheBase;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.generation.internal.cache.RACommonLog;
import com.lanritec.belvarex.internal.etier.interfaces.DatabaseBILocal;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.Map;
import java.util.Set;

public class RACacheAppCentricImpl extends AssemblyCacheBase implements AssemblyCacheInternal, AppCentricCacheSysMgmt {

    protected static final LogHelper oLog = new LogHelper(RACacheAppCentricImpl.class);

    protected static final LogHelper oLogACBranchQueryPerformance = new LogHelper("ACBranchQueryPerformance");

    private static final AppCentricCacheAssemblyStats mRuleAssemblyStats = AppCentricCacheAssemblyStats.getInstance();

    protected boolean mEnableDistributedAA4Branch = PREngineProvider.getExec().enableDistributedAA4Branch();

    /**
     * Logs details about the generated Java class and its cache entry.
     */
    private void logGeneratedJavaDetails(IExecutable aCaller, Assembler aFUA, PRThread aThread, IAuthorization aAuthorization, AppEntryImpl aEntry) {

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
        // The guard checks aCaller's thread, but the reads use aThread. Both come from the same
        // caller at the only call site.
        if (aCaller.getThread() != null && aThread.getThreadPage() != null) {
            sbForLogging.append("\n \t Application: ").append(aThread.getThreadPage().getString(".pxCurrentApplication"));
            sbForLogging.append("\n \t Access Group: ").append(aThread.getThreadPage().getString(".pxCurrentAccessGroup"));
        }
        sbForLogging.append("\n \t Assembly Type(RUN/PERSONAL/GLOBAL): ");
        if (aFUA.isTransientRuleImpl()) {
            sbForLogging.append("RUN");
        } else {
            sbForLogging.append(aEntry.getEntryType());
        }

        // The class size is logged only when the class is already in the assembled class cache.
        AssembledClassEntry classEntry = mAssembledClassCache.get(aEntry.getAssembledClassName());
        if (classEntry != null) {
            sbForLogging.append("\n \t Class Size (bytes): ").append(classEntry.getClassSize());
        }
        sbForLogging.append("\n \t AppEntry: ").append(aEntry.getToString((IPRThread) aThread));
        oLog.info(StringBuilderFactory.exchangeForString(sbForLogging));

    }

    /**
     * Generates the Java instance for a rule and builds its app-centric entry. It registers
     * exactly one shortcut in the memory cache, then saves the entry and, when the conditions are
     * met, a branchless clone to the database. Returns null when generation yields no instance.
     */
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
                Map aReturnMap = getGeneratedJava(ctorArgs, aCaller, aFUA, personalRSName, scKey, scKey);

                generatedJavaInstance = aReturnMap.get("GeneratedJavaInstance");
                // When no instance was generated, nothing is cached, logged or saved, and the
                // caller receives null.
                if (generatedJavaInstance == null) {
                    return null;
                }
                creationEndTimer = CpuTimerFactory.acquire();
                creationAccumulateTimer = CpuTimerFactory.acquire(false);
                creationAccumulateTimer.accumulate(creationEndTimer, creationStartTimer);
                // Collect stats around timers...
                creationElapseTime = creationAccumulateTimer.getWallSeconds();
                // Done with generation ...

            } finally {
                // The timers are released even when generation throws or returns early. Releasing
                // a timer that was never acquired passes null to release.
                CpuTimerFactory.release(creationStartTimer);
                CpuTimerFactory.release(creationEndTimer);
                CpuTimerFactory.release(creationAccumulateTimer);
            }


            FUASupport fuaSupport = (FUASupport) generatedJavaInstance;
            InstanceNameAPI instanceNameAPI = PREngineProvider.getData().getInstanceName();
            String insId = null;
            // If the key map cannot be turned into an insId, insId stays null and is passed on.
            // The lookup failure is only logged at debug level and never aborts caching.
            try {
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
            AppInfo appInfo = findOwningApp((GeneratedJava) generatedJavaInstance, (IPRThread) thread, false, insId);


            ClassMap classMap = PREngineProvider.getData().getClassMap();
            ClassDefinition cd = findOwningClass(requestClassCD.getName(),
                    fuaSupport.getDependentRuleInfos(),
                    classMap,
                    insId);
            // This relies on findOwningClass returning non-null. A null result would raise a
            // NullPointerException here, which the IllegalStateException handler below does not
            // catch.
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
            // A new entry starts with a use count of 1, covering the request that triggered
            // assembly.
            appEntry.setUseCount(1);
            appEntry.setDependenciesFromAssembledClass(fuaSupport);
            appEntry.setOwningAppHash(appInfo.getHash());
            appEntry.setOwningAppVersion(appInfo.getVersion());
            appEntry.setOwningAppName(appInfo.getName());
            String appHash = null;
            String appName = null;
            String appVersion = null;
            String tenantHash = null;
            // A personal owning app keys the shortcut by its own hash, name, version and tenant.
            // Any other app uses the top-level application, so the shortcut is found from the
            // requestor's application context.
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
            // The hashes are compared by reference, not by equals. Two equal hash strings held in
            // distinct objects count as different, and a clone is then attempted. The branch check
            // runs last, so it is skipped when the first two tests already fail.
            if (mEnableDistributedAA4Branch && appInfo.getHash() != appInfo.getPureHash() &&
                    !hasDepInBranchRuleset(thread, appEntry, fuaSupport)) {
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

                // The share is used only if vetting approves it. When it is rejected, useShare
                // stays false and an ordinary application shortcut is built below, so exactly one
                // shortcut reaches the memory cache.
                useShare = vetPegaRuleShortcutForShare(shortcutBelvaRex, appInfoBelvaRex, aFUA, aCaller, ctorArgs, thread, fuaSupport, scKey);
                if (useShare) {
                    mRuleAssemblyStats.mNumShortcutWrittenToDB.getAndIncrement();
                    shortcutToWriteToDatabase = shortcutBelvaRex;
                    addShortcutToMemoryCache(shortcutBelvaRex);
                }
            }
            AppShortcutImpl shortcut = null;
            if (!useShare) {
                shortcut = new AppShortcutImpl(appEntry, requestClassCD.getName(), appHash, tenantHash);

                shortcut.setOwningAppHash(appHash);
                shortcut.setOwningAppName(appName);
                shortcut.setOwningAppVersion(appVersion);


                // Collect stats around timers...
                shortcut.setEntryCreationElapseTime(creationElapseTime);
                shortcut.setReferencedEntry(appEntry);
                shortcut.setDependenciesFromAssembledClass(fuaSupport);
                // Shortcuts for personal apps are marked PERSONAL and kept out of the database
                // write.
                if (appInfo.getAppType() != AppInfo.AppType.Personal) {
                    mRuleAssemblyStats.mNumShortcutWrittenToDB.getAndIncrement();
                    shortcutToWriteToDatabase = shortcut;
                } else {
                    shortcut.setEntryType(AppCentricEntry.EntryType.PERSONAL);
                }

                addShortcutToMemoryCache(shortcut);
            }
            if (oLog.isDebugEnabled()) {
                oLog.debug("addEntryToMemoryCache(), Adding instance of '" + appEntry.getAssembledClassName() + "' to the cache.");
            }

            AppEntryImpl.ResultOfSave resultOfSave = null;
            AppEntryImpl.ResultOfSave resultOfCloneSave = null;
            // Personal entries are never saved to the database. They live only in the memory cache
            // through their shortcut.
            if (appInfo.getAppType() != AppInfo.AppType.Personal) {
                mRuleAssemblyStats.mNumEntriesSavedToDatabase.getAndIncrement();


                // Inside the e-tier the save goes through the Database bean. Any exception there
                // is logged and swallowed, leaving resultOfSave null. The direct path lets
                // exceptions from save() propagate to the caller.
                if (ThreadInEtier.get()) {
                    DatabaseBILocal databaseBean =
                            (DatabaseBILocal) PREngineProvider.getSession().getEtierEnvironment().getDelegate("Database");
                    try {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Saving entry via e-tier bean");

                        }
                        resultOfSave = (AppEntryImpl.ResultOfSave) databaseBean.save(appEntry);


                        // save off clone too
                        if (clonedEntry != null) {
                            resultOfCloneSave = (AppEntryImpl.ResultOfSave) databaseBean.save(clonedEntry);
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
                                    // The clone is linked to the shortcut only when its own save
                                    // returns SUCCESS. A failed clone save still leaves the main
                                    // entry and its shortcut in place.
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
                    // With database caching disabled, resultOfSave stays null, so the shortcut
                    // write below is skipped as well. The memory cache still holds the shortcut
                    // added above.
                    if (!isCachingAssemblyToDatabase()) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("SEVERE: not writing entries to db because of configuration for fuacache/enabledatabasecache");
                        }
                    } else {
                        resultOfSave = appEntry.save();
                    }

                    // save off clone too
                    if (clonedEntry != null) {

                        // The clone is saved only when database caching is enabled. Otherwise
                        // resultOfCloneSave stays null and the clone is not linked to any
                        // shortcut.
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

            // This assumes a requestor and requestor page exist, unlike logGeneratedJavaDetails,
            // which checks for null before reading the same property.
            String operatorID = aCaller.getRequestor().getRequestorPage().getString("pxUserIdentifier");
            // This stays null for personal rules unless the BelvaRex share was vetted. In that
            // case no shortcut goes to the database.
            if (shortcutToWriteToDatabase != null) {
                // A shortcut is written to the database only after the main entry saved with
                // SUCCESS, so a stored shortcut never points at an unsaved entry. A null result,
                // from the e-tier bean throwing or from database caching being disabled, also
                // skips the shortcut.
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

            if (aCommonLog != null) {
                aCommonLog.setEntry(appEntry);
            }

            // The detail log runs only at info level, because it looks up the assembled class
            // cache and formats the whole entry.
            if (oLog.isInfoEnabled()) {
                logGeneratedJavaDetails(aCaller, aFUA, thread, (IAuthorization) thread.getAuthorization(), appEntry);
            }

        } catch (IllegalStateException ex) {
            throw new FirstUseAssemblerException(ex.getMessage());

        }
        return (GeneratedJava) generatedJavaInstance;
    }

    /*
     * Checks whether any dependent rule of the assembled class comes from a branch ruleset
     * (a ruleset name containing "_Branch_").
     */
    private boolean hasDepInBranchRuleset(PRThread thread, AppEntryImpl appEntry, FUASupport fuaSupport) {

        boolean result = false;
        String branchRulesetName = null;

        try {
            // This assumes getDependentRuleInfos is non-null. The null check in the finally block
            // runs only after this loop has already used the array.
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

            // The trace is built in finally so it is logged on every return path, including the
            // early return.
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

}
