/*
 * getDistributedMap wraps the per-name entry map and the per-name lock map in a new
 * StandAloneDistributedMap on every call, so many wrappers can share one name. Reads and writes go
 * straight to the shared ConcurrentHashMap after the inherited key or entry validation. Key locks
 * are ReentrantLocks made on first use of a key; they are held by threads, so a lock taken in one
 * thread must be released by that same thread.
 */
package com.lanritec.platform.datagrid.map.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.AbstractDistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMap;
import com.lanritec.platform.datagrid.map.DistributedMapProvider;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Distributed maps of a node that runs without a clustering technology: each named map is a map
 * of this JVM, and its key locks are locks of this JVM. Maps asked for under the same name share
 * their entries and locks, as the clustered maps do.
 */
public class StandAloneMapProvider implements DistributedMapProvider
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Entry maps by map name; a map is created on the first request for its name and kept for the
   * provider's life.
   */
  private final Map<String, ConcurrentHashMap<Serializable, Serializable>> maps = new ConcurrentHashMap<>();

  /**
   * Key locks by map name, kept apart from the entries, so clear() on the entry map leaves the
   * locks in place.
   */
  private final Map<String, ConcurrentHashMap<Serializable, ReentrantLock>> locks = new ConcurrentHashMap<>();

  @Override
  public <T extends Serializable> DistributedMap getDistributedMap(String mapName, Class<T> objectClass, int maxObjectSize)
  {
    return new StandAloneDistributedMap<>(mapName, objectClass, maxObjectSize,
        maps.computeIfAbsent(mapName, n -> new ConcurrentHashMap<>()),
        locks.computeIfAbsent(mapName, n -> new ConcurrentHashMap<>()));
  }

  @SuppressWarnings("unchecked")
  private static final class StandAloneDistributedMap<K extends Serializable, V extends Serializable> extends AbstractDistributedMap<K, V>
  {
    private final ConcurrentHashMap<K, V> map;

    private final ConcurrentHashMap<K, ReentrantLock> keyLocks;

    StandAloneDistributedMap(String mapName, Class<?> objectClass, int maxObjectSize, ConcurrentHashMap<?, ?> map, ConcurrentHashMap<?, ReentrantLock> keyLocks)
    {
      super(mapName, objectClass, maxObjectSize);
      // The casts check nothing at run time; the element types rest on every caller of one name
      // using the same types.
      this.map = (ConcurrentHashMap<K, V>) map;
      this.keyLocks = (ConcurrentHashMap<K, ReentrantLock>) keyLocks;
    }

    private ReentrantLock lockOf(K aKey)
    {
      // A key's lock is created on its first lock or tryLock and then kept, so every wrapper of
      // the name locks the same object.
      return keyLocks.computeIfAbsent(aKey, k -> new ReentrantLock());
    }

    @Override
    public V get(K aKey)
    {
      validateKey(aKey);
      return map.get(aKey);
    }

    @Override
    public V put(K aKey, V aValue)
    {
      validateEntry(aKey, aValue);
      return map.put(aKey, aValue);
    }

    @Override
    public void set(K aKey, V aValue)
    {
      validateEntry(aKey, aValue);
      map.put(aKey, aValue);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> aMap)
    {
      // Every entry is validated before anything is written.
      for (Map.Entry<? extends K, ? extends V> e : aMap.entrySet())
      {
        validateEntry(e.getKey(), e.getValue());
      }
      map.putAll(aMap);
    }

    @Override
    public Set<K> keySet()
    {
      // keySet, values and entrySet are live views of the shared map: they show other wrappers'
      // writes, and removals through them change the map.
      return map.keySet();
    }

    @Override
    public Collection<V> values()
    {
      return map.values();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
      return map.entrySet();
    }

    @Override
    public void clear()
    {
      map.clear();
    }

    @Override
    public boolean containsKey(K aKey)
    {
      validateKey(aKey);
      return map.containsKey(aKey);
    }

    @Override
    public V remove(K aKey)
    {
      validateKey(aKey);
      return map.remove(aKey);
    }

    @Override
    public int size()
    {
      return map.size();
    }

    @Override
    public void lock(K aKey)
    {
      validateKey(aKey);
      // Blocks until the lock is free. The lock is reentrant, so a thread that locks a key twice
      // must unlock it twice.
      lockOf(aKey).lock();
    }

    @Override
    @Deprecated
    public void softLock(K aKey)
    {
      // A lease guards against a member that leaves the cluster holding the lock; within one JVM
      // the lock is taken like lock(K).
      lock(aKey);
    }

    @Override
    public boolean tryLock(K aKey)
    {
      validateKey(aKey);
      return lockOf(aKey).tryLock();
    }

    @Override
    public boolean isLocked(K aKey)
    {
      validateKey(aKey);
      // Uses get rather than lockOf, so asking about a key never creates its lock; the answer is
      // true while any thread holds it.
      ReentrantLock lock = keyLocks.get(aKey);
      return lock != null && lock.isLocked();
    }

    @Override
    public void unlock(K aKey)
    {
      validateKey(aKey);
      // A key that no thread holds is skipped, so unlock does nothing there; a lock held by
      // another thread still makes ReentrantLock.unlock throw IllegalMonitorStateException.
      if (isLocked(aKey))
      {
        keyLocks.get(aKey).unlock();
      }
    }

    @Override
    public String toString()
    {
      return "StandAloneDistributedMap{" + "name=" + getMapName() + ", entrySet=" + map.entrySet() + '}';
    }
  }
}
