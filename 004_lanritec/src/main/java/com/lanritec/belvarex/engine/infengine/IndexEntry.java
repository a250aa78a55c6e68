/*
 * Network cache entry holding index variable descriptions under arbitrary keys. It uses a
 * ConcurrentReaderHashMap, so lookups do not block while another thread writes.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.oswego.concurrent.ConcurrentReaderHashMap;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to store indexing information in the network cache.
 * 
 */
public class IndexEntry extends NetworkCacheEntry {
  public static final String COPYRIGHT = 
    "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: IndexEntry.java,v 1.7 2006/11/06 17:50:07 devtwo Exp $");

  private final Map mMap;

  public IndexEntry() {
    super();
    mMap = new ConcurrentReaderHashMap();
  }
  /**
   * Copies the key-to-description pairs into a new map; the descriptions themselves are shared
   * with the source entry, not cloned.
   */
  public IndexEntry(IndexEntry aCopyEntry) {
    mMap = new ConcurrentReaderHashMap(aCopyEntry.mMap);
  }
  public Object get(Object aKey) {
    return mMap.get(aKey);
  }
  public Object put(Object aKey, IndexVariableDescription aValue) {
    return mMap.put(aKey, aValue);
  }
  public int size() {
    return mMap.size();
  }
  /**
   * keySet and values are views backed by the map, so they reflect later puts.
   */
  public Set keySet() {
    return mMap.keySet();
  }
  public Collection values() {
    return mMap.values();
  }
}
