/*
 * Caches lists of JSON strings by string key for static content access groups, each list holding
 * at most one clipboard page's JSON. getInstance lazily creates one shared instance bound to the
 * platform's DistributedCacheController. The first put, get or remove then creates a distributed
 * cache named StaticContentAGCache, or a ConcurrentHashMap fallback if distributed caching is not
 * supported. Both stores are static fields. Each operation uses the distributed cache when it
 * exists and the fallback only otherwise.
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

public class StaticContentAGCache implements IStaticContentAGCache {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id$");
    protected static final LogHelper oLog = new LogHelper(StaticContentAGCache.class);

    private static volatile StaticContentAGCache staticContentAGCache = null;
    /**
     * Set by the constructor and read only when the cache is first created, so the controller of
     * the most recently built instance is the one used.
     */
    private static DistributedCacheController controller = null;

    private static Cache< String,ArrayList< String >> accessGroupCache = null;
    private static ConcurrentHashMap< String, ArrayList< String >> accessGroupCacheFallback = null;

    private void initAccessGroupCache() {

        synchronized (this) {
            try {
                if (accessGroupCache == null) {
                    CacheConfiguration cacheConfig = new CacheConfiguration.CacheConfigurationBuilder(String.class, ArrayList.class).build();
                    accessGroupCache = controller.getOrCreateCache("StaticContentAGCache", cacheConfig);
                }
            } catch (CacheOperationNotSupportedException exp) {
                oLog.debug("Distributed cache not supported. Falling back to ConcurrentHashMap for StaticContentAGCache.");
                if (accessGroupCacheFallback == null) {
                    accessGroupCacheFallback = new ConcurrentHashMap< String, ArrayList< String >>();
                }
            } catch (Exception exp) {
                String errorMessage = "StaticContentAGCache cache creation failed.";
                oLog.error(errorMessage + " : " + exp.getMessage(), exp);
                throw new NullPointerException(errorMessage);
            }
        }
        // Final check that at least one store is now usable before the caller dereferences it.
        if (null == accessGroupCache && null == accessGroupCacheFallback) {
            throw new NullPointerException("StaticContentAGCache creation failed.");
        }
    }

    protected StaticContentAGCache(DistributedCacheController cacheController) {
        controller = cacheController;
    }

    private void ensureCacheExists() {
        if (accessGroupCache == null && accessGroupCacheFallback == null) {
            initAccessGroupCache();
        }
    }

    private void put(String key, ArrayList< String > optimizedContentConfig) {
        ensureCacheExists();
        if (accessGroupCache != null) {
            accessGroupCache.put(key, optimizedContentConfig);
            oLog.debug("StaticContentAGCache entry added for: " + key);
        } else {
            accessGroupCacheFallback.put(key, optimizedContentConfig);
            oLog.debug("StaticContentAGCache (Fallback) entry added for: " + key);
        }
    }

    @Override
    public void putClipboardPage(String key, ClipboardPage clipboardPage) {

        // Capacity 1 because the list holds at most the page's JSON; a null page stores an empty
        // list under the key rather than removing it.
        ArrayList< String > arrayList = new ArrayList< String >(1);
        if (clipboardPage != null) {
            arrayList.add(clipboardPage.getJSON(false));
        }
        put(key, arrayList);
    }

    @Override
    public ArrayList< String > get(String key) {

        ensureCacheExists();
        if (accessGroupCache != null) {
            return accessGroupCache.get(key);
        } else {
            return accessGroupCacheFallback.get(key);
        }
    }

    @Override
    public boolean remove(String key) {

        boolean ret;
        ensureCacheExists();

        if (accessGroupCache != null) {
            ret = accessGroupCache.remove(key);
            oLog.debug("StaticContentAGCache entry removed for: " + key);
        } else {

            ArrayList< String > removedArrayList = accessGroupCacheFallback.remove(key);
            oLog.debug("StaticContentAGCache (Fallback) entry removed for: " + key);

            // The fallback map's remove returns the old value, so a non-null result means the key
            // was present.
            ret = (removedArrayList != null) ? true : false;

        }
        return ret;
    }

    public static StaticContentAGCache getInstance() {

        // Double-checked locking: the volatile field read lets later calls skip the lock, and the
        // second read inside the lock keeps two first callers from building two instances.
        StaticContentAGCache result = staticContentAGCache;
        if (result == null) {
            synchronized (StaticContentAGCache.class) {
                result = staticContentAGCache;
                if (result == null) {
                    staticContentAGCache = result = new StaticContentAGCache(PRModulesProvider.get().getDistributedCacheController());
                }
            }
        }
        return result;
    }
}
