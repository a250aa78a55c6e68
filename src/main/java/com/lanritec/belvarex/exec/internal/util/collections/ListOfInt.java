/*
 * Growable list of primitive ints: add appends at elementSize and grows valueTable through
 * ensureCapacity when full. Slots at or beyond elementSize are spare capacity, and both fields are
 * public, so callers can read or change them directly.
 */
package com.lanritec.belvarex.exec.internal.util.collections;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ListOfInt implements Cloneable
{

  public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: ListOfInt.java 0 2019-10-10 14:59:03Z - $");

  private static final LogHelper oLog = new LogHelper(ListOfInt.class);

  public int[] valueTable;
  public int elementSize;

public ListOfInt ()
{
	this(37);
}

public ListOfInt (final int size)
{
	this.elementSize = 0;

	// A zero or negative size falls back to the default of 37 slots.
	if ( size <= 0 )
	{
		this.valueTable = new int[37];
	}
	else
	{
		this.valueTable = new int[size];
	}
}
/**
 * Answer a new ListOfInt which is a copy of the receiver
 */
public Object clone () throws CloneNotSupportedException
{
        // The whole backing array is copied, spare slots included, so the clone and the original
        // never share storage.
        ListOfInt result = (ListOfInt) super.clone();
        result.elementSize = this.elementSize;
        final int length = this.valueTable.length;
        result.valueTable = new int[length];
        System.arraycopy(this.valueTable,0,result.valueTable,0,length);
        return result;
}
/**
 * Add the new object to the end of the array, growing the array if
 * necessary
 */
public boolean add (final int value)
{
	if (this.elementSize == this.valueTable.length)
		this.ensureCapacity(this.elementSize + 1); // Grow the array

	this.valueTable[this.elementSize++] = value;
	return true;
}
/**
 * Grow the array.
 */
public void ensureCapacity (final int minCapacity)
{
		int oldCapacity = this.valueTable.length;
		if (minCapacity > oldCapacity) {
			// Capacity grows by half plus one, e.g. 37 gives 111 / 2 + 1 = 56, or to minCapacity
			// if that is larger; only the first elementSize values are copied.
			int newCapacity = ((oldCapacity * 3)/2 + 1);
    			if (newCapacity < minCapacity)
    		    		newCapacity = minCapacity;
			int[] newTable = new int[newCapacity];
			System.arraycopy(this.valueTable, 0, newTable, 0, this.elementSize);
			this.valueTable = newTable;
		}
}

public int size ()
{
	return this.elementSize;
}

public void clear ()
{
	// Only used slots are zeroed; the array keeps its grown length.
	for (int i=0; i<this.elementSize; i++ ) {
		this.valueTable[i] = 0;
	}
	this.elementSize = 0;
}

}
