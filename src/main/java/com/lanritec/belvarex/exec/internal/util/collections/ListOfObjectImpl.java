package com.lanritec.belvarex.exec.internal.util.collections;

import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;

import java.util.Collection;

/**
 *  Implementation class for ListOfObject
 */
public class ListOfObjectImpl implements Cloneable, ListOfObject
{

  public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: ListOfObjectImpl.java 0 2019-10-10 14:59:03Z - $");

  private Object[] valueTable;
  private int elementSize;

public ListOfObjectImpl() {
	this( 37 );
}

/**
 * @param index
 */
public Object get(int index)
{
    // Reads the raw array, so indexes between size and capacity return null rather than throwing.
    return this.getValueTable()[index];
}

/**
 * @param oValue
 */
public void remove(Object oValue)
{
    int iIndex = indexOf(oValue);

    if (iIndex >= 0)
    {
        // Match is by identity (==), not equals, so an equal but distinct object is not removed.
        this.getValueTable()[iIndex] = null;
        if (iIndex + 1 < this.getElementSize())
        {
            // Shifts later elements left one place and clears the vacated last slot so it holds no
            // reference.
            System.arraycopy( this.getValueTable(), iIndex+1, this.getValueTable(), iIndex , this.getElementSize()-iIndex-1);
            this.getValueTable()[this.getElementSize()-1] = null;
        }
        this.setElementSize(this.getElementSize() - 1);
    }

}

public ListOfObjectImpl(int size) {
        this.initialize( size );
}

/*
 *  initialize the attributes of this instance
 */

public void initialize(int size) {
        this.setElementSize(0);
        this.valueTable = new Object[size];
}


public void destroy() {
        this.setElementSize(0);
        this.valueTable = null;
}

public int indexOf(Object o) {
        int i;
        for (i=0; i<this.getElementSize(); i++)
        if (this.getValueTable()[i] == o)
                return i;
        return -1;
}

/**
 * Answer a new ListOfObject which is a copy of the receiver
 */
public Object clone () throws CloneNotSupportedException {
        ListOfObjectImpl result = (ListOfObjectImpl) super.clone();
        result.setElementSize(this.getElementSize());
        final int length = this.getValueTable().length;
        result.valueTable = new Object[length];
        System.arraycopy(this.valueTable,0,result.valueTable,0,length);
        return result;
}

/**
 * Insert the new object at idx, growing the array if
 * necessary
 */
public boolean add(final int idx, final Object value) {

        // Grow the array if necessary
        if (this.getElementSize() == this.valueTable.length)
                this.ensureCapacity(this.getElementSize() + 1); // Grow the array
      	    // Insert in middle: Slide over array
      	if (idx == this.getElementSize()
      	    ||
      	    (this.getElementSize() == 0
      	     && idx == 0)
      	    )
      	    this.valueTable[idx] = value;
	else {
      	    // Slides elements from idx onward one place right to open the insertion slot.
      	    System.arraycopy(this.valueTable,idx,this.valueTable,idx+1,this.getElementSize()-idx);
      	    this.valueTable[idx] = value;
        }
        this.setElementSize(this.getElementSize() + 1);
	return true;
}

public void replace(final int aIndex, final Object aValue) {
        // Only the upper bound is checked; a negative index fails on the array access itself.
        if (aIndex >= this.size()) {
                throw new IndexOutOfBoundsException();
        }
        this.valueTable[aIndex] = aValue;
}

/**
 * Add the new object to the end of the array, growing the array if
 * necessary
 */
public boolean add(final Object value) {
        return this.add( this.getElementSize(), value );
}

/**
 * Add the elements in aList to this.  The order of the elements are the same
 * as they appear in aList and they are added to the end of this.
 */
public boolean addAll(ListOfObject aList) {
        return this.addAll( this.size(), aList );
}

/**
 * Add the elements in aList to this at a specific location.  The order of
 * the elements are the same as they appear in aList and they will be added
 * at the specified location.  The following elements will move over to
 * accomodate the added elements
 */
public boolean addAll( int aStartIdx, ListOfObject aList) {
        final int otherSize = aList.size();

        // Room for both lists is reserved first, so the two copies below never overflow.
        this.ensureCapacity(this.getElementSize() + otherSize);

        // Opens a gap of otherSize slots at aStartIdx by moving the tail right.
        System.arraycopy(this.valueTable, aStartIdx, this.valueTable, aStartIdx + otherSize, this.size() - aStartIdx);

        // Assumes the argument is a ListOfObjectImpl, otherwise a ClassCastException is thrown.
        System.arraycopy(((ListOfObjectImpl)aList).valueTable, 0, this.valueTable, aStartIdx, otherSize);

        this.setElementSize( this.getElementSize() + otherSize );

        return true;
}

/**
 * Grow the array.
 */
public void ensureCapacity(final int minCapacity) {
        int oldCapacity = this.valueTable.length;
        if (minCapacity > oldCapacity) {
                int newCapacity = ((oldCapacity * 3)/2 + 1);
                if (newCapacity < minCapacity)
                        newCapacity = minCapacity;
                Object[] newTable = new Object[newCapacity];
                System.arraycopy(this.valueTable, 0, newTable, 0, this.getElementSize());
                this.valueTable = newTable;
        }
}

public int size() {
        return this.getElementSize();
}

public void clear()
{

        for (int i=0; i<this.getElementSize(); i++ ) {
                this.valueTable[i] = null;
        }
        this.setElementSize(0);
}

/**
 * Return a readable version of the storage object.
 * @return  String
 */
public final String toString ()
{
	StringBuilder sbResult = new StringBuilder(1024);

	sbResult.append("ListOfObject[size:").append(this.size()).append("] contains:\n");

	for (int i = 0; i < this.size(); i++)
	{
		sbResult.append('\t').append(i).append(") [").append(this.get(i)).append("]\n");
	}

	return sbResult.toString();
}

/**
 * @param aSource
 */
public boolean addAll(Collection aSource) {
    // null or empty is OK, but we return false
    if (aSource == null)
      return false;
    final int nSize = aSource.size();
    if (nSize == 0)
      return false;

    // The scratch array comes from ObjectArrayFactory and is returned in finally even if the copy
    // fails.
    Object[] objCopyTo = ObjectArrayFactory.acquire( nSize );
    try
    {
      objCopyTo = aSource.toArray(objCopyTo);
      // Reserves one slot beyond what is needed.
      this.ensureCapacity(this.getElementSize() + nSize + 1);
      System.arraycopy(objCopyTo, 0, this.valueTable, this.getElementSize(), nSize);
      this.setElementSize( this.getElementSize() + nSize );
    }
    finally
    {
      ObjectArrayFactory.release(objCopyTo);
    }
    return true;
}

/**
 * @param aSource
 */
public void replaceContentsWith(ListOfObject aSource) {
    // Overwrites from index 0 and nulls every slot past the new size so no old references remain.
    this.ensureCapacity( aSource.size() );
    System.arraycopy(((ListOfObjectImpl)aSource).valueTable, 0, this.valueTable, 0, aSource.size());
    for (int i=aSource.size(); i < this.valueTable.length; i++)
      this.valueTable[i] = null;
    this.setElementSize( aSource.size() );
}

public void setElementSize(int elementSize) {
        this.elementSize = elementSize;
}

public int getElementSize() {
        return elementSize;
}
public Object[] getValueTable() {
        return valueTable;
}
}
