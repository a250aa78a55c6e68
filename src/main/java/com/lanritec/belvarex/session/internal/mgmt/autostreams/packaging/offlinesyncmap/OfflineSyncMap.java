/*
 * Stores offline sync packages as strings keyed by string in a distributed cache named
 * OfflineSyncMap, whose entries expire after 30 minutes. All instances share one static cache
 * handle. The first put, get or remove creates that handle through initOfflineSyncMap, so callers
 * need no setup call first. Creation failures are logged and rethrown as PRRuntimeException.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.offlinesyncmap;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.datagrid.cache.Cache;
import com.lanritec.platform.datagrid.cache.CacheConfiguration;
import com.lanritec.platform.datagrid.cache.DistributedCacheController;
import com.lanritec.platform.modules.PRModulesProvider;

/**
 * Maintains {@link Cache} of offline sync request.
 *
 */
public class OfflineSyncMap {

    private static final String VERSION = ModuleVersion.register("$Id: OfflineSyncMap.java 207291 2016-11-03 10:39:00Z AlexMorgan $");
    static final String DEFAULT = "default";
    protected static final LogHelper oLog = new LogHelper(OfflineSyncMap.class);
    /**
     * Shared by every instance and null until a cache has been created successfully.
     */
    private static Cache<String, String> dcOfflineSync = null;


    /**
     * Initialize offline De sync map requests
     */
    private void initOfflineSyncMap() {
        try {
            // A caller that waited on the lock checks for null again, so it does not create the
            // cache a second time after the first caller has done so.
            synchronized (this) {
                if (dcOfflineSync == null) {
                    // Create CacheConfiguration here
                    DistributedCacheController cacheController = PRModulesProvider.get().getDistributedCacheController();
                    CacheConfiguration cacheConfig = new CacheConfiguration.CacheConfigurationBuilder(
                            String.class, String.class)
                            .setExpiryTimeUnit(CacheConfiguration.ExpiryTimeUnit.Minutes)
                            .setExpiryDuration(30L)
                            .build();

                    dcOfflineSync = cacheController.getOrCreateCache("OfflineSyncMap", cacheConfig);
                }
            }
        } catch (Exception exp) {
            String errorMessage = "OfflineSyncMap cache creation failed.";
            oLog.error(errorMessage + " : " + exp.getMessage(), exp);
            throw new PRRuntimeException(exp);
        }
        // Covers the case where creation returns null without throwing, so no accessor goes on to
        // use a null cache handle.
        if (null == dcOfflineSync) {
            throw new NullPointerException("OfflineSyncMap cache creation failed.");
        }
    }

    /**
     * Each accessor first makes sure the shared cache exists, so the first call can take the time
     * to create it or can throw PRRuntimeException.
     */
    public void put(String key, String syncPackage) {
        if (dcOfflineSync == null) {
            initOfflineSyncMap();
        }
        dcOfflineSync.put(key, syncPackage);
    }

    public String get(String key) {
        if (dcOfflineSync == null) {
            initOfflineSyncMap();
        }

        return dcOfflineSync.get(key);
    }

    public boolean remove(String key) {

        if (dcOfflineSync == null) {
            initOfflineSyncMap();
        }

        return dcOfflineSync.remove(key);
    }

}
