/*
 * Describes an indexed source property and the index definitions that use it, keyed by purpose.
 * The first mapping goes in through the constructor and later mappings through addPurpose. A
 * second mapping with the same purpose replaces the earlier definition. Every read and write of
 * the purpose map is synchronized on the map itself.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.HashMap;
import java.util.Map;

public final class IndexVariableDescription extends VariableDescription
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Acme Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: IndexVariableDescription.java,v 1.13 2006/05/24 11:33:37 asmith Exp $");
  protected final Map mPurposeMap = new HashMap();

  IndexVariableDescription(PRThread aThread, String aFromPropertyName, IndexDefinition.PropertyMapping aMapping, String aFullPropertyPath)
  {
    // The class is the definition's page context class, not its object class.
    super(aThread, aMapping.getIndexDefinition().getPageContextClass(), aFromPropertyName, aFullPropertyPath, 0, 2, 'i');
    synchronized (this.mPurposeMap) {
      this.mPurposeMap.put(aMapping.getIndexDefinition().getPurpose(), aMapping.getIndexDefinition());
    }
  }

  void addPurpose(IndexDefinition.PropertyMapping aMapping)
  {
    synchronized (this.mPurposeMap) {
      this.mPurposeMap.put(aMapping.getIndexDefinition().getPurpose(), aMapping.getIndexDefinition());
    }
  }

  boolean containsPurpose(IndexDefinition.PropertyMapping aMapping) {
    String key = aMapping.getIndexDefinition().getPurpose();
    synchronized (this.mPurposeMap) {
      return this.mPurposeMap.containsKey(key);
    }
  }

  public IndexDefinition getFromPurpose(String aPurpose) {
    synchronized (this.mPurposeMap) {
      return (IndexDefinition)this.mPurposeMap.get(aPurpose);
    }
  }

  /**
   * Callers should size the array with purposeMapSize(). If the array is too small,
   * Collection.toArray fills a new array that is discarded, so aArray stays unchanged. If it is
   * larger, the slot after the last key is set to null. Size and copy take the lock separately, so
   * the map can change between the two calls.
   */
  public void purposeMapToKeyArray(Object[] aArray)
  {
    synchronized (this.mPurposeMap) {
      this.mPurposeMap.keySet().toArray(aArray);
    }
  }

  /**
   * Follows the same array-size rules as purposeMapToKeyArray.
   */
  public void purposeMapToValueArray(Object[] aArray) {
    synchronized (this.mPurposeMap) {
      this.mPurposeMap.values().toArray(aArray);
    }
  }

  public Object removeFromPurpose(String aPurpose) {
    synchronized (this.mPurposeMap) {
      return this.mPurposeMap.remove(aPurpose);
    }
  }

  public int purposeMapSize() {
    synchronized (this.mPurposeMap) {
      return this.mPurposeMap.size();
    }
  }
}
