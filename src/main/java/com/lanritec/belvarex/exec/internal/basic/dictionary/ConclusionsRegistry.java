/*
 * Process-wide, index-addressed list of one representative Conclusion per conclusion type. The
 * list index is the type's id. Registration order decides ids, so registering A then B gives 0 and
 * 1. The copy-on-write list lets readers use it without locking while add is serialized.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConclusionsRegistry {
  public final static String VERSION = ModuleVersion.register("$Id: ConclusionsRegistry.java 0 2019-10-10 14:58:59Z - $");
  private static List<Conclusion> mConclusionMaintenanceMap = new CopyOnWriteArrayList<Conclusion>();

  /**
   * An id outside the list fails in the list's get with IndexOutOfBoundsException. A null entry
   * gives InvalidParameterException.
   */
  public static String getConclusionTypeByID(int aTypeID) {
    Conclusion cb = mConclusionMaintenanceMap.get(aTypeID);
    if (cb != null) 
      return cb.getTypeName(); 
    else
      throw new InvalidParameterException("unknown type: " + aTypeID);
  }

  public static String getConclusionVersionByID(int aTypeID) {
    Conclusion cb = mConclusionMaintenanceMap.get(aTypeID);
    if (cb != null) 
      return cb.getVersion(); 
    else
      throw new InvalidParameterException("unknown type: " + aTypeID);
  }

  /**
   * Linear, case-insensitive scan by type name. If a type named "Rule" sits at index 2, asking for
   * "RULE" returns 2. A name not found returns -1.
   */
  public static int getConclusionIDForName(String aName) {
    for (int i = 0; i < mConclusionMaintenanceMap.size(); i++)
      if (mConclusionMaintenanceMap.get(i).getTypeName().equalsIgnoreCase(aName)) 
        return i;
    return -1;
  }

  public final static int getNumberOfConclusionTypes() {
    return mConclusionMaintenanceMap.size();
  }

  /**
   * The returned index is the new type's id. The add and the size read run together under the
   * class lock, so each caller is handed its own index.
   */
  public static synchronized int add(Conclusion aConclusion) {
    mConclusionMaintenanceMap.add(aConclusion);
    return mConclusionMaintenanceMap.size()-1;
  }
  
  public static Conclusion get(int aIndex) {
    return mConclusionMaintenanceMap.get(aIndex);
  }
  
  public static int size() {
    return mConclusionMaintenanceMap.size();
  }

}
