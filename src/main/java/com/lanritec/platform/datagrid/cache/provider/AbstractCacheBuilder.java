/*
 * Holds the settings shared by the cache builders (expiry duration and unit, plus eviction policy)
 * and leaves build to subclasses, which read the protected fields. Each setter returns the same
 * builder, so calls can be chained.
 */
package com.lanritec.platform.datagrid.cache.provider;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.cache.CacheConfiguration;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public abstract class AbstractCacheBuilder<K extends Serializable, V extends Serializable> implements CacheBuilder
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  protected long expiryDuration;

  protected TimeUnit expiryTimeUnit;

  protected CacheConfiguration.EvictionPolicy evictionPolicy;

  public AbstractCacheBuilder()
  {
    // LRU is the policy a built cache gets unless evictionPolicy is called.
    evictionPolicy = CacheConfiguration.EvictionPolicy.LRU;
  }

  @Override
  public AbstractCacheBuilder<K, V> expiry(long aDuration, TimeUnit aTimeUnit)
  {
    // A null unit is rejected before either field changes, so a failed call leaves the earlier
    // expiry intact; the duration is not range-checked.
    if (aTimeUnit == null)
    {
      throw new IllegalArgumentException("TimeUnit can not be null!");
    }
    expiryDuration = aDuration;
    expiryTimeUnit = aTimeUnit;
    return this;
  }

  @Override
  public AbstractCacheBuilder<K, V> evictionPolicy(CacheConfiguration.EvictionPolicy aEvictionPolicy)
  {
    evictionPolicy = aEvictionPolicy;
    return this;
  }

}
