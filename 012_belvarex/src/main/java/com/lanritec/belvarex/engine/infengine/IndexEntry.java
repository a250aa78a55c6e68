/*
 * Cache entry mapping keys to IndexVariableDescription values, backed by a
 * ConcurrentReaderHashMap. The copy constructor builds a new map holding the same values, so later
 * puts on either entry do not show up in the other. keySet and values return views backed by the
 * map.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.oswego.concurrent.ConcurrentReaderHashMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class IndexEntry extends NetworkCacheEntry
{
  public static final String COPYRIGHT = "Copyright (c) 2005 Acme Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: IndexEntry.java,v 1.6 2006/04/26 21:10:14 asmith Exp $");

  static Class indexEntryClass;
  /**
   * Logger shared by every instance, created once when the class loads.
   */
  private static final LogHelper oLog = new LogHelper(indexEntryClass == null ? (indexEntryClass = class$("com.lanritec.belvarex.engine.infengine.IndexEntry")) : indexEntryClass);
  private final Map mMap;

  public IndexEntry()
  {
    this.mMap = new ConcurrentReaderHashMap();
  }

  public IndexEntry(IndexEntry aCopyEntry) {
    this.mMap = new ConcurrentReaderHashMap(aCopyEntry.mMap);
  }

  public Object get(Object aKey) {
    return this.mMap.get(aKey);
  }

  /**
   * Stores the description under aKey and returns the value previously held for that key, or null.
   */
  public Object put(Object aKey, IndexVariableDescription aValue) {
    String propKey = aValue.getPropertyKey();
    if (propKey == null)
      propKey = aValue.getClassName() + "." + aValue.getPropertyName();
    return this.mMap.put(aKey, aValue);
  }

  public int size() {
    return this.mMap.size();
  }

  public Set keySet() {
    return this.mMap.keySet();
  }

  public Collection values() {
    return this.mMap.values();
  }

  /**
   * Resolves the class by name for the logger above and turns a missing class into
   * NoClassDefFoundError.
   */
  static Class class$(String s)
  {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException localClassNotFoundException) {
      throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
    }
  }
}
