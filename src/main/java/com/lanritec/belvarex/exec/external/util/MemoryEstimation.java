/*
 * Contract for approximate memory sizes, all returned as ints. It offers sizes of primitives and
 * references, fixed overheads for common collections and their entries, and estimators for
 * strings, string arrays, string-only maps and lists, primitive arrays, property references,
 * HashStringMap and arbitrary objects.
 */
package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract interface MemoryEstimation
{
  static final String VERSION = ModuleVersion.register("$Id: MemoryEstimation.java 28680 2012-06-04 11:39:03Z DevUserTwo $");
  
  public abstract int estimateString(String aString, boolean aFlag);
  
  public abstract int estimateString(String aString, boolean aFirstFlag, boolean aSecondFlag);
  
  public abstract int estimateHashMapContainingOnlyStrings(HashMap aMap);
  
  public abstract int estimateListOfStrings(List aList);
  
  public abstract int estimatePropertyReference(PropertyReference.I aReference);
  
  /**
   * Each collection type has one container overhead and one per-entry overhead. An estimate can
   * therefore grow with the element count: for example, overhead plus ten entry overheads for ten
   * elements, before adding the elements' own sizes.
   */
  public abstract int getArrayListOverhead();
  
  public abstract int getArrayListEntryOverhead();
  
  public abstract int getLinkedListEntryOverhead();
  
  public abstract int getHashSetOverhead();
  
  public abstract int getHashSetEntryOverhead();
  
  public abstract int getHashMapOverhead();
  
  /**
   * Sizes of a single primitive value or of one reference, used as building blocks.
   */
  public abstract int getSizeOfBoolean();
  
  public abstract int getSizeOfChar();
  
  public abstract int getSizeOfShort();
  
  public abstract int getSizeOfInt();
  
  public abstract int getSizeOfLong();
  
  public abstract int getSizeOfFloat();
  
  public abstract int getSizeOfReference();
  
  public abstract int estimateArrayOfInts(int[] aValues);
  
  public abstract int estimateArrayOfBooleans(boolean[] aValues);
  
  public abstract int estimateArrayOfStrings(String[] aValues, boolean aFirstFlag, boolean aSecondFlag);
  
  public abstract int getSizeOfField();
  
  public abstract int getSizeOfDouble();
  
  public abstract int getGenericObjectOverhead();
  
  public abstract int getHashMapEntryOverhead();
  
  public abstract int estimateJavaObjectSize(Object aObject);
  
  /**
   * Adds aIncrement to the int stored under aKey, letting callers tally sizes by key in a shared
   * map.
   */
  public abstract void incrementMapValue(Map aMap, String aKey, int aIncrement);
  
  public abstract int estimateHashStringMap(HashStringMap aMap);
}
