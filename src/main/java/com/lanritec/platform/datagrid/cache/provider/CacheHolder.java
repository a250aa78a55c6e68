/*
 * Declares a typed key/value cache wrapper: reads and writes, conditional putIfAbsent and replace,
 * iteration over entries, and destroyCache, plus access to the underlying javax.cache Cache, its
 * name and its key and value classes.
 */
package com.lanritec.platform.datagrid.cache.provider;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Iterator;

import javax.cache.Cache;

public interface CacheHolder<K, V>
{
  String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Returns the raw Cache type, so callers using it directly lose the K and V typing.
   */
  public Cache getJavaCacheInterface();

  public String getName();

  public Class<K> getKeyType();

  public Class<V> getValueType();

  public V get(K aKey);

  boolean containsKey(K aKey);

  public void put(K aKey, V aValue);

  public boolean remove(K aKey);

  public void clear();

  public boolean replace(K key, V newValue);

  /**
   * iterate through CacheEntry objects
   * 
   * @return
   */
  public Iterator<com.lanritec.platform.datagrid.cache.Cache.CacheEntry<K, V>> iterator();

  boolean putIfAbsent(K key, V value);

  boolean replace(K key, V oldValue, V newValue);

  public void destroyCache();
}
