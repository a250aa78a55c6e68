package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.cache.AppCentricCacheSysMgmt;
import com.lanritec.belvarex.generation.external.cache.RAEntryBase;
import com.lanritec.belvarex.generation.external.cache.appcentric.AppCentricEntry;
import com.lanritec.belvarex.generation.internal.cache.AssembledClassEntry;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheBase;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.generation.internal.cache.InvalidatedRuleInfo;
import com.lanritec.belvarex.generation.internal.cache.RACommonLog;
import com.lanritec.belvarex.generation.internal.cache.RAPurge;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RACacheAppCentricImpl extends AssemblyCacheBase
        implements AssemblyCacheInternal, AppCentricCacheSysMgmt {

    protected static final LogHelper oLog = new LogHelper(RACacheAppCentricImpl.class);

    /**
     * Shortcuts whose database expiration is still to be checked on a later pulse
     */
    protected Map<AppShortcutImpl, AppShortcutImpl> mExpirationCheckList = new ConcurrentHashMap<AppShortcutImpl, AppShortcutImpl>();

    protected ConcurrentMap<AppCentricEntry.Key, Long> mInvalidatedRuleThisNode;

    private static final AppCentricCacheAssemblyStats mRuleAssemblyStats = AppCentricCacheAssemblyStats.getInstance();

    protected boolean mEnableBackgroudShortcutSaves = PREngineProvider.getExec().getSettings()
            .getAsBoolean("fua/enablebackgroundshortcutsaves", true);

    protected boolean gUseReadLockForPostPulseWrites = PREngineProvider.getExec().getSettings()
            .getAsBoolean("fua/useReadLockForPostPulseWrites", true);

    private final AppCentricAssemblyCacheImpl mAppCentricAssemblyCache;

    /**
     * Shortcuts queued for saving to the database
     */
    protected Queue<AppShortcutImpl> mShortcutQueue = new ConcurrentLinkedQueue<AppShortcutImpl>();


    private AppInfo getFirstAppInfo(PRThread thread) {
        // Walk down the built-on chain to the base application
        AppInfo appInfo = ((IAuthorization)((IPRThread)thread).getAuthorization()).getContext().getAppInfo();
        // Follows getBuiltOn() until null, so a cycle in the built-on chain would loop forever.
        while (appInfo.getBuiltOn() != null) {
            appInfo = appInfo.getBuiltOn();
        }
        return appInfo;
    }


    @Override
    public boolean dropEntryFromCache(RAEntryBase entry, boolean calledByMRU) {
        // Only app-centric shortcuts belong to this cache; anything else is reported as not
        // dropped.
        if (!(entry instanceof AppShortcutImpl))
            return false;
        return dropEntryFromCache(entry, calledByMRU, null);
    }

    public boolean dropEntryFromCache(RAEntryBase entry, boolean calledByMRU, RACommonLog aCommonLog) {

        // A null entry counts as already dropped and returns true.
        if (entry == null)
            return true;

        if (!(entry instanceof AppShortcutImpl))
            return false;

        if (aCommonLog != null) {
            aCommonLog.setYouAreHere("dropEntryFromCache");
            aCommonLog.setAssembleOrInvalidate(calledByMRU ? "inval-mru" : "inval-pulse");
            // The entry is captured for the log only when it is still enabled, unless the MRU is
            // evicting it.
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

                // Empty sets are removed so the name index does not keep keys for classes with no
                // entries.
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
            // Minor and patch are compared separately, not as one ordered version: 8-5-1 against
            // 8-3-2 gives false because the patch 1 is below 2, though 8-5-1 is the higher
            // version.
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
        if (aEntry instanceof AppShortcutImpl) {
            AppShortcutImpl shortcut = (AppShortcutImpl)aEntry;
            String className = shortcut.getAssembledClassName();
            // Shortcuts without an assembled class name have no class entry to reference.
            if (className == null) return;
            AssembledClassEntry ace = mAssembledClassCache.get(className);
            if (ace != null)
                ace.getReferenceByAppHash().add(shortcut.mOwningAppHash);
        }
    }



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


    @Override
    public synchronized void resetCacheSizes(int aFUAEntryCount,
                                int aFUAEntryMinPurgeAge,
                                int aClassCount,
                                int aClassMinPurgeAge,
                                int aSharedEntryCount,
                                int aSharedEntryMinPurgeAge) {

        // Cleared first so no pending expiration update touches entries that the full disable
        // below throws away.
        mExpirationCheckList.clear();

        // Invalidate the cache (delete cache). Note this invalidates ALL applications.
        disableByName("*");

        int assembledClassMRUSizeLimit = 0;
        // The same count and age are passed for both size and age pairs of the shortcut cache.
        mAppCentricAssemblyCache.resetShortcutCacheSizes(aFUAEntryCount, aFUAEntryCount, aFUAEntryMinPurgeAge, aFUAEntryMinPurgeAge);

        assembledClassMRUSizeLimit = mAssembledClassCache.getSizeLimit();
        // Draining classes must be 72 times the class cache age setting before they qualify.
        mAssembledClassesDrainingMinAge.set(mAssembledClassCache.getAgeSetting()*72);
        clearCheckedOutRulesCache();
        // Example: a class size limit of 1000 gives a draining target of 600.
        mAssembledClassesDrainingTargetSize.set((int)(assembledClassMRUSizeLimit*.6F));
    }


    @Override
    public void postPulseOperations() {

        if (mEnableBackgroudShortcutSaves)
            saveDatabaseCandidates(new HashSet<AppShortcutImpl>());

        IPRThread thread = (IPRThread) ThreadContainer.get();

        // The first pulse only records its time; the interval is set from the second pulse on.
        long previous = mLastPulseTime.get();
        mLastPulseTime.set(System.currentTimeMillis());
        if(previous != 0)
            mPulseIntervalMillis.set(mLastPulseTime.get() - previous);


        if (mCacheAssemblyInDatabase.get()) {

            // update the database expirations of the shortcuts on the expiration check list,
            // then clean up the invalidated rule records of this node
            updateExpirations(false);
            // Runs after updateExpirations so both use the pulse interval just measured.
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

        if (!mCacheAssemblyInDatabase.get())
            return;

        // Copies the keys into an array first so entries can be removed while walking them; other
        // threads may add keys meanwhile, and those are not seen on this pass.
        AppCentricEntry.Key[] keys = new AppCentricEntry.Key[mInvalidatedRuleThisNode.size()];
        mInvalidatedRuleThisNode.keySet().toArray(keys);
        for (AppCentricEntry.Key key : keys) {
            Long invalidatedTime = mInvalidatedRuleThisNode.get(key);
            // Drops only records whose invalidation time is newer than one pulse interval ago;
            // older records stay. Example: pulse 60000 ms, invalidated 30000 ms ago gives 30000 +
            // 60000 > now, so it is removed.
            if(invalidatedTime != null && invalidatedTime + getPulseIntervalMillis() > System.currentTimeMillis())
                mInvalidatedRuleThisNode.remove(key);
        }
    }

    @Override
    public String clearMemoryCache() {
        ReentrantReadWriteLock.WriteLock writeLock = null;
        try {
            writeLock = cacheReadWriteLock.writeLock();
            // The write lock keeps readers out while the shortcut, class and name caches are
            // emptied together, so none sees a partly cleared state.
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
            // Unlocks only if lock() was reached, since writeLock() itself could fail before the
            // lock is held.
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
        if (!mCacheAssemblyInDatabase.get())
            return;

        Lock theLock = null;

        try {
            // By default the list is walked under the read lock, so other readers run alongside;
            // the write lock is used only when the setting turns this off.
            theLock = gUseReadLockForPostPulseWrites ? cacheReadWriteLock.readLock() : cacheReadWriteLock.writeLock();
            theLock.lock();

            for (Iterator<AppShortcutImpl> iter = mExpirationCheckList.keySet().iterator(); iter.hasNext(); ) {
                AppShortcutImpl entry = iter.next();

                try {
                    AppShortcutImpl cachedEntry = (AppShortcutImpl) mAppCentricAssemblyCache.getShortcutFromCache(entry.getKey());
                    // indexOf(...) > 0 only matches when the text is not at the very start of the
                    // key string.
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
                            // Example: pulse interval 120000 ms, entry created 90000 ms ago gives
                            // diff 90000, not greater, so it stays listed for a later pulse; at
                            // 130000 ms it is set to infinite expiration.
                            if (diff > getPulseIntervalMillis() || forceToInfinite) {
                                if (oLog.isDebugEnabled())
                                    oLog.debug("updateExpirations is updating expire time to infinite for entry key = " + cachedEntry.getEntryKey() + " and class " + cachedEntry.getAssembledClassName());
                                // Removed before the database writes so a failure below still
                                // takes it off the list; the catch only logs, so a failed entry is
                                // not retried.
                                iter.remove();
                                long infinite = getInfiniteTime().getTime();
                                cachedEntry.setExpirationTime(infinite);
                                cachedEntry.updateDBExpiration();

                                // The referenced and branchless entries get the same infinite
                                // expiration so their database rows last as long as the
                                // shortcut's.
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
                    // Reached when the shortcut is no longer cached, is disabled, or has been
                    // replaced by another instance under the same key; its database row is then
                    // deleted instead of extended.
                    iter.remove();

                    if (oLog.isDebugEnabled()) {
                        if (mExpirationCheckList.containsKey(entry))
                            oLog.debug("entry with key " + entry.getEntryKey() + " is still in the expiration queue...");
                        else
                            oLog.debug("entry with key " + entry.getEntryKey() + " is no longer in the expiration queue...");
                    }
                    entry.deleteFromDB();

                } catch (PRRuntimeException exc) {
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
        // When database serialization is off, shortcuts are not queued at all.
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
        int savedEntriesCount = 0;

        if (isCacheSerializationToDatabaseEnabled()) {
            if (mEnableBackgroudShortcutSaves){
                savedEntriesCount = saveDatabaseCandidates(new HashSet<AppShortcutImpl>());
                // The queue is cleared after the save pass, so anything offered during that pass
                // is discarded too.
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
        // Returns null, not an empty array, when nothing is listed; callers must check for null.
        if (mExpirationCheckList.isEmpty())
            return null;

        // The map can change between size() and toArray(); toArray then allocates a new array or
        // pads with null.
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
        // Only indexes 0 and 1 are filled; 2 to 4 stay zero.
        long[] size = new long[5];
        AppCentricEntry[] entryArray = null;

        // Sized before copying; if the MRU grows in between, toArray returns a new array that is
        // ignored here, and if it shrinks, the trailing slots stay null, hence the null check
        // below.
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


}
