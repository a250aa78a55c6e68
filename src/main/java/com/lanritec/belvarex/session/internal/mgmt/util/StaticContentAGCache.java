/*
 * Keeps one process-wide store mapping string keys to lists of strings, used here to hold a
 * clipboard page as JSON. getInstance creates the single instance lazily with double-checked
 * locking. The backing store is built on first use: a named cache from the distributed cache
 * controller or, when the controller reports that operation unsupported, a local
 * ConcurrentHashMap. Each operation uses the distributed cache when it exists and the map
 * otherwise.
 */
package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.staticcontentagcache.IStaticContentAGCache;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.datagrid.cache.Cache;
import com.lanritec.platform.datagrid.cache.CacheConfiguration;
import com.lanritec.platform.datagrid.cache.DistributedCacheController;
import com.lanritec.platform.datagrid.cache.exceptions.CacheOperationNotSupportedException;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class StaticContentAGCache implements IStaticContentAGCache
{
  private static final String VERSION = ModuleVersion.register("$Id$");
  protected static final LogHelper oLog = new LogHelper(StaticContentAGCache.class);
  /**
   * Volatile so the unlocked read in getInstance sees a fully constructed instance.
   */
  private static volatile StaticContentAGCache staticContentAGCache = null;
  /**
   * Static but assigned by every constructor call, so initialization uses the controller given to
   * the latest constructed instance.
   */
  private static DistributedCacheController controller = null;
  private static Cache<String, ArrayList<String>> accessGroupCache = null;

  private static ConcurrentHashMap<String, ArrayList<String>> accessGroupCacheFallback = null;
  
  private void initAccessGroupCache(){
    // Re-checking inside the lock means concurrent first callers create the named cache only once.
    synchronized(this) {
      try {
        if (accessGroupCache == null) {
          CacheConfiguration cacheConfig = new CacheConfiguration.CacheConfigurationBuilder(String.class,ArrayList.class).build();
          
          accessGroupCache = controller.getOrCreateCache("StaticContentAGCache",cacheConfig);
        }
      } catch (CacheOperationNotSupportedException exp) {
        oLog.debug("Distributed cache not supported. Falling back to ConcurrentHashMap for StaticContentAGCache.");
        // A repeated unsupported result keeps the existing map and its entries.
        if(accessGroupCacheFallback == null) { //Some providers do not offer this facility
          accessGroupCacheFallback = new ConcurrentHashMap<>();
        }
      }catch (Exception exp) {
        String errorMessage = "StaticContentAGCache cache creation failed.";
        oLog.error(errorMessage + " : " + exp.getMessage(), exp);
        // Any other failure is logged and rethrown with only the message; the original exception
        // is not attached as the cause.
        throw new NullPointerException(errorMessage);
      }
    }
    // Outside the lock; it covers an attempt that left both stores null without throwing, such as
    // the controller returning null.
    if (null == accessGroupCache && null == accessGroupCacheFallback) {
      throw new NullPointerException("StaticContentAGCache creation failed.");
    }
  }

  protected StaticContentAGCache(DistributedCacheController cacheController) {
    controller = cacheController;
  }

  private void ensureCacheExists() {
    // Unlocked check, so the synchronized initialization is entered only while neither store
    // exists.
    if (accessGroupCache == null && accessGroupCacheFallback == null) {
      initAccessGroupCache();
    }
  }

  private void put(String key, ArrayList<String> optimizedContentConfig) {
    ensureCacheExists();
    if (accessGroupCache != null){
      accessGroupCache.put(key, optimizedContentConfig);
      oLog.debug("StaticContentAGCache entry added for: " + key);
    }else{
      accessGroupCacheFallback.put(key, optimizedContentConfig);
      oLog.debug("StaticContentAGCache (Fallback) entry added for: " + key);
    }
  }

  @Override
  public void putClipboardPage(String key, ClipboardPage clipboardPage) {
    ArrayList arrayList = new ArrayList<String>(1);
    // A null page stores an empty list instead of removing the key, so get then returns an empty
    // list rather than null.
    if(clipboardPage != null) {
      arrayList.add(clipboardPage.getJSON(false));
    }
    put(key, arrayList);
  }

  @Override
  public ArrayList<String> get(String key) {
    ensureCacheExists();
    if(accessGroupCache != null)
      return accessGroupCache.get(key);
    else
      return accessGroupCacheFallback.get(key);
  }

  @Override
  public boolean remove(String key) {
    ensureCacheExists();
    if(accessGroupCache != null){
      boolean ret = accessGroupCache.remove(key);
      oLog.debug("StaticContentAGCache entry removed for: " + key);
      return ret;
    } else{
      // On the map path the result is true only when the key was present; the distributed path
      // returns the cache's own result.
      ArrayList<String> removedArrayList = accessGroupCacheFallback.remove(key);
      oLog.debug("StaticContentAGCache (Fallback) entry removed for: " + key);
      if(removedArrayList != null)
        return true;
    }
    
    return false;
  }

  public static StaticContentAGCache getInstance()
  {
    // The volatile field is read once on the fast path, and read again under the class lock before
    // creating the instance.
    StaticContentAGCache cache = staticContentAGCache;
    if ( cache == null )
    {
      synchronized(StaticContentAGCache.class)
      {
        cache = staticContentAGCache;
        if ( cache == null )
        {
          cache = new StaticContentAGCache(PRModulesProvider.get().getDistributedCacheController());
          staticContentAGCache = cache;
        }
      }
    }
    return cache;
  }
}
