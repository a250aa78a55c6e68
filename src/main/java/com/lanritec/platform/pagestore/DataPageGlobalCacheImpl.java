/*
 * Keeps read-only data pages in one bounded concurrent map shared across callers, keyed by joining
 * the four address parts with underscores. The constructor reads the capacity from a dynamic
 * system setting, falling back to the default, and attaches a listener that logs evicted entries.
 * Reads hand out a copy made with declarative processing switched off, so callers never touch the
 * cached instance. Writes only store a page whose declare-page load time is newer than the one
 * already cached, using atomic put-if-absent and replace calls in a retry loop so concurrent
 * writers cannot overwrite a newer page with an older one.
 */
package com.lanritec.platform.pagestore;

import com.google.inject.Inject;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.googlecode.concurrentlinkedhashmap.EvictionListener;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A shared cache for read-only datapages.
 */
public class DataPageGlobalCacheImpl implements DataPageGlobalCache {
  public static final String CACHE_SIZE = "constellation/readOnlyDataPagesCacheSize";
  public static final int DEFAULT_CAPACITY = 200_000;
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(DataPageGlobalCacheImpl.class);
  /**
   * Called by the map when it evicts an entry to stay within capacity; it only logs the key and
   * the page name.
   */
  private EvictionListener<String, ClipboardPage> evictionListener = (key, value) -> oLog.debug(
      () -> String.format("Removing Entry for Session %s. Name of the page removed is %s", key, value.getName()));
  private Map<String, ClipboardPage> globalDPCache;
  private final Supplier<PRThread> threadSupplier;

  @Inject
  DataPageGlobalCacheImpl(SystemSettings systemSettings, Supplier<PRThread> prThreadSupplier) {
    // The map is bounded by the configured capacity and evicts entries once that bound is
    // exceeded, reporting each one to the listener.
    this.globalDPCache = new ConcurrentLinkedHashMap.Builder<String, ClipboardPage>()
        .maximumWeightedCapacity(getCacheCapacity(systemSettings))
        .listener(evictionListener).build();
    this.threadSupplier = prThreadSupplier;
  }

  private int getCacheCapacity(SystemSettings systemSettings) {
    int capacity = DEFAULT_CAPACITY;
    String capacityFromSettings = systemSettings.getDynamic("Pega-RULES", CACHE_SIZE);
    if (StringUtils.isNotBlank(capacityFromSettings)) {
      // A non-blank setting that is not a valid integer makes Integer.valueOf throw
      // NumberFormatException, which escapes from the constructor.
      capacity = Integer.valueOf(capacityFromSettings);
    }
    return capacity;
  }

  @Override
  public ClipboardPage getPage(final String dataPageName, final String key, final String appName, final String dataPageParameters) {
    final String key1 = buildKey(dataPageName, key, appName, dataPageParameters);
    if (globalDPCache.containsKey(key1)) {
      oLog.debug(() -> "Data Page was found in the global cache for key : " + key1);
      // A copy is returned so that changes made by the caller do not alter the page other callers
      // read from the cache.
      return copyOf(globalDPCache.get(key1));
    }
    oLog.debug(() -> "Data Page was not found in the global cache for key : " + key1);
    return null;
  }

  @Override
  public ClipboardPage removePage(final String dataPageName, final String key, final String appName, final String dataPageParameters) {
    final String key1 = buildKey(dataPageName, key, appName, dataPageParameters);
    if (globalDPCache.containsKey(key1)) {
      oLog.debug(() -> "Removing Data Page from global cache for key : " + key1);
      return globalDPCache.remove(key1);
    }
    oLog.debug(() -> "Data Page not found for removing from global cache for key : " + key1);
    return null;
  }

  @Override
  public void putPage(final String dataPageName, final String key, final String appName, final String dataPageParameters, final ClipboardPage dataPage) {
    String key1 = buildKey(dataPageName, key, appName, dataPageParameters);
    oLog.debug(() -> "Trying to put data page to global cache for key : " + key1);
    // Get existing datapage
    ClipboardPageAPI existingPage = (ClipboardPageAPI) globalDPCache.get(key1);
    // Check if the data page complies for update to global cache
    while (isDataPageReloaded((ClipboardPageAPI) dataPage, existingPage)) {
      if (existingPage == null) {
        // try to add if there is no entry for global cache
        if (globalDPCache.putIfAbsent(key1, dataPage) == null) {
          oLog.debug(() -> "Add a new entry to global cache for key : " + key1);
          break; // successfully added to cache and return
        }
        // Another writer stored a page first; it is read back and the next loop check decides
        // whether this page is still newer than that one.
        existingPage = (ClipboardPageAPI) globalDPCache.get(key1);
      } else {
        // try to update existing entry
        final boolean replaced = globalDPCache.replace(key1, existingPage, dataPage);
        if (replaced) {
          oLog.debug(() -> "Updated global cache for key : " + key1);
          break; // successfully updated and return
        }
        // The replace failed, so the current value is read again; if the entry has since been
        // removed this is null, and the next pass tries put-if-absent instead.
        existingPage = (ClipboardPageAPI) globalDPCache.get(key1);
      }
    }
  }

  @Override
  public void removeIf(final Predicate<String> predicate) {
    // Removes every entry whose full joined key matches the predicate, working through the map's
    // key view.
    globalDPCache.keySet().removeIf(predicate);
  }

  /**
   * Checks if the datapage that is going to be updated is reloaded one or a old one If no datapage
   * existed in the cache, it will return true.
   *
   * @param dataPage Data page
   * @param existingPage Existing data page
   * @return A boolean flag in indicator
   */
  private boolean isDataPageReloaded(ClipboardPageAPI dataPage, ClipboardPageAPI existingPage) {
    if (existingPage == null) {
      oLog.debug(() -> "Is the data page reloaded? : Existing page is null");
      return true;
    }
    // The comparison is strict, so a page with the same load time as the cached one is not treated
    // as reloaded.
    boolean isDataPageReloaded = existingPage.getDeclarePageLoadTime() < dataPage.getDeclarePageLoadTime();
    oLog.debug(() -> "Is the data page reloaded? : " + isDataPageReloaded);
    return isDataPageReloaded;
  }

  /**
   * Creates a copy of that datapage
   *
   * @param dataPage source data page
   * @return new copy of the data page
   */
  private ClipboardPage copyOf(ClipboardPage dataPage) {
    if (dataPage == null) return null;
    // Declarative processing is switched off on the current thread for the copy and switched back
    // on in the finally block, even if the copy throws; with no thread available the copy proceeds
    // unchanged.
    final IPRThread prThread = (IPRThread) threadSupplier.get();
    if (prThread != null) {
      prThread.disableClipboardDeclarativeProcessing();
    }
    try {
      return dataPage.copy();
    } finally {
      if (prThread != null) {
        prThread.restoreClipboardDeclarativeProcessing();
      }
    }
  }

  private String buildKey(String... keyStrings) {
    // For example, the parts "D_Foo", "k1", "App" and "p" become the key "D_Foo_k1_App_p".
    return String.join("_", keyStrings);
  }
}
