/*
 * Each built holder is a map of this JVM kept in the factory by cache name, so building a name
 * again returns the existing holder with its entries, as long as the key and value types match.
 * Every entry carries its own expiry time. An expired entry is dropped lazily when a read of its
 * key finds it, and iteration skips it. Writes restart an entry's expiry, and operations that
 * depend on a present entry treat an expired one as absent.
 */
package com.lanritec.platform.datagrid.cache.internal.standalone;

import com.google.inject.Singleton;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.cache.Cache.CacheEntry;
import com.lanritec.platform.datagrid.cache.provider.AbstractCacheBuilder;
import com.lanritec.platform.datagrid.cache.provider.CacheBuilder;
import com.lanritec.platform.datagrid.cache.provider.CacheHolder;
import com.lanritec.platform.datagrid.cache.provider.DistributedCacheBuilderFactoryInternal;
import com.lanritec.platform.datagrid.cache.exceptions.InvalidCacheConfigurationException;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Builds caches that live in this JVM, for a node that runs without a clustering technology. One
 * factory holds every cache by name, so a cache built again under its name (as the cache
 * controller does on each lookup) sees the same entries.
 */
@Singleton
public class StandaloneDistributedCacheBuilderFactory implements DistributedCacheBuilderFactoryInternal
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Map<String, LocalCache<?, ?>> caches = new ConcurrentHashMap<>();

  @Override
  public <K extends Serializable, V extends Serializable> CacheBuilder<K, V> createDistributedCacheBuilder(String aCacheName, Class<K> aKeyClass,
      Class<V> aValueClass)
  {
    validate(aCacheName, aKeyClass, aValueClass);
    return new StandaloneCacheBuilder<K, V>(aCacheName, aKeyClass, aValueClass);
  }

  private class StandaloneCacheBuilder<K extends Serializable, V extends Serializable> extends AbstractCacheBuilder<K, V>
  {
    private final String cacheName;
    private final Class<K> keyClass;
    private final Class<V> valueClass;

    StandaloneCacheBuilder(String aCacheName, Class<K> aKeyClass, Class<V> aValueClass)
    {
      cacheName = aCacheName;
      keyClass = aKeyClass;
      valueClass = aValueClass;
    }

    @Override
    @SuppressWarnings("unchecked")
    public CacheHolder<K, V> build()
    {
      // An expiry duration of zero means entries never expire, as with the clustered caches.
      long expiryMillis = expiryDuration == 0 || expiryTimeUnit == null ? 0L : expiryTimeUnit.toMillis(expiryDuration);
      // The cache is made only on the first build of a name, so its expiry is fixed then: a first
      // build with 10 minutes and a later one with 1 minute both use 600000 ms.
      LocalCache<?, ?> cache = caches.computeIfAbsent(cacheName, n -> new LocalCache<K, V>(n, keyClass, valueClass, expiryMillis));
      // The check also runs against an existing cache, which is what keeps the unchecked cast
      // below sound; a name made for String keys and built again for Long keys throws.
      if (!cache.keyType.equals(keyClass) || !cache.valueType.equals(valueClass))
      {
        throw new InvalidCacheConfigurationException("Couldn't create cache with name '" + cacheName + "' -- it exists with key type "
            + cache.keyType.getName() + " and value type " + cache.valueType.getName());
      }
      return (CacheHolder<K, V>) cache;
    }
  }

  /**
   * A cache of this node. An entry expires the given time after it was created or last updated.
   */
  private final class LocalCache<K, V> implements CacheHolder<K, V>
  {
    private final String name;
    private final Class<K> keyType;
    private final Class<V> valueType;
    private final long expiryMillis;
    private final ConcurrentHashMap<K, Stored<V>> entries = new ConcurrentHashMap<>();

    LocalCache(String name, Class<K> keyType, Class<V> valueType, long expiryMillis)
    {
      this.name = name;
      this.keyType = keyType;
      this.valueType = valueType;
      this.expiryMillis = expiryMillis;
    }

    private Stored<V> stored(V value)
    {
      // A non-expiring entry gets Long.MAX_VALUE, which currentTimeMillis never reaches;
      // otherwise, with 60000 ms written at time T, the entry expires at T + 60000.
      return new Stored<V>(value, expiryMillis == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + expiryMillis);
    }

    /** The live entry of the key, dropping it when it has expired. */
    private Stored<V> live(K key)
    {
      Stored<V> s = entries.get(key);
      if (s != null && s.expired())
      {
        // remove(key, s) drops the entry only if it is still the same expired Stored, so a value
        // that another thread put in between is kept.
        entries.remove(key, s);
        return null;
      }
      return s;
    }

    @Override
    public javax.cache.Cache getJavaCacheInterface()
    {
      // There is no JCache provider behind a local cache.
      return null;
    }

    @Override
    public String getName()
    {
      return name;
    }

    @Override
    public Class<K> getKeyType()
    {
      return keyType;
    }

    @Override
    public Class<V> getValueType()
    {
      return valueType;
    }

    @Override
    public V get(K aKey)
    {
      Stored<V> s = live(aKey);
      return s == null ? null : s.value;
    }

    @Override
    public boolean containsKey(K aKey)
    {
      return live(aKey) != null;
    }

    @Override
    public void put(K aKey, V aValue)
    {
      // Each put makes a new Stored, so an update restarts the entry's expiry.
      entries.put(aKey, stored(aValue));
    }

    @Override
    public boolean remove(K aKey)
    {
      // An expired entry counts as absent, so removing it returns false even though the live check
      // has already dropped it.
      return live(aKey) != null && entries.remove(aKey) != null;
    }

    @Override
    public void clear()
    {
      entries.clear();
    }

    @Override
    public boolean replace(K key, V newValue)
    {
      return live(key) != null && entries.replace(key, stored(newValue)) != null;
    }

    @Override
    public Iterator<CacheEntry<K, V>> iterator()
    {
      // Expired entries are skipped but not removed. The iteration follows the ConcurrentHashMap's
      // weakly consistent view, so changes made meanwhile may or may not appear.
      Iterator<Map.Entry<K, Stored<V>>> it = entries.entrySet().stream().filter(e -> !e.getValue().expired()).iterator();
      return new Iterator<CacheEntry<K, V>>()
      {
        @Override
        public boolean hasNext()
        {
          return it.hasNext();
        }

        @Override
        public CacheEntry<K, V> next()
        {
          // Key and value are read once here, so the returned entry does not follow later updates
          // of the map.
          Map.Entry<K, Stored<V>> e = it.next();
          K key = e.getKey();
          V value = e.getValue().value;
          return new CacheEntry<K, V>()
          {
            @Override
            public K getKey()
            {
              return key;
            }

            @Override
            public V getValue()
            {
              return value;
            }
          };
        }
      };
    }

    @Override
    public boolean putIfAbsent(K key, V value)
    {
      // The live check first drops an expired entry, so putIfAbsent can store over it instead of
      // failing.
      live(key);
      return entries.putIfAbsent(key, stored(value)) == null;
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue)
    {
      Stored<V> s = live(key);
      // Objects.equals lets a null old value match. Stored has no equals, so replace(key, s, ...)
      // succeeds only if the very same Stored is still mapped; it fails when another thread wrote
      // the key after it was read.
      return s != null && Objects.equals(s.value, oldValue) && entries.replace(key, s, stored(newValue));
    }

    @Override
    public void destroyCache()
    {
      entries.clear();
      // remove(name, this) leaves the name alone if it already maps to a different cache.
      caches.remove(name, this);
    }
  }

  private static final class Stored<V>
  {
    final V value;
    final long expiresAt;

    Stored(V value, long expiresAt)
    {
      this.value = value;
      this.expiresAt = expiresAt;
    }

    boolean expired()
    {
      // The comparison is >=, so an entry is already expired at its exact expiry millisecond.
      return System.currentTimeMillis() >= expiresAt;
    }
  }
}
