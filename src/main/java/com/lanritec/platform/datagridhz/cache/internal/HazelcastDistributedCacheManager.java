/*
 * Supplies a JCache cache manager bound to the Hazelcast instance held by the provider. It uses
 * the client-side caching provider when the provider runs in client mode and the member-side one
 * otherwise. Each request rebuilds the manager and overwrites the stored field. The creation calls
 * run through HazelcastOperation.perform.
 */
package com.lanritec.platform.datagridhz.cache.internal;

import com.hazelcast.cache.impl.HazelcastServerCachingProvider;
import com.hazelcast.client.cache.impl.HazelcastClientCachingProvider;
import com.hazelcast.core.HazelcastInstance;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.hazelcast.HazelcastProvider;
import com.lanritec.platform.hazelcast.util.HazelcastOperation;

import javax.cache.CacheManager;
import javax.inject.Inject;

public class HazelcastDistributedCacheManager {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private HazelcastProvider mProvider;
    private CacheManager mCacheManager;


    @Inject
    public HazelcastDistributedCacheManager(HazelcastProvider provider) {
        mProvider = provider;
    }

    /**
     * Synchronized so that concurrent callers cannot interleave the mode check and the field
     * update. The instance is fetched anew on every call.
     */
    protected synchronized CacheManager getCacheManager() {
            HazelcastInstance hazelcastInstance = mProvider.getHazelcastInstance();
            if (mProvider.isClientModeEnabled()) {
                mCacheManager = getHazelcastClientCacheManager(hazelcastInstance);
            } else {
                mCacheManager = getHazelcastEmbeddedCacheManager(hazelcastInstance);
            }

        return mCacheManager;
    }


    /**
     * Builds a caching provider for the given instance and returns that provider's default cache
     * manager.
     */
    protected CacheManager getHazelcastClientCacheManager(final HazelcastInstance hazelcastInstance) {
        return HazelcastOperation.<CacheManager>perform( () -> HazelcastClientCachingProvider.createCachingProvider(hazelcastInstance).getCacheManager() );
    }

    protected CacheManager getHazelcastEmbeddedCacheManager(final HazelcastInstance hazelcastInstance) {
        return HazelcastOperation.<CacheManager>perform( () ->HazelcastServerCachingProvider.createCachingProvider(hazelcastInstance).getCacheManager() );

    }



}
