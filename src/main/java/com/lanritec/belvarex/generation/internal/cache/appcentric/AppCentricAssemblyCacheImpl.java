package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.cache.appcentric.AppCentricEntry;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The implementation of <code>AppCentricAssemblyCache</code> that handles application-centric assembly cache functionality such as
 * load-time optimizations - i.e. shortcuts.
 */
public class AppCentricAssemblyCacheImpl  implements AppCentricAssemblyCache{
  private static final String VERSION = ModuleVersion.register("$Id: AppCentricAssemblyCacheImpl.java 142730 2015-07-02 15:39:59Z DevUserA $");
  final static LogHelper oLog = new LogHelper(AppCentricAssemblyCacheImpl.class);
  private static int SHORTCUT_MRU_SIZE = 90000;

  // NOTE variable order UINIT Non Collection then Collection
  protected AssemblyCacheInternal mAppCentricCacheInternal;
  /**
   * Outer MRU of per-application caches keyed by application hash. Pruning one calls dropEntry,
   * which empties that application's shortcuts.
   */
  private final ConcurrentMostRecentlyUsedMap<String, AppShortcutCache > mAppCaches = new ConcurrentMostRecentlyUsedMap<String, AppShortcutCache >("appcentric/appMru", new LogHelper(AppShortcutCache.class));
  /**
   * One MRU over every shortcut of every application, keyed by entry key, sized 90000 by default.
   * It must hold exactly the entries that the per-application maps hold, so every add and remove
   * updates both.
   */
  protected final ConcurrentMostRecentlyUsedMap<String, AppCentricEntry> mOverallShortcutMRU = new ConcurrentMostRecentlyUsedMap<String, AppCentricEntry>("appcentric/shortcutsMru", new LogHelper(AppCentricEntry.class), SHORTCUT_MRU_SIZE);

  public AppCentricAssemblyCacheImpl(AssemblyCacheInternal appCentricCacheInternal) {
    mAppCentricCacheInternal = appCentricCacheInternal;
  }


  public AppShortcutCache getShortcutCacheForApplication(String appHash){
    return mAppCaches.get(appHash);
  }

  public AppShortcutCache peekShortcutCacheForApplication(String appHash){
    return mAppCaches.peek(appHash);
  }

  /**
   * Add the supplied AppCentricEntry to the shortcut cache
   * @param theEntry - the shortcut to add
   * @return <code>AppCentricEntry</code> - the shortcut that was actually added to the cache.
   * (If a shortcut with an identical key has already been added,
   *  then this method will return that shortcut)
   */
  public AppCentricEntry addShortcutToCache(AppCentricEntry theEntry) {
    // Entries are grouped by owning application hash, so two applications never share a
    // per-application map.
    String appHash = theEntry.getOwningAppHash();
    AppShortcutCache appShortcutCache =  mAppCaches.get(appHash);
    if (appShortcutCache == null) {
      AppShortcutCache newAppShortcutCache = new AppShortcutCacheImpl(appHash);
      // putIfAbsent settles a race between threads creating the same application cache: the loser
      // adopts the winner's cache, so no shortcut lands in a map that is then discarded.
      if ((appShortcutCache = mAppCaches.putIfAbsent(appHash, newAppShortcutCache)) == null) {
        appShortcutCache = newAppShortcutCache;
      }
    }
    return appShortcutCache.addShortcutToCache(theEntry);
  }

  public ConcurrentMostRecentlyUsedMap<String, AppCentricEntry> getShortcutMRU(){
    return mOverallShortcutMRU;
  }

  public int getShortcutMapsSize() {
    int rslt = 0;
    for (AppShortcutCache oneCache : mAppCaches.values()) {
      // The cast holds because only AppShortcutCacheImpl instances are ever put into mAppCaches.
      rslt += ((AppShortcutCacheImpl)oneCache).getMapSize();
    }
    return rslt;
  }

  public ConcurrentMostRecentlyUsedMap<String, AppShortcutCache> getApplicationMRU(){
    return mAppCaches;
  }

  public int getAppplicationMapSize() {
    return mAppCaches.size();
  }

  /**
   * Clears every per-application cache, then the outer map. Returns the number of shortcuts
   * removed.
   */
  int removeAllShortcuts() {
    int rslt = 0;
    for (AppShortcutCache oneCache : mAppCaches.values()) {
      rslt += oneCache.removeAllShortcuts();
    }
    mAppCaches.clear();
    return rslt;
  }

  //there still are some metadata that shared by app shortcut cache. look for a better solution later.
  public void resetShortcutCacheSizes(int maxAppShortcutCacheCnt, int maxTotalShortcutsCnt,
      int maxAppShortcutCacheAge, int maxTotalShortcutsAge){
    // The contents are cleared before the limits change, so no entries sized under the old limits
    // survive into the new ones.
    removeAllShortcuts();
    mAppCaches.resetWithNewParams(maxAppShortcutCacheCnt, maxAppShortcutCacheAge);
    mOverallShortcutMRU.resetWithNewParams(maxTotalShortcutsCnt, maxTotalShortcutsAge);
  }

  /**
   * Drop the supplied AppCentricEntry from the shortcut cache
   * @param theEntry - the shortcut to remove
   * @param aCalledByMRU <code>true</code> if being called by the ShortcutMRU to prune the mru.
   */
  public boolean dropShortcutFromCache(AppCentricEntry theEntry, boolean aCalledByMRU) {
    String appHash = theEntry.getOwningAppHash();
    AppShortcutCache appShortcutCache = mAppCaches.get(appHash);
    AppCentricEntry entryRemoved = null;
    if (appShortcutCache != null) {
      // If the application has no cache, nothing is removed and false is returned.
      entryRemoved = appShortcutCache.removeShortcutFromCache(theEntry, aCalledByMRU);
    }
    return entryRemoved != null;
  }

  public boolean dropShortcutCache(AppShortcutCache cache, boolean aCalledByMRU) {
    // The cache is removed from the outer map first, so a later removeShortcutFromCache that
    // empties it and calls back here finds nothing and does not recurse.
    AppShortcutCache removedAppShortcutCache = mAppCaches.remove(cache.getAppHash());
    if (removedAppShortcutCache != null) {
      for (AppCentricEntry shortcut : removedAppShortcutCache.values()) {
        // Removing while iterating is allowed because the values come from a ConcurrentHashMap,
        // whose iterators do not throw on concurrent change.
        removedAppShortcutCache.removeShortcutFromCache(shortcut, aCalledByMRU);
      }
    }
    return removedAppShortcutCache != null;
  }

  /**
   * Touch this <code>AppShortcutCache</code> within the Mru for a particular application.
   * @param appHash <code>String</code>
   */

  public void touchShortcutCacheMRU(String appHash) {
    // Only an existing cache is touched. A missing application is not recreated here.
    AppShortcutCache appShortcutCache = mAppCaches.get(appHash);
    if (appShortcutCache != null) {
      mAppCaches.doTouch(appShortcutCache);
    }
  }

  /**
   * Get the shortcut cache entry (if present) from the cache based upon the supplied key
   * @param aKey the key used to access the desired cache entry
   * @return <code>AppCentricEntry</code> - the entry (if present) from the shortcut cache
   */
  public AppCentricEntry getShortcutFromCache(AppCentricEntry.Key aKey) {
    AppShortcutCache shortcutCache = mAppCaches.get(aKey.getAppHash());
    return shortcutCache == null ? null : (AppCentricEntry) shortcutCache.getShortcutFromCache(aKey);
  }

  /**
   * Return the currently configured target size for the shortcut cache.
   * Note: The shortcut cache size can and will drift above this value before being reduced back to this value.
   * @return int - the current shortcut cache target size
   */
  public int getShortcutCacheTargetSize() {
    return mOverallShortcutMRU.getSizeTarget();
  }

  /**
   * Return the current number of entries in the shortcut cache.
   * @return int - the current shortcut cache size
   */
  public int getShortcutCacheSize() {
    return mOverallShortcutMRU.size();
  }

  public int getShortcutCacheLimitSize() {
    return mOverallShortcutMRU.getSizeLimit();
  }

  public int getShortcutCacheMaxSize() {
    return mOverallShortcutMRU.getSizeMax();

  }

  public int getShortcutCacheMaximumPruned() {
    return mOverallShortcutMRU.getMaxPruned();
  }

  public int getShortcutCacheLimitPruned() {
    return mOverallShortcutMRU.getLimitPruned();
  }

  /**
   * Joins the entries with ':' and no trailing delimiter, so ["a","b"] becomes "a:b", then digests
   * that string. An empty list digests the empty string.
   */
  public static String getContextPathHash(List<String> contextPath) {
    final char delimiter = ':';
    StringBuilder sb = StringBuilderFactory.acquire();
    for (int i = 0; i < contextPath.size(); i++) {
      if (i == contextPath.size() - 1) {
        sb.append(contextPath.get(i));
      }
      else {
        sb.append(contextPath.get(i)).append(delimiter);
      }
    }
    return PREngineProvider.getExec().getPRCryptoUtils().digestString(StringBuilderFactory.exchangeForString(sb));
  }

  /**
   * The per-application shortcut map. It also acts as an entry in the outer MRU through
   * SequencedEntry.
   */
  public class AppShortcutCacheImpl implements AppShortcutCache, SequencedEntry {

    private final ConcurrentMap<AppCentricEntry.Key, AppCentricEntry> mShortcutCache = new ConcurrentHashMap<AppCentricEntry.Key, AppCentricEntry>();
    private volatile long mLastUse;
    private final String mAppHash;

    public AppShortcutCacheImpl(String forAppHash) {
      mAppHash = forAppHash;
    }

    /**
     * Add the supplied AppCentricEntry to the shortcut cache
     * @param theEntry - the shortcut to add
     * @return <code>AppCentricEntry</code> - the shortcut that was actually added to the cache.
     * (If a shortcut with an identical key has already been added,
     *  then this method will return that shortcut)
     */
    public AppCentricEntry addShortcutToCache(AppCentricEntry theEntry) {
      // get or set the corresponding entry
      AppCentricEntry prevEntry = mShortcutCache.putIfAbsent(theEntry.getKey(), theEntry);
      // Comparing the entries is only for the debug log. The first entry stored wins either way.
      if (oLog.isDebugEnabled() && prevEntry != null && !theEntry.equals(prevEntry)) {
        oLog.debug("The app-centric entries are different: "+theEntry.toString() + " vs."+prevEntry.toString());
      }
      if (prevEntry == null) {
        // A new key enters the overall MRU. A duplicate only refreshes the recency of the existing
        // entry.
        mOverallShortcutMRU.put(theEntry.getEntryKey(), theEntry);
      }
      else {
        mOverallShortcutMRU.doTouch(theEntry);
      }
      return (prevEntry == null) ? theEntry : prevEntry;
    }

    /**
     * Drop the supplied AppCentricEntry from the shortcut cache
     * @param theEntry - the shortcut to remove
     * @param calledByMRU True if removeing shortcut from app cache as a result of MRU pruning
     */
    public AppCentricEntry removeShortcutFromCache(AppCentricEntry theEntry, boolean calledByMRU) {
      // The cast assumes that every stored entry is an AppShortcutImpl.
      AppShortcutImpl shortcut = (AppShortcutImpl)mShortcutCache.remove(theEntry.getKey());
      if (shortcut == null) {
        return shortcut;
      }

      mOverallShortcutMRU.remove(shortcut.getEntryKey());

      if (mShortcutCache.isEmpty()) {
        // An application map left empty is removed from the outer MRU, with false, so no MRU
        // pruning applies to it.
        dropShortcutCache(this, false);
      } else {
        touchShortcutCacheMRU(shortcut.getOwningAppHash());
      }

      // Make sure we have a valid mAssyInternal object before using it
      if (mAppCentricCacheInternal == null) {
        // Resolved lazily because the constructor may have received null.
        mAppCentricCacheInternal = (AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
      }
      // If we are dropping this shortcut because the assembly containing the class is no longer in the cache,
      // we don't want to create an entry in the historical shortcut cache.
      if (calledByMRU) {
        // A historical entry is written only when MRU pruning drove the removal, and it records
        // the use count and last use.
        mAppCentricCacheInternal.createHistoricalEntry(shortcut.getAssembledClassName(), Collections.<String>emptySet(), shortcut.getEntryKey(), null, shortcut.getUseCount(), shortcut.getLastUse(), System.currentTimeMillis());
      }
      // Rule indexes that point at this shortcut are always cleared, whatever the cause of
      // removal.
      mAppCentricCacheInternal.removeRuleIndexes(shortcut.getRulesUsed(), shortcut);

      return shortcut;
    }

    /**
     * Get the shortcut cache entry (if present) from the cache based upon the supplied key
     * @param key the key used to access the desired cache entry
     * @return <code>AppCentricEntry</code> - the entry (if present) from the shortcut cache
     */
    public AppCentricEntry getShortcutFromCache(AppCentricEntry.Key key) {
      AppCentricEntry foundEnt = mShortcutCache.get(key);
      if (foundEnt != null) {
        // A hit refreshes both the shortcut and its application in their MRUs.
        mOverallShortcutMRU.doTouch(foundEnt);
        touchShortcutCacheMRU(foundEnt.getOwningAppHash());
      }
      return foundEnt;
    }

    /**
     * Drain the cache
     * @return number of removed shortcuts
     */
    public int removeAllShortcuts() {
      if (mAppCentricCacheInternal == null) {
        mAppCentricCacheInternal = (AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
      }

      for (AppCentricEntry shortCut : values()) {
        mAppCentricCacheInternal.removeRuleIndexes(shortCut.getRulesUsed(), shortCut);
        mOverallShortcutMRU.remove(shortCut.getEntryKey());
      }
      // The size is read after the loop. Entries added concurrently may be counted and cleared
      // without their rule indexes or MRU entries being removed.
      int size = mShortcutCache.size();
      mShortcutCache.clear();
      return size;
    }

    @Override
    public void touch() {
      mLastUse = System.currentTimeMillis();
    }

    @Override
    public long getAccessedTime() {
      return mLastUse;
    }

    @Override
    public boolean dropEntry() {
      // Invoked by the outer MRU when pruning, so its shortcuts are removed with calledByMRU true
      // and historical entries are written.
      return dropShortcutCache(this, true);
    }

    @Override
    public String getAppHash() {
      return mAppHash;
    }

    protected int getMapSize() {
      return mShortcutCache.size();
    }

    @Override
    public Collection<AppCentricEntry> values() {
      return mShortcutCache.values();
    }

  }
  
  public void drainAll()
  {
    if(mAppCaches != null)
    {
      mAppCaches.drain();
    }
    if(mOverallShortcutMRU != null)
    {
      mOverallShortcutMRU.drain();
    }
  }

}
