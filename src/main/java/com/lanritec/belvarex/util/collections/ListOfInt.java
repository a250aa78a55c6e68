/*
 * Keeps a growable list of int values in a public array whose first elementSize slots are in use.
 * add appends and grows the array through ensureCapacity when it is full; clear zeroes the used
 * slots and resets the count; clone gives the copy its own array of the same length.
 */
package com.lanritec.belvarex.util.collections;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ListOfInt implements Cloneable{


  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ListOfInt.java,v 1.3 2006/04/26 21:10:38 asmith Exp $");

  private static final LogHelper oLog = new LogHelper(ListOfInt.class);

  public int[] valueTable;
  public int elementSize = 0;

  public ListOfInt() {
    this(37);
  }

  public ListOfInt(int aNum) {
    super();
    // A zero or negative size falls back to 37 slots, so the array is never empty and each growth
    // step adds room.
    if (aNum <= 0) aNum = 37;
    this.valueTable = new int[aNum];
  }



  public Object clone() throws CloneNotSupportedException {
    ListOfInt result = (ListOfInt) super.clone();

    result.elementSize = this.elementSize;
    int size = valueTable.length;
    result.valueTable = new int[size];
    System.arraycopy(valueTable, 0, result.valueTable, 0, size);

    return result;
  }

  public boolean add(int aInteger) {
    if (this.elementSize == this.valueTable.length) {
      ensureCapacity(this.elementSize + 1);
    }
    this.valueTable[elementSize++] = aInteger;
    return true;
  }

  public void ensureCapacity(int pMinimumCapacity) {
    int oldCapacity = valueTable.length;

    if (pMinimumCapacity > oldCapacity) {
      // Grows to about one and a half times plus one, or to the requested minimum if that is
      // larger; for example 37 slots become 37*3/2+1 = 56. Only the first elementSize values are
      // copied.
      int newCapacity = (oldCapacity * 3)/2 + 1;
      if (newCapacity < pMinimumCapacity) {
        newCapacity = pMinimumCapacity;
      }
      int[] oldTable = valueTable;
      valueTable = new int[newCapacity];
      System.arraycopy(oldTable, 0, valueTable, 0, elementSize);
    }
  }

  public int size() {
    return this.elementSize;
  }

  public void clear() {
    for (int i=0;i<elementSize;valueTable[i++] = 0) ;
    elementSize = 0;
  }

}
