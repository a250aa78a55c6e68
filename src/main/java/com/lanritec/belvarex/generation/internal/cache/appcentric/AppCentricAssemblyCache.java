package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.generation.external.cache.appcentric.AppCentricEntry;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A shortcut cache shared across applications. An add with a key already present returns the entry
 * already held, so callers must use the returned entry rather than the one they passed in. A drop
 * reports whether anything was removed.
 */
public interface AppCentricAssemblyCache{
  public final static String VERSION = ModuleVersion.register("$Id: AppCentricAssemblyCache.java 22158 2012-03-07 01:23:15Z DevUserA $");

  /**
   * Return the currently configured target size for the shortcut cache.
   * Note: The shortcut cache size can and will drift above this value before being reduced back to this value.
   * @return int - the current shortcut cache target size
   */
  int getShortcutCacheTargetSize();

  /**
   * Return the current number of entries in the shortcut cache.
   * @return int - the current shortcut cache size
   */
  int getShortcutCacheSize();

  /**
   * Get the shortcut cache entry (if present) from the cache based upon the supplied key
   * @param aKey the key used to access the desired cache entry
   * @return <code>AppCentricEntry</code> - the entry (if present) from the shortcut cache
   */
  AppCentricEntry getShortcutFromCache(AppCentricEntry.Key aKey);

  /**
   * Add the supplied AppCentricEntry to the shortcut cache
   * @param theEntry - the shortcut to add
   * @return <code>AppCentricEntry</code> - the shortcut that was actually added to the cache.
   * (If a shortcut with an identical key has already been added,
   *  then this method will return that shortcut)
   */
  AppCentricEntry addShortcutToCache(AppCentricEntry theEntry);

  /**
   * Drop the supplied AppCentricEntry from the shortcut cache
   * @param theEntry - the shortcut to remove
   * @param calledByMRU True if removeing shortcut from app cache as a result of MRU pruning
   */
  boolean dropShortcutFromCache(AppCentricEntry theEntry, boolean calledByMRU);
}
