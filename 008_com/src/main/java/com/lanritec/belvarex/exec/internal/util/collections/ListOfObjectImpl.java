/*
 * A growable array list of object references: valueTable holds the elements in slots 0 to
 * elementSize-1, and elementSize counts them. Inserts shift later elements right, and
 * ensureCapacity grows the array by about half when it is full. Removal finds an element by
 * identity, shifts later elements left and nulls the freed slot. The two-list operations cast
 * their argument to ListOfObjectImpl and read its array directly. After destroy the array is gone,
 * so initialize must run again before the list is used.
 */
package com.lanritec.belvarex.exec.internal.util.collections;

import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;

import java.util.Collection;

public class ListOfObjectImpl
	implements Cloneable, ListOfObject
{
	private static final String VERSION = ModuleVersion.register("$Id: ListOfObjectImpl.java 40725 2012-12-04 04:00:32Z AlexExample $");


	private Object[] valueTable;
	private int elementSize;
	
	public ListOfObjectImpl()
	{
		//default capacity is 37
		this(37);	
	}

	public Object get(int idx)
	{
		return valueTable[idx];
	}

	public void remove(Object o)
	{
		// Only the first identical reference is removed; if none is found the list is left
		// unchanged.
		int idx= indexOf(o);
		if(idx>=0)
		{
			valueTable[idx]=null;
			// When the last element is removed there is nothing to shift, and its slot is already
			// null.
			if ((idx +1) < getElementSize())
			{
				System.arraycopy(valueTable, idx+1, valueTable, idx, getElementSize()-idx-1);
				// After the left shift, the old last slot still holds a copy of the final element,
				// so it is cleared.
				valueTable[getElementSize()-1]=null;
			}
			setElementSize(getElementSize() - 1);
		}
	}
	
	public ListOfObjectImpl(int size)
	{
		this.initialize(size);
	}

	public void initialize(int size)
	{
		this.setElementSize(0);
		valueTable=new Object[size];
	}
	
	public void destroy()
	{
		this.setElementSize(0);
		valueTable=null;
	}
	
	public int indexOf(Object o)
	{
		for(int i=0;i<getElementSize();i++)
		{
			// This compares with ==, so an equal but distinct object is not found.
			if(getValueTable()[i]==o)
				return i;
		}
		return -1;
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		ListOfObjectImpl result=(ListOfObjectImpl)super.clone();
		result.setElementSize(getElementSize());
		int length=getValueTable().length;
		// super.clone shares the array, so the copy gets its own array of the same capacity and
		// later edits to either list stay separate; the elements themselves are still shared.
		result.valueTable=new Object[length];
		System.arraycopy(valueTable,0,result.valueTable,0,length);
		return result;
	}

	public boolean add(int idx, Object value)
	{
		if (getElementSize() == valueTable.length)
			ensureCapacity(getElementSize() + 1);
		// The shift runs only when inserting before existing elements; appending writes the slot
		// directly.
		if ((idx != getElementSize()) && !((getElementSize() == 0) && (idx == 0)))
		{
			System.arraycopy(valueTable, idx, valueTable, idx+1, getElementSize()-idx);
			valueTable[idx] = value;	
		}
		else
		{
			valueTable[idx] = value;	
		}
		setElementSize(getElementSize() + 1);
		return true;
	}

	public void replace(int aIndex, Object aValue)
	{
		if (aIndex >= this.size())
			throw new IndexOutOfBoundsException();
		valueTable[aIndex] = aValue;
	}
	
	public boolean add(Object value)
	{
		return add(getElementSize(), value);
	}

	public boolean addAll(ListOfObject aList)
	{
		return this.addAll(this.size(), aList);
	}

	public boolean addAll(int aStartIdx, ListOfObject aList)
	{
		ensureCapacity(getElementSize() + aList.size());
		// This opens a gap of aList.size() slots at aStartIdx by moving the tail right, before the
		// source elements are copied in.
		System.arraycopy(valueTable, aStartIdx, valueTable, aStartIdx + aList.size(), this.size() - aStartIdx);
		System.arraycopy(((ListOfObjectImpl)aList).valueTable, 0, valueTable, aStartIdx, aList.size());
		this.setElementSize(getElementSize() + aList.size());
		return true;
	}
	

	/**
	 * Increases the capacity, if necessary, to ensure that it can hold at
	 * least the number of elements specified by the minimum capacity argument.
	 *
	 * @param minCapacity the desired minimum capacity.
	 */
	public void ensureCapacity(int minCapacity)
	{
		int oldCapacity = valueTable.length;
		if (minCapacity > oldCapacity)
		{
			// For example, a capacity of 37 grows to 111/2+1 = 56, or to minCapacity if that is
			// larger.
			int newCapacity = (oldCapacity * 3)/2 + 1;
			if (newCapacity < minCapacity)
				newCapacity = minCapacity;
			Object newTable[] = new Object[newCapacity];
			System.arraycopy(valueTable, 0, newTable, 0, getElementSize());
			valueTable = newTable;
		}
	}

	public int size()
	{
		return this.getElementSize();
	}
	
	
	public void clear()
	{
		// Only the live slots are nulled, and the capacity is kept.
		for(int i=0;i<this.getElementSize();i++)
			valueTable[i]=null;
		this.setElementSize(0);
	}	
	
	@Override 
	final public String toString()
	{
		StringBuilder sbResult = new StringBuilder(1024);
		sbResult.append("ListOfObject[size:").append(this.size()).append("] contains:\n");
		for (int i=0; i < this.size(); i++)		// NULL value is possible, especially when using replace() method
			sbResult.append('\t').append(i).append(") [").append(String.valueOf(this.get(i))).append("]\n");
		return sbResult.toString();
	}
	
	public boolean addAll(Collection aSource)
	{
		if (aSource == null)
			return false;
		int nSize = aSource.size();
		if (nSize == 0)
			return false;
		Object[] objCopyTo = ObjectArrayFactory.acquire(nSize);
		try
		{
			objCopyTo = aSource.toArray(objCopyTo);
			this.ensureCapacity(this.getElementSize() + nSize + 1);
			System.arraycopy(objCopyTo, 0, valueTable, getElementSize(), nSize);
			this.setElementSize(this.getElementSize()+nSize);
		}
		finally
		{
			// The borrowed array goes back to the factory even when copying throws.
			ObjectArrayFactory.release(objCopyTo);
		}
		return true;  
	}


	public void replaceContentsWith(ListOfObject aSource)
	{
		ensureCapacity(aSource.size());
		System.arraycopy(((ListOfObjectImpl)aSource).valueTable, 0, valueTable, 0, aSource.size());
		// Make sure that there are no extraneous references in this
		// collection that are not in the source collection.
		for ( int i = aSource.size(); i < valueTable.length; i++ )
		{
			// For example, if this list held 5 elements and the source holds 2, slots 2 to 4 are
			// cleared.
			valueTable[i]=null;
		}
		this.setElementSize(aSource.size());
	}
	
	public void setElementSize(int elementSize) 
	{
		this.elementSize = elementSize;
	}

	public int getElementSize() 
	{
		return elementSize;
	}

	public Object[] getValueTable() 
	{
		return valueTable;
	}
}
