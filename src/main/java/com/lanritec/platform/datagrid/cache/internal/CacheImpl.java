/*
 * Forwards every Cache operation to the CacheHolder it was built with and keeps no other state, so
 * results, missing-key handling and failures all come from that holder. Equality and hashing also
 * depend on the holder alone, which lets separately created wrappers around equal holders compare
 * equal.
 */
package com.lanritec.platform.datagrid.cache.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datagrid.cache.Cache;
import com.lanritec.platform.datagrid.cache.provider.CacheHolder;

import java.util.Iterator;
import java.util.Objects;

/**
 * The Class CacheImpl.
 * 
 * @param <K>
 *            the key type
 * @param <V>
 *            the value type
 */
public class CacheImpl<K, V> implements Cache<K, V>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** The Constant serialVersionUID. */
  private static final long serialVersionUID = 7151219047144481877L;

  /** The cacheholder. */
  final CacheHolder<K, V> cacheholder;

  /**
   * Instantiates a new cache impl.
   * 
   * @param holder
   *            the holder
   */
  public CacheImpl(CacheHolder holder)
  {
    // The raw CacheHolder is assigned to a CacheHolder<K, V> field without a check, so nothing
    // here confirms that the holder's key and value types match K and V. The reference is stored
    // as given, and a null holder only fails on the first delegated call.
    cacheholder = holder;
  }

  /**
   * Gets the cacheholder.
   * 
   * @return the cacheholder
   */
  public CacheHolder getCacheholder()
  {
    // Returns the same holder reference in raw form, which lets callers reach the holder's Java
    // cache interface through it.
    return cacheholder;
  }

  /**
   * @see com.lanritec.platform.datagrid.cache.Cache#getName()
   */
  @Override
  public String getName()
  {
    return cacheholder.getName();
  }

  /**
   * @see com.lanritec.platform.datagrid.cache.Cache#getKeyType()
   */
  @Override
  public Class<K> getKeyType()
  {
    return cacheholder.getKeyType();
  }

  /**
   * @see com.lanritec.platform.datagrid.cache.Cache#getValueType()
   */
  @Override
  public Class<V> getValueType()
  {
    return cacheholder.getValueType();
  }

  /**
   * @see com.lanritec.platform.datagrid.cache.Cache#get(java.lang.Object)
   */
  @Override
  public V get(K key)
  {
    // Whatever the holder returns for an absent key is passed back unchanged.
    return cacheholder.get(key);
  }

  /**
   * @see com.lanritec.platform.datagrid.cache.Cache#containsKey(java.lang.Object)
   */
  @Override
  public boolean containsKey(K key)
  {
    return cacheholder.containsKey(key);
  }

  /**
   * @see com.lanritec.platform.datagrid.cache.Cache#put(java.lang.Object,
   *      java.lang.Object)
   */
  @Override
  public void put(K key, V value)
  {
    // No key or value checks happen here, so rejecting nulls or mismatched types is left to the
    // holder.
    cacheholder.put(key, value);
  }

  /**
   * @see com.lanritec.platform.datagrid.cache.Cache#remove(java.lang.Object)
   */
  @Override
  public boolean remove(K key)
  {
    return cacheholder.remove(key);
  }

  /**
   * @see com.lanritec.platform.datagrid.cache.Cache#clear()
   */
  @Override
  public void clear()
  {
    cacheholder.clear();
  }

  /**
   * @see com.lanritec.platform.datagrid.cache.Cache#replace(java.lang.Object, java.lang.Object)
   */
  @Override
  public boolean replace(K key, V value)
  {
    // The two-argument and three-argument replace methods each call the holder method of the same
    // shape and return its result.
    return cacheholder.replace(key, value);
  }

  /**
   * @see com.lanritec.platform.datagrid.cache.Cache#iterator()
   */
  @Override
  public Iterator<CacheEntry<K, V>> iterator()
  {
    // The holder's iterator is returned directly, so this wrapper takes no snapshot of the
    // entries.
    return cacheholder.iterator();
  }

  /**
   * @see com.lanritec.platform.datagrid.cache.Cache#putIfAbsent(java.lang.Object, java.lang.Object)
   */
  @Override
  public boolean putIfAbsent(K key, V value)
  {
    return cacheholder.putIfAbsent(key, value);
  }

  /**
   * @see com.lanritec.platform.datagrid.cache.Cache#replace(java.lang.Object, java.lang.Object, java.lang.Object)
   */
  @Override
  public boolean replace(K key, V oldValue, V newValue)
  {
    return cacheholder.replace(key, oldValue, newValue);
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    // Comparing exact classes means an instance of a subclass never equals a plain CacheImpl, even
    // when both wrap the same holder.
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    CacheImpl<?, ?> cache = (CacheImpl<?, ?>) o;
    // Objects.equals also covers null holders, so two wrappers that both hold null are equal.
    return Objects.equals(cacheholder, cache.cacheholder);
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // Agrees with equals because only the holder is hashed; a null holder hashes as a one-element
    // array holding null, which gives 31 * 1 + 0 = 31.
    return Objects.hash(cacheholder);
  }
}
