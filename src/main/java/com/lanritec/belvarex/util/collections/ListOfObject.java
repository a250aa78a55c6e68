/*
 * Keeps a growable list of object references in a public array whose first elementSize slots are
 * in use. Inserts call ensureCapacity, then shift later elements up with System.arraycopy; removal
 * shifts them down. destroy drops the array, so initialize must run again before any further use.
 */
package com.lanritec.belvarex.util.collections;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ListOfObject implements Cloneable {


  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ListOfObject.java,v 1.7 2006/04/26 21:10:38 asmith Exp $");

  private static final LogHelper oLog = new LogHelper(ListOfObject.class);



  public Object[] valueTable;
  public int elementSize;

  
  public  Object get(int idx) {
	  return valueTable[idx];
  }
  
  public void remove(Object object) {
	
		  int idx;
		  // Only the first identical reference is removed; later elements move down one slot and
		  // the vacated last slot is nulled so no stale reference stays behind.
		  if ((idx = indexOf(object))>=0) {
			  
			  valueTable[idx] = null;
			  if (idx+1<elementSize){
			  System.arraycopy(valueTable,idx+1,valueTable,idx, elementSize-idx-1);
			  valueTable[elementSize-1] = null;
			  }
			  
			  elementSize--;
		  }
  }
  
  public ListOfObject() {
    this( 37 );
  }

  /**
   * Create a ListOfObject
   * @param aNum
   */
  public ListOfObject(int aNum) {
    super();
    initialize(aNum);
  }

  /**
   * Initialize the table with a given size
   * @param aNum
   */
  public void initialize( int aNum )
  {
    this.elementSize = 0;
    this.valueTable = new Object[aNum];
  }

  /**
   * Destroy the table, erasing all information
   */
  public void destroy()
  {
    this.elementSize = 0;
    this.valueTable = null;
  }

  /**
   * Return the index of an object (compared by identity)
   */
  public int indexOf(Object o )
  {
    for( int i=0; i < elementSize; i++ )
    {
      if( valueTable[i] == o )
      {
        return i;
      }
    }
    return -1;
  }

  public Object clone() throws CloneNotSupportedException {
    ListOfObject result = (ListOfObject) super.clone();

    result.elementSize = this.elementSize;
    int size = valueTable.length;
    result.valueTable = new Object[size];
    System.arraycopy(valueTable, 0, result.valueTable, 0, size);

    return result;
  }

  /**
   * Insert an object at the given index, shifting later elements up
   */
  public boolean add( int aStartIdx, Object aObject) {
    // Capacity is checked before the shift, because the shift writes one slot past the last
    // element.
    if (this.elementSize == this.valueTable.length) {
      ensureCapacity(this.elementSize + 1);
    }
    // Appending at the end needs no shift; otherwise, with 3 elements and aStartIdx 1, elements
    // 1..2 move to 2..3 before the new object goes into slot 1.
    if (aStartIdx == elementSize || (elementSize == 0 && aStartIdx ==0)) {
      this.valueTable[aStartIdx] = aObject;
    } else {
      System.arraycopy(valueTable, aStartIdx, valueTable, aStartIdx+1, elementSize-aStartIdx);
      this.valueTable[aStartIdx] = aObject;
    }

    elementSize++;
    return true;
  }

  public boolean add(Object aObject) {
    return this.add(this.elementSize, aObject);
  }

  public boolean addAll(ListOfObject aList) {
    return addAll(this.size(), aList);
  }

  /**
   * Insert all elements of a list at the given index
   */
  public boolean addAll(int aStartIdx, ListOfObject aList) {

    // Room for both lists is made first. The tail from aStartIdx then moves up by the other list's
    // size to open a gap, and the other list's used slots are copied into it; inserting 2 elements
    // at index 1 of a 4-element list moves elements 1..3 to 3..5.
    ensureCapacity(elementSize + aList.size());
    System.arraycopy(valueTable, aStartIdx, valueTable, aStartIdx + aList.size(), this.size() - aStartIdx);
    System.arraycopy(aList.valueTable, 0, valueTable, aStartIdx, aList.size());
    elementSize+=aList.size();
    return true;
  }

  public void ensureCapacity(int pMinimumCapacity) {
    int oldCapacity = valueTable.length;

    if (pMinimumCapacity > oldCapacity) {
      int newCapacity = (oldCapacity * 3)/2 + 1;
      if (newCapacity < pMinimumCapacity) {
        newCapacity = pMinimumCapacity;
      }
      Object[] oldTable = valueTable;
      valueTable = new Object[newCapacity];
      System.arraycopy(oldTable, 0, valueTable, 0, elementSize);
    }
  }

  public int size() {
    return this.elementSize;
  }

  public void clear() {
    // Nulls each used slot so the list no longer references the cleared objects; the capacity is
    // kept.
    for (int i=0;i<elementSize;valueTable[i++] = null) ;
    elementSize = 0;
  }

}
