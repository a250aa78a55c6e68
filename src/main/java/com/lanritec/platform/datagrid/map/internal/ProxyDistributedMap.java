/*
 * Stands in for a DistributedMap and defers creating it. The supplier runs on the first call that
 * needs the real map, and its result is kept in a field; later calls delegate to that same
 * instance. Every interface method, plus equals, hashCode and toString, goes through
 * getOrLoadDistributedMap, so any of them can trigger the load. Two proxies are equal when their
 * loaded maps are equal.
 */
package com.lanritec.platform.datagrid.map.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.map.DistributedMap;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

/**
 * DistributedMap proxy. This class creates a Distributed Map only when needed. Only the first method call loads the heavy resource. This class can be safely be
 * created in any thread.
 * 
 * 
 */
public class ProxyDistributedMap<K extends Serializable, V extends Serializable> implements DistributedMap<K, V>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Must not return null: a null result leaves the field null, so the delegate call throws
   * NullPointerException and the supplier runs again on the next call.
   */
  private final Supplier<DistributedMap<K, V>> mapSupplier;

  /**
   * Null until the first delegated call; it is set once the supplier returns a map and reused
   * afterwards.
   */
  private DistributedMap<K, V> map;

  /**
   * Use this class with method reference to loadDistributedMap.<br/>
   * Here's how to do it: {@code new ProxyDistributedMap<>(this::loadDistributedMap)}
   *
   * @param mapSupplier generator for distributed map. Must not return {@code null}!
   */
  public ProxyDistributedMap(Supplier<DistributedMap<K, V>> mapSupplier)
  {
    // Only the supplier is stored; nothing is loaded during construction.
    this.mapSupplier = Objects.requireNonNull(mapSupplier);
  }

  // delegate required methods -------------------------------------

  @Override
  public String getMapName()
  {
    return getOrLoadDistributedMap().getMapName();
  }

  @Override
  public int getMaxObjectSize()
  {
    return getOrLoadDistributedMap().getMaxObjectSize();
  }

  @Override
  public boolean containsKey(K key)
  {
    return getOrLoadDistributedMap().containsKey(key);
  }

  @Override
  public V get(K aKey)
  {
    return getOrLoadDistributedMap().get(aKey);
  }

  @Override
  public V put(K aKey, V aValue)
  {
    return getOrLoadDistributedMap().put(aKey, aValue);
  }

  @Override
  public V remove(K key)
  {
    return getOrLoadDistributedMap().remove(key);
  }

  @Override
  public void set(K aKey, V aValue)
  {
    getOrLoadDistributedMap().set(aKey, aValue);
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> aMap)
  {
    getOrLoadDistributedMap().putAll(aMap);
  }

  @Override
  public void clear()
  {
    getOrLoadDistributedMap().clear();
  }

  @Override
  public Set<K> keySet()
  {
    return getOrLoadDistributedMap().keySet();
  }

  @Override
  public Collection<V> values()
  {
    return getOrLoadDistributedMap().values();
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet()
  {
    return getOrLoadDistributedMap().entrySet();
  }

  @Override
  public int size()
  {
    return getOrLoadDistributedMap().size();
  }

  @Override
  public void lock(K aKey)
  {
    getOrLoadDistributedMap().lock(aKey);
  }

  @Override
  public void softLock(K aKey)
  {
    // Forwarded unchanged, even though the interface marks softLock as deprecated.
    getOrLoadDistributedMap().softLock(aKey);
  }

  @Override
  public boolean tryLock(K aKey)
  {
    return getOrLoadDistributedMap().tryLock(aKey);
  }

  @Override
  public boolean isLocked(K aKey)
  {
    return getOrLoadDistributedMap().isLocked(aKey);
  }

  @Override
  public void unlock(K aKey)
  {
    getOrLoadDistributedMap().unlock(aKey);
  }

  // technical methods -------------------------------------

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    ProxyDistributedMap<?, ?> that = (ProxyDistributedMap<?, ?>)o;
    // Comparing two proxies loads the delegates of both sides, so even equals can make the
    // provider create maps.
    return Objects.equals(getOrLoadDistributedMap(), that.getOrLoadDistributedMap());
  }

  @Override
  public int hashCode()
  {
    // Hashing loads the map too, so adding an unloaded proxy to a hash-based collection triggers
    // its creation.
    return Objects.hash(getOrLoadDistributedMap());
  }

  // helper methods -------------------------------------

  private DistributedMap<K, V> getOrLoadDistributedMap()
  {
    // orElseGet calls the supplier only while map is null; once the field holds a value, the
    // supplier is not consulted again.
    map = Optional.ofNullable(map).orElseGet(mapSupplier);
    return map;
  }

  @Override
  public String toString()
  {
    return "ProxyDistributedMap{" +
      ", map=" + getOrLoadDistributedMap() +
      '}';
  }
}
