/*
 * Holds string-to-string maps keyed by string, offering put and a remove that hands back the
 * removed value, so an entry is read by taking it out. On first use the class-wide strategy is set
 * to a platform distributed cache named MobileRemoteLogRequestMap. If the cache controller reports
 * that distributed caching is not supported, an in-process ConcurrentHashMap is used instead. The
 * MapStrategy subclasses hide which store is in use, and both public methods run ensureInitialized
 * before touching it.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.cache.Cache;
import com.lanritec.platform.datagrid.cache.CacheConfiguration;
import com.lanritec.platform.datagrid.cache.DistributedCacheController;
import com.lanritec.platform.datagrid.cache.exceptions.CacheOperationNotSupportedException;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MobileRemoteLogRequestMap {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String CACHE_NAME = "MobileRemoteLogRequestMap";

    protected static final LogHelper oLog = new LogHelper(MobileRemoteLogRequestMap.class);

    /**
     * Common interface for the two stores, so put and remove need not know which one was chosen.
     */
    private abstract class MapStrategy {
        abstract void put(String key, Map<String, String> value);

        abstract Map<String, String> remove(String key);
    }

    private class ConcurrentHashMapStrategy extends MapStrategy {
        private ConcurrentHashMap<String, Map<String, String>> map = null;

        ConcurrentHashMapStrategy() {
            super();
            map = new ConcurrentHashMap<>();
        }

        @Override
        void put(String key, Map<String, String> value) {
            map.put(key, value);
        }

        @Override
        Map<String, String> remove(String key) {
            return map.remove(key);
        }
    }

    private class CacheStrategy extends MapStrategy {
        private Cache<String, Map<String, String>> cache = null;

        CacheStrategy(Cache<String, Map<String, String>> cache) {
            super();
            this.cache = cache;
        }

        @Override
        void put(String key, Map<String, String> value) {
            cache.put(key, value);
        }

        @Override
        Map<String, String> remove(String key) {
            Map<String, String> ret;
            // Get and remove are two separate cache calls, so they run under a lock on the cache
            // object to keep two callers in this JVM from both receiving the same entry.
            synchronized (cache) {
                ret = cache.get(key);
                if (ret != null) {
                    cache.remove(key);
                }
            }
            return ret;
        }
    }

    /**
     * Static, so the strategy chosen by the first call is shared by every instance.
     */
    private static MapStrategy mapStrategy = null;

    private synchronized void ensureInitialized() {
        if (mapStrategy == null) {
            try {
                DistributedCacheController controller = PRModulesProvider.get().getDistributedCacheController();

                // The value class is given as the raw Map type because Map<String, String>.class
                // cannot be written in Java.
                CacheConfiguration cacheConfig = new CacheConfiguration.CacheConfigurationBuilder(String.class, Map.class).build();

                Cache<String, Map<String, String>> cache = controller.getOrCreateCache(CACHE_NAME, cacheConfig);
                mapStrategy = new CacheStrategy(cache);
            } catch (CacheOperationNotSupportedException exp) {
                oLog.warn("Distributed cache not supported. Falling back to ConcurrentHashMap.");
                mapStrategy = new ConcurrentHashMapStrategy();
            }
        }
    }

    MobileRemoteLogRequestMap() {}

    public void put(String key, Map<String, String> value) {
        ensureInitialized();
        oLog.debug("Put " + key);
        mapStrategy.put(key, value);
    }

    public Map<String, String> remove(String key) {
        ensureInitialized();

        Map<String, String> ret = mapStrategy.remove(key);
        oLog.debug("Get " + key + ": " + ret);
        return ret;
    }
}
