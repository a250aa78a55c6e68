/*
 * Stores string sync packages by string key in a platform distributed cache named OfflineSyncMap,
 * configured with a 30-minute expiry. The cache is created lazily by whichever of put, get or
 * remove runs first while the handle is null. The handle is static, so every instance shares one
 * cache.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.offlinesyncmap;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.datagrid.cache.Cache;
import com.lanritec.platform.datagrid.cache.CacheConfiguration;
import com.lanritec.platform.datagrid.cache.DistributedCacheController;
import com.lanritec.platform.modules.PRModulesProvider;

public class OfflineSyncMap {

    private static final String VERSION = ModuleVersion.register("$Id: OfflineSyncMap.java 207291 2016-11-03 10:39:00Z devuser $"); // $NON-NLS-1$

    static final String DEFAULT = "default";

    protected static final LogHelper oLog = new LogHelper(OfflineSyncMap.class);

    private static Cache<String, String> dcOfflineSync = null;

    /**
     * Any failure while getting or creating the cache is logged and rethrown as
     * PRRuntimeException, so callers of put, get and remove see that exception rather than a null
     * cache.
     */
    private void initOfflineSyncMap() {

        try {
            // Checked again inside the lock so that a caller that waited on this instance's lock
            // reuses the cache already created instead of fetching it again.
            synchronized (this) {
                if (dcOfflineSync == null) {
                    DistributedCacheController cacheController = PRModulesProvider.get().getDistributedCacheController();
                    CacheConfiguration cacheConfig = new CacheConfiguration.CacheConfigurationBuilder(String.class, String.class)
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
        // Guards against the controller returning null without throwing.
        if (null == dcOfflineSync) {
            throw new NullPointerException("OfflineSyncMap cache creation failed.");
        }
    }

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
