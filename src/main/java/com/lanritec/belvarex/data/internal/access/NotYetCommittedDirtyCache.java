/*
 * Declares a cache keyed by handle strings whose values are class strings. It is read through
 * containsKey and get, changed through put, remove and reset, and walked through values, an
 * entry-set iterator or a CacheContainer visitor.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.Iterator;

public interface NotYetCommittedDirtyCache
{

  static final String VERSION = ModuleVersion.register("$Id: NotYetCommittedDirtyCache.java 85565 2014-03-28 17:27:13Z AlexSmith $");

  /** Read methods */
  public boolean containsKey(String aHandle);

  public String get(String aHandle);
  
  /** Write methods */

  public void put(String aHandle, String aClass);
  
  public String remove(String aHandle);

  /** Extra methods */
  public int size();

  public Collection<ClassXref> values();

  public void reset();

  public Iterator getEntrySetIterator(); 
  
  /**
   * Passes the cache to the given visitor; since this can throw any checked Exception, callers
   * must catch or declare Exception.
   */
  void accept(CacheContainer.NotYetCommittedDirtyVisitor aVisitor) throws Exception;

}
