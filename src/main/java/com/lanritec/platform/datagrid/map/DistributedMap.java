package com.lanritec.platform.datagrid.map;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * An interface that exposes operations specific to a Distributed Map on the platform.
 * </p>
 * <p>
 * <b>Note:</b> Few of the basic operations like get/put/remove etc behave the same way as regular Java Map
 * </p>
 *
 * @param <K>
 * @param <V>
 */
public interface DistributedMap<K extends Serializable, V extends Serializable>
{
  String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Gets the name/instance details of the map instance associated with a distributed map.
   *
   * @return
   */
  public String getMapName();

  /**
   * Gets the size of the object allowed in the map.
   *
   * @return
   */
  public int getMaxObjectSize();

  public V get(K aKey);

  /**
   * Returns the previous value, like Map.put.
   */
  public V put(K aKey, V aValue);

  /**
   * Stores the value like put but returns nothing.
   */
  public void set(K aKey, V aValue);

  public void putAll(Map<? extends K, ? extends V> aMap);

  public Set<K> keySet();

  public Collection<V> values();

  public Set<Map.Entry<K, V>> entrySet();

  public void clear();

  public boolean containsKey(K aKey);

  public V remove(K aKey);

  public int size();

  /**
   * Locks are per key; unlock must be called for each key locked with lock or a successful
   * tryLock.
   */
  public void lock(K aKey);

  @Deprecated
  public void softLock(K aKey);

  /**
   * Returns at once with true only if the lock was obtained.
   */
  public boolean tryLock(K aKey);

  public boolean isLocked(K aKey);

  public void unlock(K aKey);
}
