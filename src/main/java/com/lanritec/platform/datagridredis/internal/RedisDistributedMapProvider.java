/*
 * Keeps each named distributed map as one Redis hash, with keys as UTF-8 fields and values as
 * Java-serialized bytes, and guards single keys with separate Redis lock keys. Every operation
 * reaches Redis through RedisService.call, one pooled connection per command, and whole-map reads
 * return detached copies. A lock belongs to a node and thread pair: acquire sets the lock key only
 * when it is absent, waiters poll, and unlock deletes the key in a script only for its owner.
 */
package com.lanritec.platform.datagridredis.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.AbstractDistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapProvider;
import redis.clients.jedis.params.SetParams;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Distributed maps kept as Redis hashes (field: the String key, value: the serialized object). A
 * key lock is a Redis key set only if absent, holding the owner (this node and thread); only its
 * owner removes it.
 */
public class RedisDistributedMapProvider implements DistributedMapProvider
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** Lease of a soft lock, as for the clustered maps. */
  private static final long SOFT_LOCK_LEASE_MILLIS = 60_000L;

  private static final long LOCK_RETRY_MILLIS = 10L;

  /**
   * Lua script that Redis runs atomically: it deletes the lock key and returns 1 only when the
   * key's value is the caller's owner string, and otherwise returns 0.
   */
  private static final String UNLOCK = "if redis.call('GET', KEYS[1]) == ARGV[1] then return redis.call('DEL', KEYS[1]) end return 0";

  /** Tells this node's lock owners from those of other nodes. */
  private static final String NODE = UUID.randomUUID().toString();

  private final RedisService redis;

  @Inject
  public RedisDistributedMapProvider(RedisService redis)
  {
    this.redis = redis;
  }

  @Override
  public <T extends Serializable> DistributedMap getDistributedMap(String mapName, Class<T> objectClass, int maxObjectSize)
  {
    // A new object per call; objects with the same name share the same Redis hash and lock keys.
    return new RedisDistributedMap<>(mapName, objectClass, maxObjectSize);
  }

  private final class RedisDistributedMap<K extends Serializable, V extends Serializable> extends AbstractDistributedMap<K, V>
  {
    private final byte[] hash;

    private final String lockPrefix;

    RedisDistributedMap(String mapName, Class<?> objectClass, int maxObjectSize)
    {
      super(mapName, objectClass, maxObjectSize);
      hash = RedisService.bytes(RedisService.KEY_PREFIX + "map:" + mapName);
      // For map orders the hash is datagrid:map:orders, and the lock of key 42 is
      // datagrid:maplock:orders:42.
      lockPrefix = RedisService.KEY_PREFIX + "maplock:" + mapName + ":";
    }

    private byte[] field(Object aKey)
    {
      // A key that is not a String fails here with ClassCastException; keySet and entrySet decode
      // the fields back as Strings.
      return RedisService.bytes((String) aKey);
    }

    private String owner()
    {
      // Threads of one node get different owners, so another thread of the same node cannot
      // release a lock this thread took.
      return NODE + ":" + Thread.currentThread().getId();
    }

    @Override
    public V get(K aKey)
    {
      validateKey(aKey);
      return RedisService.deserialize(redis.call(j -> j.hget(hash, field(aKey))));
    }

    @Override
    public V put(K aKey, V aValue)
    {
      validateEntry(aKey, aValue);
      // Returns the value the field held before the write, or null when the key was new.
      return redis.call(j -> {
        byte[] old = j.hget(hash, field(aKey));
        j.hset(hash, field(aKey), RedisService.serialize(aValue));
        return RedisService.<V>deserialize(old);
      });
    }

    @Override
    public void set(K aKey, V aValue)
    {
      validateEntry(aKey, aValue);
      redis.call(j -> j.hset(hash, field(aKey), RedisService.serialize(aValue)));
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> aMap)
    {
      if (aMap.isEmpty())
      {
        // HSET needs at least one field, so an empty map sends nothing.
        return;
      }
      Map<byte[], byte[]> fields = new HashMap<>();
      for (Map.Entry<? extends K, ? extends V> e : aMap.entrySet())
      {
        // All entries are validated and serialized before the single write, so an invalid entry
        // throws before anything is stored.
        validateEntry(e.getKey(), e.getValue());
        fields.put(field(e.getKey()), RedisService.serialize(e.getValue()));
      }
      redis.call(j -> j.hset(hash, fields));
    }

    @Override
    public Set<K> keySet()
    {
      Set<K> keys = new LinkedHashSet<>();
      for (byte[] f : redis.call(j -> j.hkeys(hash)))
      {
        keys.add((K) new String(f, java.nio.charset.StandardCharsets.UTF_8));
      }
      return keys;
    }

    @Override
    public Collection<V> values()
    {
      Collection<V> values = new ArrayList<>();
      for (byte[] v : redis.call(j -> j.hvals(hash)))
      {
        values.add(RedisService.deserialize(v));
      }
      return values;
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
      Set<Map.Entry<K, V>> entries = new LinkedHashSet<>();
      for (Map.Entry<byte[], byte[]> e : redis.call(j -> j.hgetAll(hash)).entrySet())
      {
        // Entries are immutable copies, so setValue on them throws and the map stays unchanged.
        entries.add(new AbstractMap.SimpleImmutableEntry<>((K) new String(e.getKey(), java.nio.charset.StandardCharsets.UTF_8),
            RedisService.<V>deserialize(e.getValue())));
      }
      return entries;
    }

    @Override
    public void clear()
    {
      // Lock keys are separate keys, so clearing the map leaves them held.
      redis.call(j -> j.del(hash));
    }

    @Override
    public boolean containsKey(K aKey)
    {
      validateKey(aKey);
      return redis.call(j -> j.hexists(hash, field(aKey)));
    }

    @Override
    public V remove(K aKey)
    {
      validateKey(aKey);
      return redis.call(j -> {
        byte[] old = j.hget(hash, field(aKey));
        j.hdel(hash, field(aKey));
        return RedisService.<V>deserialize(old);
      });
    }

    @Override
    public int size()
    {
      return redis.call(j -> j.hlen(hash)).intValue();
    }

    private boolean acquire(K aKey, long leaseMillis)
    {
      String lockKey = lockPrefix + aKey;
      String owner = owner();
      return redis.call(j -> {
        // The owner already holding the lock takes it again, as with a reentrant lock.
        if (owner.equals(j.get(lockKey)))
        {
          // No hold count is kept: one unlock frees the lock however often its owner took it, and
          // the lease is not renewed here.
          return true;
        }
        SetParams params = SetParams.setParams().nx();
        if (leaseMillis > 0)
        {
          params.px(leaseMillis);
        }
        // NX writes only when no owner holds the key. A lease makes the key expire by itself
        // (60000 ms for softLock), while 0 keeps it until unlock. SET answers OK only when it
        // wrote.
        return "OK".equals(j.set(lockKey, owner, params));
      });
    }

    private void acquireWaiting(K aKey, long leaseMillis)
    {
      while (!acquire(aKey, leaseMillis))
      {
        try
        {
          Thread.sleep(LOCK_RETRY_MILLIS);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          throw new IllegalStateException("Interrupted while waiting for the lock of key " + aKey + " of map " + getMapName(), e);
        }
      }
    }

    @Override
    public void lock(K aKey)
    {
      validateKey(aKey);
      acquireWaiting(aKey, 0L);
    }

    @Override
    @Deprecated
    public void softLock(K aKey)
    {
      validateKey(aKey);
      acquireWaiting(aKey, SOFT_LOCK_LEASE_MILLIS);
    }

    @Override
    public boolean tryLock(K aKey)
    {
      validateKey(aKey);
      return acquire(aKey, 0L);
    }

    @Override
    public boolean isLocked(K aKey)
    {
      validateKey(aKey);
      // True whoever holds the lock; a soft lock whose lease has expired no longer counts.
      return redis.call(j -> j.exists(lockPrefix + aKey));
    }

    @Override
    public void unlock(K aKey)
    {
      validateKey(aKey);
      Object removed = redis.call(j -> j.eval(UNLOCK, Collections.singletonList(lockPrefix + aKey), Collections.singletonList(owner())));
      // If nothing was deleted and the key still exists, another owner holds it. If the key is
      // gone, because it was never taken or its lease expired, unlock returns quietly.
      if (!Long.valueOf(1L).equals(removed) && isLocked(aKey))
      {
        throw new IllegalMonitorStateException("Current thread is not owner of the lock of key " + aKey + " of map " + getMapName());
      }
    }

    @Override
    public String toString()
    {
      return "RedisDistributedMap{" + "name=" + getMapName() + ", entrySet=" + entrySet() + '}';
    }
  }
}
