package com.lanritec.platform.datagrid.cache.provider;

import com.lanritec.platform.datagrid.cache.CacheConfiguration;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * Cache Builder - For every abstraction Two builders are defined one for generic Cache attributes which will be used for any type of cache Other builder is for
 * Specific cache type implementation. In this specific implementation hazelcast e.g. attributes like backups,reject replication queue etc might be applicable
 * only for DistributedCache
 * 
 * 
 * @param <K>
 * @param <V>
 */

public interface CacheBuilder<K extends Serializable, V extends Serializable>
{

  /**
   * Sets how long entries live; the duration is read in the given unit, e.g. 30 with SECONDS.
   */
  public CacheBuilder<K, V> expiry(long aDuration, TimeUnit aTimeUnit);

  /**
   * Chooses how entries are evicted; AbstractCacheBuilder starts from LRU.
   */
  public CacheBuilder<K, V> evictionPolicy(CacheConfiguration.EvictionPolicy aEvictionPolicy);

  /**
   * Method will return appropriate CacheHolder instance back depending upon the actual implementation in use
   * 
   * @return
   */
  public CacheHolder<K, V> build();

}
