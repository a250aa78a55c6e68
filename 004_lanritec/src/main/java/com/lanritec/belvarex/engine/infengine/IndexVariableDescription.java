/*
 * Designation of a property used by indexes, which records every index definition that maps onto
 * it, keyed by purpose. The constructor registers the first mapping's definition and addPurpose
 * adds more. A later definition with an existing purpose replaces the earlier one. Every read and
 * write of the purpose map locks on the map itself, since HashMap does no locking of its own.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a property used for indexing objects.
 * <p>
 * Unlike ordinary designations, it is possible for multiple index
 * purposes to call for the same designation, so the index definitions
 * are kept per purpose.
 *
 */
public final class IndexVariableDescription extends VariableDescription {
  public static final String COPYRIGHT = 
    "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: IndexVariableDescription.java,v 1.16 2006/12/28 01:42:08 devtwo Exp $");

  /**
   * Contains information about the purposes and their descriptions.
   */
  protected final Map mPurposeMap = new HashMap();

  /**
   * Passes the definition's page context class, the source property name, the full path and fixed
   * values to VariableDescription; the mapping's definition then becomes the first purpose entry.
   */
  IndexVariableDescription(PRThread aThread, String aFromPropertyName, 
                           IndexDefinition.PropertyMapping aMapping, 
                           String aFullPropertyPath) {
    super(aThread, aMapping.getIndexDefinition().getPageContextClass(), 
          aFromPropertyName, aFullPropertyPath, 
          0, 2, 
          'i', "");
    synchronized (mPurposeMap) {
      mPurposeMap.put(aMapping.getIndexDefinition().getPurpose(), aMapping.getIndexDefinition());
    }
  }
  void addPurpose(IndexDefinition.PropertyMapping aMapping) {
    synchronized (mPurposeMap) {
      mPurposeMap.put(aMapping.getIndexDefinition().getPurpose(), aMapping.getIndexDefinition());
    }
  }
  /**
   * Matches on purpose alone, so it returns true even when a different definition with that
   * purpose is the one stored.
   */
  boolean containsPurpose(IndexDefinition.PropertyMapping aMapping) {
    String key = aMapping.getIndexDefinition().getPurpose();
    synchronized (mPurposeMap) {
      return mPurposeMap.containsKey(key);
    }
  }
  public IndexDefinition getFromPurpose(String aPurpose) {
    synchronized (mPurposeMap) {
      return (IndexDefinition)mPurposeMap.get(aPurpose);
    }
  }
  /**
   * The caller must size the array from purposeMapSize. If the array is too small, toArray fills a
   * new array that is discarded, and aArray is left unchanged; another thread may add a purpose
   * between the two calls.
   */
  public void purposeMapToKeyArray(Object[] aArray) {
    synchronized (mPurposeMap) {
      mPurposeMap.keySet().toArray(aArray);
    }
  }
  public void purposeMapToValueArray(Object[] aArray) {
    synchronized (mPurposeMap) {
      mPurposeMap.values().toArray(aArray);
    }
  }
  /**
   * Returns the removed IndexDefinition, or null when no definition had that purpose.
   */
  public Object removeFromPurpose(String aPurpose) {
    synchronized (mPurposeMap) {
      return mPurposeMap.remove(aPurpose);
    }
  }
  public int purposeMapSize() {
    synchronized (mPurposeMap) {
      return mPurposeMap.size();
    }
  }
}
