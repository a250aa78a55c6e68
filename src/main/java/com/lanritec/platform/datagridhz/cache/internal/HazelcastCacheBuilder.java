/*
 * Builds a JCache cache holder through a supplied cache manager. It first tries to fetch an
 * existing cache with the configured name and key/value types, and creates one only when none
 * exists, using a Hazelcast configuration assembled from the inherited eviction and expiry
 * settings. Creation is attempted up to twice. If creation fails because the cache appeared in the
 * meantime, the existing cache is fetched and wrapped instead. When every attempt fails, the last
 * failure message is logged and raised as an invalid configuration error.
 */
package com.lanritec.platform.datagridhz.cache.internal;

import com.hazelcast.config.CacheConfig;
import com.hazelcast.config.EvictionConfig;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.internal.eviction.impl.comparator.RandomEvictionPolicyComparator;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.cache.exceptions.InvalidCacheConfigurationException;
import com.lanritec.platform.datagrid.cache.provider.AbstractCacheBuilder;
import com.lanritec.platform.datagrid.cache.provider.CacheHolder;

import java.io.Serializable;

import javax.cache.Cache;
import javax.cache.CacheException;
import javax.cache.CacheManager;
import javax.cache.configuration.FactoryBuilder;
import javax.cache.expiry.Duration;
import javax.cache.expiry.EternalExpiryPolicy;
import javax.cache.expiry.ModifiedExpiryPolicy;

/**
 * HazelcastCacheBuilder for creating Hazelcast caches
 *
 * @param <K> Key class type
 * @param <V> Value class type
 */
public class HazelcastCacheBuilder<K extends Serializable, V extends Serializable> extends AbstractCacheBuilder {

    private static final long serialVersionUID = 1L;

    /**
     * Total attempts, not extra ones: the loop in build runs at most twice.
     */
    private static final int MAX_BUILD_RETRIES = 2;

    private static final String VERSION = ModuleVersion.register("$Id: HazelcastCacheBuilder.java $");

    private static final LogHelper oLog = new LogHelper("DistributedCache-Hazelcast");

    private final String cacheName;
    private final Class<K> keyClass;
    private final Class<V> valueClass;
    private CacheManager cacheManager;


    HazelcastCacheBuilder(String aCacheName, Class<K> aKeyClass, Class<V> aValueClass, CacheManager cacheManager) {

        this.cacheManager = cacheManager;
        cacheName = aCacheName;
        keyClass = aKeyClass;
        valueClass = aValueClass;

    }


    @Override
    @SuppressWarnings("unchecked")
    public CacheHolder<K, V> build() {

        String exceptionMsg = "Couldn't create cache with name '" + cacheName + "' -- Unable to get or create cache";

        for (int i = 0; i < MAX_BUILD_RETRIES; i++) {
            try {

                // A typed getCache throws ClassCastException when a cache of this name exists with
                // other key or value types. That case is recorded as the message and tried again.
                Cache<K, V> cache = cacheManager.getCache(cacheName, keyClass, valueClass);

                if (cache == null) {
                    cache = cacheManager.createCache(cacheName, createCacheConfig());
                }

                return new HazelcastCacheHolderImpl<K, V>(cache);

            } catch (ClassCastException e) {
                exceptionMsg = e.getMessage();
            } catch (CacheException | IllegalStateException e) {
                Cache<K, V> cache = cacheManager.getCache(cacheName, keyClass, valueClass);
                if (cache != null) {
                    return new HazelcastCacheHolderImpl<K, V>(cache);
                }
                exceptionMsg = "Couldn't create cache with name '" + cacheName + "' -- " + e.getMessage();

            }
        }

        oLog.error(exceptionMsg);
        throw new InvalidCacheConfigurationException(exceptionMsg);
    }

    private CacheConfig createCacheConfig() {

        CacheConfig cfg = new CacheConfig();
        cfg.setTypes(keyClass, valueClass);
        cfg.setName(cacheName);
        // Maps the inherited policy onto Hazelcast's enum by constant name. A name with no
        // Hazelcast counterpart makes valueOf throw IllegalArgumentException, which build does not
        // catch.
        EvictionPolicy evictionPolicy = EvictionPolicy.valueOf(this.evictionPolicy.name());
        EvictionConfig cacheEvictionConfig = new EvictionConfig();
        cacheEvictionConfig.setEvictionPolicy(evictionPolicy);
        // Random eviction gets an explicit comparator class; every other policy leaves the
        // comparator unset.
        if (evictionPolicy == EvictionPolicy.RANDOM) {
            cacheEvictionConfig.setComparatorClassName(RandomEvictionPolicyComparator.class.getName());
        }
        cacheEvictionConfig.setMaximumSizePolicy(EvictionConfig.DEFAULT_MAX_SIZE_POLICY);

        cfg.setEvictionConfig(cacheEvictionConfig);


        // Zero means entries never expire. Any other value, for example 30 with a unit of seconds,
        // expires each entry 30 seconds after it was created or last modified.
        if(expiryDuration ==0) {
            cfg.setExpiryPolicyFactory(FactoryBuilder.factoryOf(new EternalExpiryPolicy()));
        }
        else {
            cfg.setExpiryPolicyFactory(FactoryBuilder.factoryOf(
                    new ModifiedExpiryPolicy(new Duration(expiryTimeUnit, expiryDuration))
            ));
        }


        return cfg;
    }
}
