/*
 * Declares a named, cluster-wide Map of serializable keys and values that also reports its
 * category, stored class and size limit, offers per-key locking, and lets listeners follow entry
 * changes.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

@Deprecated
public interface PRDistributedMap<K extends Serializable, V extends Serializable> extends Map<K, V>
{
  /**
   * The copyright message.
   **/
  public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
  /**
   * The version of the interface.
   **/
  public static final String VERSION = ModuleVersion.register("$Id: PRDistributedMap.java 0 2019-10-10 14:59:53Z - $");
  
  public String getMapName();
  
  public String getCategory();
  
  public Class getObjectClass();
  
  public int getMaxObjectSize();
  
  public V get(Object aKey);
  
  public V put(K aKey, V aValue);

  public void putAll(Map<? extends K, ? extends V> aMap);
  
  public Set<K> keySet();
 
  public Collection<V> values();
 
  public Set<Map.Entry<K, V>> entrySet();
  
  /**
   * Pair each lock with an unlock on the same key.
   */
  public void lock(K aKey);
  
  public boolean tryLock(K aKey);
  
  public boolean isLocked(K aKey);
  
  public void unlock(K aKey);
  
  /**
   * Registers a listener for entry events and returns its registration id.
   */
  public String addEntryListener(PRDistributedMapEntryListener<K, V> listener);
  
  /**
   * Takes the id returned by addEntryListener, so callers must keep that id to detach the
   * listener.
   */
  public boolean removeEntryListener(String aRegistrationId);
  
}
