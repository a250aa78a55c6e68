/*
 * Creates cache builders that all share the single JCache manager obtained from the Hazelcast
 * cache manager when this factory is constructed. Each builder request is validated first, then
 * handed the requested name, key type and value type.
 */
package com.lanritec.platform.datagridhz.cache.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.cache.provider.CacheBuilder;
import com.lanritec.platform.datagrid.cache.provider.DistributedCacheBuilderFactoryInternal;

import java.io.Serializable;

import javax.cache.CacheManager;
import javax.inject.Inject;

/**
 * HazelcastCacheBuilder factory
 */
public class HazelcastCacheBuilderFactory implements DistributedCacheBuilderFactoryInternal {


    private static final String VERSION = ModuleVersion.register("$Id:$");


    private CacheManager jCacheManager;
    private HazelcastDistributedCacheManager hzCacheManager;

    @Inject
    public HazelcastCacheBuilderFactory(HazelcastDistributedCacheManager hzDistCacheManager)
    {

        this.hzCacheManager = hzDistCacheManager;
        // Fetched once here, so builders keep using this manager even though the Hazelcast cache
        // manager builds a fresh one on each call.
        jCacheManager = hzCacheManager.getCacheManager();

    }

    @Override
    public <K extends Serializable, V extends Serializable>
    CacheBuilder<K, V> createDistributedCacheBuilder(String aCacheName, Class<K> aKeyClass, Class<V> aValueClass) {

        validate(aCacheName, aKeyClass, aValueClass);

        return new HazelcastCacheBuilder<K, V>(aCacheName, aKeyClass, aValueClass, getCacheManager());
    }

    protected synchronized CacheManager getCacheManager() {
        return jCacheManager;
    }
}
