/*
 * build first records the cache's type names on the server, or checks them against those already
 * recorded, then returns a holder that keeps no entries itself. Each holder operation goes to the
 * server through RedisService.call. The conditional ones (replace, putIfAbsent and the replace of
 * an old value) are done by Redis itself through XX, NX or a Lua script. clear, iteration and
 * destroyCache find the cache's entries by a SCAN over its prefix.
 */
package com.lanritec.platform.datagridredis.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.cache.Cache.CacheEntry;
import com.lanritec.platform.datagrid.cache.exceptions.InvalidCacheConfigurationException;
import com.lanritec.platform.datagrid.cache.provider.AbstractCacheBuilder;
import com.lanritec.platform.datagrid.cache.provider.CacheBuilder;
import com.lanritec.platform.datagrid.cache.provider.CacheHolder;
import com.lanritec.platform.datagrid.cache.provider.DistributedCacheBuilderFactoryInternal;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.params.SetParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Caches kept on the Redis server. Each entry is one Redis key (the cache's prefix and the hex of
 * the serialized key) holding the serialized value; the cache's expiry is the key's time to live,
 * set again on every update. The key and value types of a cache are stored with it, so a cache is
 * built again only with the types it was made with.
 */
public class RedisCacheBuilderFactory implements DistributedCacheBuilderFactoryInternal
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * ARGV holds the old serialized value, the new one, and the expiry in ms as text, with '0'
   * meaning no time to live. A missing key makes GET return false, which equals no value, so the
   * script returns 0.
   */
  private static final String REPLACE_IF_EQUAL = "local v = redis.call('GET', KEYS[1]) "
      + "if v == ARGV[1] then if ARGV[3] == '0' then redis.call('SET', KEYS[1], ARGV[2]) "
      + "else redis.call('SET', KEYS[1], ARGV[2], 'PX', ARGV[3]) end return 1 end return 0";

  private final RedisService redis;

  @Inject
  public RedisCacheBuilderFactory(RedisService redis)
  {
    this.redis = redis;
  }

  @Override
  public <K extends Serializable, V extends Serializable> CacheBuilder<K, V> createDistributedCacheBuilder(String aCacheName, Class<K> aKeyClass,
      Class<V> aValueClass)
  {
    validate(aCacheName, aKeyClass, aValueClass);
    return new RedisCacheBuilder<>(aCacheName, aKeyClass, aValueClass);
  }

  private final class RedisCacheBuilder<K extends Serializable, V extends Serializable> extends AbstractCacheBuilder<K, V>
  {
    private final String cacheName;
    private final Class<K> keyClass;
    private final Class<V> valueClass;

    RedisCacheBuilder(String aCacheName, Class<K> aKeyClass, Class<V> aValueClass)
    {
      cacheName = aCacheName;
      keyClass = aKeyClass;
      valueClass = aValueClass;
    }

    @Override
    public CacheHolder<K, V> build()
    {
      String typesKey = RedisService.KEY_PREFIX + "cachetypes:" + cacheName;
      String types = keyClass.getName() + " " + valueClass.getName();
      // SETNX then GET: the first build of a name stores its types, and every build reads back
      // whichever types were stored first, such as "java.lang.String java.lang.Integer".
      String stored = redis.call(j -> {
        j.setnx(typesKey, types);
        return j.get(typesKey);
      });
      // A build with other types throws and leaves the stored types unchanged.
      if (!types.equals(stored))
      {
        throw new InvalidCacheConfigurationException("Couldn't create cache with name '" + cacheName + "' -- it exists with types " + stored);
      }
      // An expiry duration of zero means entries never expire.
      long expiryMillis = expiryDuration == 0 || expiryTimeUnit == null ? 0L : expiryTimeUnit.toMillis(expiryDuration);
      return new RedisCacheHolder<>(cacheName, keyClass, valueClass, expiryMillis);
    }
  }

  private final class RedisCacheHolder<K, V> implements CacheHolder<K, V>
  {
    private final String name;
    private final Class<K> keyType;
    private final Class<V> valueType;
    private final long expiryMillis;
    private final String prefix;

    RedisCacheHolder(String name, Class<K> keyType, Class<V> valueType, long expiryMillis)
    {
      this.name = name;
      this.keyType = keyType;
      this.valueType = valueType;
      this.expiryMillis = expiryMillis;
      this.prefix = RedisService.KEY_PREFIX + "cache:" + name + ":";
    }

    private byte[] key(Object aKey)
    {
      // Keys are serialized and written as hex text, so two keys map to one entry only when their
      // serialized bytes are equal.
      return RedisService.bytes(prefix + toHex(RedisService.serialize(aKey)));
    }

    private SetParams params()
    {
      SetParams p = SetParams.setParams();
      // With PX, each write restarts the time to live; with zero, no PX is sent and the key never
      // expires.
      return expiryMillis > 0 ? p.px(expiryMillis) : p;
    }

    @Override
    public javax.cache.Cache getJavaCacheInterface()
    {
      // The Redis cache is not reached through a JCache provider.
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
      return RedisService.deserialize(redis.call(j -> j.get(key(aKey))));
    }

    @Override
    public boolean containsKey(K aKey)
    {
      return redis.call(j -> j.exists(key(aKey)));
    }

    @Override
    public void put(K aKey, V aValue)
    {
      redis.call(j -> j.set(key(aKey), RedisService.serialize(aValue), params()));
    }

    @Override
    public boolean remove(K aKey)
    {
      // DEL returns how many keys it removed, here 1 or 0.
      return redis.call(j -> j.del(key(aKey))) > 0;
    }

    @Override
    public void clear()
    {
      // Only the keys found by the scan are deleted, in one DEL; a key written after the scan
      // stays.
      List<byte[]> keys = keys();
      if (!keys.isEmpty())
      {
        redis.call(j -> j.del(keys.toArray(new byte[keys.size()][])));
      }
    }

    @Override
    public boolean replace(K key, V newValue)
    {
      // SET with XX writes only over an existing key and then replies OK; for a missing key the
      // reply is not OK and false is returned.
      return "OK".equals(redis.call(j -> j.set(key(key), RedisService.serialize(newValue), params().xx())));
    }

    private List<byte[]> keys()
    {
      List<byte[]> keys = new ArrayList<>();
      // COUNT 500 is a hint for how many keys each SCAN step looks at, not a limit on the result.
      ScanParams match = new ScanParams().match(RedisService.bytes(prefix + "*")).count(500);
      byte[] cursor = ScanParams.SCAN_POINTER_START_BINARY;
      do
      {
        // The lambda needs an effectively final copy of the cursor.
        byte[] from = cursor;
        ScanResult<byte[]> page = redis.call(j -> j.scan(from, match));
        keys.addAll(page.getResult());
        // The scan is complete when the server hands back the start cursor again.
        cursor = page.getCursorAsBytes();
      }
      while (!Arrays.equals(cursor, ScanParams.SCAN_POINTER_START_BINARY));
      return keys;
    }

    @Override
    public Iterator<CacheEntry<K, V>> iterator()
    {
      List<CacheEntry<K, V>> entries = new ArrayList<>();
      for (byte[] k : keys())
      {
        // Each value is fetched with its own GET after the scan has finished.
        byte[] v = redis.call(j -> j.get(k));
        // An entry that expired since the scan is left out.
        if (v != null)
        {
          // Strips the prefix to get back the hex of the serialized key.
          String hex = new String(k, java.nio.charset.StandardCharsets.UTF_8).substring(prefix.length());
          K key = RedisService.deserialize(fromHex(hex));
          V value = RedisService.deserialize(v);
          entries.add(new CacheEntry<K, V>()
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
          });
        }
      }
      return entries.iterator();
    }

    @Override
    public boolean putIfAbsent(K key, V value)
    {
      return "OK".equals(redis.call(j -> j.set(key(key), RedisService.serialize(value), params().nx())));
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue)
    {
      // The old value is compared as serialized bytes on the server, so oldValue must serialize
      // exactly as the stored value did. The new value gets the cache's expiry, as put does.
      Object r = redis.call(j -> j.eval(RedisService.bytes(REPLACE_IF_EQUAL), Collections.singletonList(key(key)),
          Arrays.asList(RedisService.serialize(oldValue), RedisService.serialize(newValue), RedisService.bytes(Long.toString(expiryMillis)))));
      return Long.valueOf(1L).equals(r);
    }

    @Override
    public void destroyCache()
    {
      clear();
      // Deleting the types key lets the name be built again with other types.
      redis.call(j -> j.del(RedisService.KEY_PREFIX + "cachetypes:" + name));
    }
  }

  private static String toHex(byte[] data)
  {
    StringBuilder sb = new StringBuilder(data.length * 2);
    for (byte b : data)
    {
      // Masking with 0xF keeps the sign of a negative byte out: byte -1 gives 15 and 15, written
      // "ff".
      sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    }
    return sb.toString();
  }

  private static byte[] fromHex(String hex)
  {
    byte[] data = new byte[hex.length() / 2];
    for (int i = 0; i < data.length; i++)
    {
      // parseInt gives 0 to 255 and the cast wraps values above 127, so "ff" becomes -1 again; an
      // odd last hex digit is dropped.
      data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return data;
  }
}
