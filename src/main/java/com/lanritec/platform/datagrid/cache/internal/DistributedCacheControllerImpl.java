package com.lanritec.platform.datagrid.cache.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datagrid.cache.Cache;
import com.lanritec.platform.datagrid.cache.CacheConfiguration;
import com.lanritec.platform.datagrid.cache.DistributedCacheController;
import com.lanritec.platform.datagrid.cache.exceptions.CacheException;
import com.lanritec.platform.datagrid.cache.exceptions.CacheOperationNotSupportedException;
import com.lanritec.platform.datagrid.cache.exceptions.ClusteringNotEnabledException;
import com.lanritec.platform.datagrid.cache.exceptions.InvalidCacheConfigurationException;
import com.lanritec.platform.datagrid.cache.provider.CacheBuilder;
import com.lanritec.platform.datagrid.cache.provider.CacheHolder;
import com.lanritec.platform.datagrid.cache.provider.DistributedCacheBuilderFactoryInternal;

import java.util.Iterator;
import java.util.Set;

import javax.cache.CacheManager;
import javax.cache.configuration.Configuration;
import javax.inject.Inject;

/**
 * An implementation of {@link DistributedCacheController}. It will work only if distributed caching technology is enabled.
 * It stores cache configurations in a distributed configuration cache.
 */
public class DistributedCacheControllerImpl implements DistributedCacheController
{
  private static final String VERSION = "$Id:$";

  static String distCacheLogName = "DistributedCache";

  private static final LogHelper oLog = new LogHelper(distCacheLogName);

  private DistributedCacheBuilderFactoryInternal distCacheBuilderFactory;

  static final String DIST_CACHE_NAME = "INTERNAL_cachename";

  /**
   * The configuration cache itself uses String keys, CacheConfiguration values and a 100-day
   * expiry, so a stored configuration entry may lapse after 100 days.
   */
  private static final CacheConfiguration CACHE_CONFIG = new CacheConfiguration.CacheConfigurationBuilder(String.class, CacheConfiguration.class).setExpiryTimeUnit(CacheConfiguration.ExpiryTimeUnit.Days).setExpiryDuration(100L).build();

  private Cache<String, CacheConfiguration> distCache;

  /**
   * Once the configuration cache cannot be built in the constructor, this flag stays true for the
   * life of the object, and every public operation then either throws or returns null.
   */
  private boolean failed = false;

  private DistributedCacheValidator validator;

  @Inject
  public DistributedCacheControllerImpl(DistributedCacheManagerWrapper aWrapper, DistributedCacheValidator validator)
  {
    this.distCacheBuilderFactory = aWrapper.get();
    this.validator = validator;

    // Only CacheOperationNotSupportedException is caught, so any other failure while building the
    // configuration cache propagates out of the constructor.
    try
    {
      distCache = getCache(DIST_CACHE_NAME, CACHE_CONFIG);
    }
    catch (CacheOperationNotSupportedException e)
    {
      failed = true;
    }
  }

  /**
   * @see com.lanritec.platform.datagrid.cache.DistributedCacheController#getOrCreateCache(java.lang.String,
   *      com.lanritec.platform.datagrid.cache.CacheConfiguration)
   */
  @Override
  public synchronized Cache getOrCreateCache(String cacheName, CacheConfiguration cacheConfig) throws CacheOperationNotSupportedException
  {
    if (failed)
    {
      throw new CacheOperationNotSupportedException(
              "Clustering technology is not specified. Could not get or create distributed cache.");
    }
    // Look up an existing cache first, so an existing name returns its cache without the passed
    // configuration being checked or applied.
    Cache cache;
    cache = getCache(cacheName);
    if (cache != null)
    {
      return cache;
    }

    // A null configuration is rejected only when the cache does not exist yet.
    validateCacheConfig(cacheConfig);

    try
    {
      cache = createCache(cacheName, cacheConfig);
    }
    catch (CacheException | InvalidCacheConfigurationException e)
    {
      // If creation fails, another node may have registered the same name in the meantime, so look
      // again and return that cache instead of failing.
      cache = getCache(cacheName);
      if (cache != null)
      {
        return cache;
      }
      else
      {
        throw new CacheException("Could not create cache with name: " + cacheName, e);
      }
    }

    return cache;
  }

  /**
   * Creates a distributed cache with the provided cache name and configuration if a cache with cache name does not
   * exist.
   * 
   * @param cacheName
   *          name of the cache
   * @param cacheConfig
   *          configuration of the cache
   * @return the created cache
   * @throws CacheException
   *           if a cache with the name already exists.
   * @throws InvalidCacheConfigurationException
   *           if cache config doesn't have a valid key value store or or expiration duration and type.
   * @throws CacheOperationNotSupportedException
   *           if caching was not enabled.
   */
  protected Cache createCache(String cacheName, CacheConfiguration cacheConfig) throws CacheOperationNotSupportedException
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Create cache " + cacheName);
    }

    // Existence is judged solely by an entry in the configuration cache, not by the underlying
    // provider.
    if (doesCacheExist(cacheName))
    {
      throw new CacheException("A cache with the name " + cacheName + " already exists!");
    }

    // The cache is built before its configuration is recorded; if building throws, nothing is
    // written to the configuration cache.
    Cache cache = getCache(cacheName, cacheConfig);
    addToDistCache(cacheName, cacheConfig);
    return cache;
  }

  /**
   * Adds an entry to a distributed cache that caches configurations of the regular distributed cache instances.
   * 
   * @param cacheName
   *          name of the cache
   * @param cacheConfig
   *          configuration of the cache
   */
  private void addToDistCache(String cacheName, CacheConfiguration cacheConfig)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("adding %s cache with %s config to distributed config cache", cacheName, cacheConfig);
    }
    distCache.put(cacheName, cacheConfig);
  }

  /**
   * Returns the cache with the provided name if such a cache exists.
   * {@inheritDoc}
   */
  @Override
  public synchronized Cache getCache(String cacheName)
  {
    if (failed)
    {
      return null;
    }

    validateCacheName(cacheName);

    // The stored configuration, not a caller-supplied one, is used to rebuild the cache, so every
    // caller gets the same expiry and eviction settings.
    if (!doesCacheExist(cacheName))
    {
      return null;
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("Get cache " + cacheName);
    }

    CacheConfiguration cacheConfig = distCache.get(cacheName);
    Cache cache = null;
    try
    {
      // A missing clustering setup here yields null instead of an exception.
      cache = getCache(cacheName, cacheConfig);
    }
    catch (CacheOperationNotSupportedException e)
    {
      // returned cache already is null
    }

    return cache;
  }

  /**
   * Destroys the instance of the cache and the entry in distributed cache configuration cache.
   * 
   * {@inheritDoc}
   * 
   * @throws CacheException
   *           if no cache is found with the provided cacheName
   * @throws CacheOperationNotSupportedException
   *           if caching was not enabled.
   */
  @Override
  public synchronized void destroyCache(String cacheName) throws CacheOperationNotSupportedException
  {
    if (failed)
    {
      throw new CacheOperationNotSupportedException("Clustering technology is not specified. Could not destroy distributed cache");
    }
    validateCacheName(cacheName);

    if (oLog.isDebugEnabled())
    {
      oLog.debug("Destroying cache " + cacheName);
    }

    // Destroying an unknown or already destroyed name throws rather than doing nothing.
    if (!doesCacheExist(cacheName))
    {
      throw new CacheException("Cache " + cacheName + " does not exist!");
    }

    CacheConfiguration cacheConfiguration = distCache.get(cacheName);

    // The holder is rebuilt from the stored configuration so the provider's cache can be
    // destroyed; the configuration entry is removed only after destroyCache succeeds.
    CacheHolder cacheHolder = getCacheHolder(cacheName, cacheConfiguration);
    cacheHolder.destroyCache();
    removeFromDistCache(cacheName);
  }

  /**
   * Removes a distributed cache configuration cache entry.
   * 
   * @param cacheName
   *          name of the cache
   */
  private boolean removeFromDistCache(String cacheName)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Removing %s cache from distributed config cache", cacheName);
    }

    return distCache.remove(cacheName);
  }

  /**
   * Returns a Cache defined with cacheName having configuration cacheConfig.
   * 
   * @throws CacheOperationNotSupportedException
   *           if caching was not enabled.
   */
  @SuppressWarnings("unchecked")
  private Cache getCache(String cacheName, CacheConfiguration cacheConfig) throws CacheOperationNotSupportedException
  {
    CacheHolder cacheHolder = getCacheHolder(cacheName, cacheConfig);
    Cache cache = getCacheObject(cacheHolder);
    logCacheStats(cacheHolder);
    logConfig(cacheConfig);
    return cache;
  }

  /**
   * Returns a cache holder defined with cacheName having configuration cacheConfig.
   * 
   * @throws CacheOperationNotSupportedException
   *           if caching was not enabled.
   */
  @SuppressWarnings("unchecked")
  private CacheHolder getCacheHolder(String cacheName, CacheConfiguration config) throws CacheOperationNotSupportedException
  {
    CacheBuilder builder;
    try
    {
      // The factory comes from the wrapper at construction time and is used here on every call; a
      // disabled cluster is turned into CacheOperationNotSupportedException.
      builder = getDistributedCacheBuilderFactory()
                                                .createDistributedCacheBuilder(cacheName, config.getKeyType(),
                                                        config.getValueType());
    }
    catch (ClusteringNotEnabledException e)
    {
      throw new CacheOperationNotSupportedException(
              "Clustering technology is not specified. Could not create distributed cache", e);
    }

    CacheHolder holder =  builder.expiry(config.getExpiryDuration(),
            config.getExpiryTimeUnit().getJavaTimeUnit()).evictionPolicy(config.getEvictionPolicy()
            ).build();

    return holder;
  }

  private void validateCacheConfig(CacheConfiguration cacheConfig)
  {
    if (cacheConfig == null)
    {
      throw new InvalidCacheConfigurationException("Cache config can not be null");
    }
  }

  private void validateCacheName(String cacheName)
  {
    // Blank names are rejected before the allow-list check, so null, empty and whitespace-only
    // names give the "cannot be empty" message.
    if (StringUtils.isBlank(cacheName))
    {
      throw new CacheException("Cache name cannot be empty");
    }
    // Only names on the validator's fixed list are accepted.
    if (!validator.isValidCacheName(cacheName))
    {
      throw new CacheException("Cache name " + cacheName + " is not supported");
    }
  }

  private boolean doesCacheExist(String cacheName)
  {
    return distCache.containsKey(cacheName);
  }

  /**
   * Method called to get reference to the internal JCache based implementation of {@link Cache}.
   * 
   * @param cacheHolder
   *          reference to cache holder with Pega Cache and JCache internals
   * @return reference to cache implementation of {@link Cache}
   */
  private Cache getCacheObject(CacheHolder cacheHolder)
  {
    return new CacheImpl(cacheHolder);
  }

  /**
   * Returns the {@link DistributedCacheBuilderFactoryInternal} that must be used to create a distributed cache.
   * 
   * @return a distributed cache builder factory
   */
  DistributedCacheBuilderFactoryInternal getDistributedCacheBuilderFactory()
  {
    return distCacheBuilderFactory;
  }

  /**
   * Log the cache statistics.
   * 
   * @param cacheHolder
   */
  private void logCacheStats(CacheHolder cacheHolder)
  {
    javax.cache.Cache jCache = cacheHolder.getJavaCacheInterface();
    // All work below, including rebuilding holders and counting entries, runs only at debug level.
    if (oLog.isDebugEnabled())
    {
      if (jCache == null)
      {
        oLog.debug("Cache Stats logging not available");
      }
      else
      {
        CacheManager cacheMan = jCache.getCacheManager();
        if (cacheMan != null)
        {
          Set<String> cacheManProps = cacheMan.getProperties().stringPropertyNames();
          if (!cacheManProps.isEmpty())
          {
            StringBuilder sb = StringBuilderFactory.acquire();
            sb.append("CacheManager properties = ");
            @SuppressWarnings("rawtypes")
            Iterator itr = cacheManProps.iterator();
            while (itr.hasNext())
            {
              String propName = (String) itr.next();
              sb.append(" | ").append(propName).append(" : ").append(cacheMan.getProperties().get(propName));
            }
            oLog.debug(StringBuilderFactory.exchangeForString(sb));
          }
        }

        // This is reached while the constructor builds the configuration cache itself, before
        // distCache is assigned.
        if (distCache == null)
        {
          oLog.debug("cache config cache is not created");
        }
        else
        {
          @SuppressWarnings("unchecked")
          Iterator<Cache.CacheEntry<String, CacheConfiguration>> it = ((CacheImpl<String, CacheConfiguration>) distCache)
                  .iterator();
          // Every registered cache is rebuilt and fully iterated to count its entries, so the cost
          // grows with the total number of entries across all caches.
          while (it.hasNext())
          {
            Cache.CacheEntry<String, CacheConfiguration> entry = it.next();
            String cacheName = entry.getKey();
            CacheConfiguration config = entry.getValue();
            Cache cache = null;
            CacheHolder eachCacheHolder = null;
            try
            {
              eachCacheHolder = getCacheHolder(cacheName, config);
              cache = new CacheImpl<>(eachCacheHolder);
            }
            catch (CacheOperationNotSupportedException e)
            {
              oLog.debug("Couldn't log stats for cache named: " + cacheName);
            }

            javax.cache.Cache iCache = null;
            if (cache != null)
            {
              iCache = ((CacheImpl) cache).getCacheholder().getJavaCacheInterface();
            }
            if (iCache != null)
            {
              Configuration iConfig = iCache.getConfiguration(Configuration.class);
              oLog.debug("Cache name : " + iCache.getName() + "   Key Type : " + iConfig.getKeyType().getName() 
                      + " Value Type : " + iConfig.getValueType().getName());
              int count = 0;
              @SuppressWarnings("rawtypes")
              Iterator it2 = iCache.iterator();
              while (it2.hasNext())
              {
                count = count + 1;
                it2.next();
              }
              oLog.debug("Entry count : " + count);
              oLog.debug("Cache configuration : " + iConfig.toString());
            }
          }
        }

      }
    }
  }

  /**
   * Log cache configuration.
   * 
   * @param config
   */
  private void logConfig(CacheConfiguration config)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("     " + config.asString());
    }
  }
}
