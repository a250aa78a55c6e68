/*
 * Keeps a process-wide list of conclusion types, where a type's ID is its position in the list.
 * add appends a type and returns that position. The lookups turn an ID back into a name, a version
 * or the instance, or turn a name into an ID.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry for the list of registered conclusion maintenances.
 *
 */
public class ConclusionsRegistry
{
  private static final String VERSION = ModuleVersion.register("$Id: ConclusionsRegistry.java 102007 2014-08-22 05:43:35Z asmith $");

  /**
   * A copy-on-write list, so lookups read without locking while each add copies the backing array.
   */
  private static List<Conclusion> mConclusionMaintenanceMap = new CopyOnWriteArrayList<Conclusion>();
  
  public static String getConclusionTypeByID(int typeID)
  {
    // An ID outside 0 to size()-1 makes get throw IndexOutOfBoundsException before the null check
    // is reached; the check only catches a null that was stored by add.
    Conclusion maintenance = mConclusionMaintenanceMap.get(typeID);
    if (maintenance == null)
    {
      throw new InvalidParameterException("unknown type: " + typeID);
    }
    return maintenance.getTypeName();
  }

  public static String getConclusionVersionByID(int typeID)
  {
    Conclusion maintenance = mConclusionMaintenanceMap.get(typeID);
    if (maintenance == null)
    {
      throw new InvalidParameterException("unknown type: " + typeID);
    }
    return maintenance.getVersion();
  }

  public static int getConclusionIDForName(String typeName)
  {
    // A case-insensitive linear scan that returns the first match, so with types named "Foo" and
    // "FOO" the lower index wins; -1 means no match.
    for (int i = 0; i < mConclusionMaintenanceMap.size(); i++)
    {
      Conclusion maint = mConclusionMaintenanceMap.get(i);
      if (maint.getTypeName().equalsIgnoreCase(typeName))
      {
        return i;
      }
    }
    return -1;
  }
  
  public static final int getNumberOfConclusionTypes()
  {
    return mConclusionMaintenanceMap.size(); 
  }

  /**
   * Register a new maintenance type.
   * 
   * @param aConclusionMaintenance
   * 
   * @return index in the maintenance map on which the instance is stored
   */
  public static int add(Conclusion aConclusionMaintenance)
  {
    mConclusionMaintenanceMap.add(aConclusionMaintenance);
    return mConclusionMaintenanceMap.size() -1;
  }
  
  public static Conclusion  get(int aIndex)
  {
    return mConclusionMaintenanceMap.get(aIndex);
  }
  
  public static int size()
  {
    return mConclusionMaintenanceMap.size();
  }
}
