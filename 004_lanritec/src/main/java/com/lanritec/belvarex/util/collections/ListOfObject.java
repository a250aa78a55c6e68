package com.lanritec.belvarex.util.collections;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Lightweight List implementation with public fields defining aggregated Data. 
 *
 */
public class ListOfObject implements Cloneable {

  public static final String COPYRIGHT =
    "Copyright (c) 2005 Example Software Inc.";

  public static final String VERSION =
    ModuleVersion.register("$Id: ListOfObject.java,v 1.8 2006/10/09 18:02:00 asmith Exp $");

  /**
   * Holds the values.
   */
  public Object[] valueTable;

  /**
   * Number of stored elements.
   */
  public int elementSize;
  
  /**
   * The default capacity is 37 slots.
   */
  public ListOfObject()
  {
    this( 37 );
  }

  /**
   * Return the element at the specified index.
   * NO argument checking is done on the user data
   */
  public Object get( int idx )
  {
    // Only indices below elementSize hold live data; higher slots are null or stale.
    return valueTable[idx];
  }

  /**
   * Remove the specified Object from the list
   */
  public void remove( Object o )
  {
    int idx = indexOf( o );
    if( idx >= 0 )
    {
      // Equality is by identity (==), not equals(), and only the first occurrence is removed.
      valueTable[ idx ] = null;
      if( idx + 1 < elementSize )
      {
        // Shift the following values down by one
        System.arraycopy( valueTable, idx + 1, valueTable, idx, elementSize - idx - 1 );

        // Null out last element on list
        valueTable[ elementSize -1 ] = null;
      }
      elementSize--;
    }
  }

  public ListOfObject( int size )
  {
    initialize( size );
  }

  /**
   * Initialize the structures and allocate memory as necessary
   */
  public void initialize( int size )
  {
    elementSize = 0;

    valueTable = new Object[size];
  }

  /**
   * Null out all fields suitable for GC
   */
  public void destroy()
  {
    elementSize = 0;
    // After destroy(), any use other than initialize() throws NullPointerException.
    valueTable = null;
  }

  /**
   * Returns the index of the specified object (word) if it exists in this table
   * -1 is returned if the word is not found
   */
  public int indexOf( Object o )
  {
    int i = 0;
    for( ; i < elementSize; i++ )
    {
      if( valueTable[i] == o )
      {
        return i;
      }
    }

    return -1;
  }

  public Object clone() throws CloneNotSupportedException
  {
    ListOfObject result =
      (ListOfObject)super.clone();

    // The copy gets its own array, but the elements themselves are shared between the two lists.
    result.elementSize = elementSize;

    int length = valueTable.length;
    result.valueTable = new Object[length];
    System.arraycopy(
      valueTable, 0,
      result.valueTable, 0,
      length );

    return result;
  }

  /**
   * Add value to list at index.
   */
  public boolean add( int idx, Object value )
  {
    // Growth happens before insertion, so the later shift always has one free slot. An idx greater
    // than elementSize is not checked.
    if( elementSize == valueTable.length )
    {
      ensureCapacity( elementSize + 1 );
    }
    
    if( (idx == elementSize) || (elementSize == 0 && idx == 0) )
    {
      // Adding at end of list ==> No wedging needed.
      valueTable[ idx ] = value;
    }
    else
    {
      // Wedging needed
      System.arraycopy( valueTable, idx, valueTable, idx + 1, elementSize - idx );

      valueTable[ idx ] = value;
    }

    elementSize++;

    return true;
  }

  /**
   * Add value to list
   */
  public boolean add( Object value )
  {
    // Delegate to Add at Index
    return add( elementSize, value );
  }


  /**
   * Add aList to this ListOfObject
   * @param aList to add
   * @return  <code>true</code> if the list is changed after the method exits.
   */
  public boolean addAll( ListOfObject aList )
  {
    // Delegate to AddAll( aStartPos, aList );
    return addAll( size(), aList );
  }

  
  /**
   * Add aList to this ListOfObject.
   * If the start position is at the end of the list, then the list is appended.
   * Else the list is inserted at the position specified. 
   * @param aStartIdx The position where the list to be inserted
   * @param aList to add
   * @return  <code>true</code> if the list is changed after the method exits.
   */
  public boolean addAll( int aStartIdx, ListOfObject aList )
  {
    // Make room for the joining list.
    ensureCapacity( elementSize + aList.size() );
    
    // Shift the values from start idx to end up by the size of aList.
    System.arraycopy
    ( 
      valueTable, aStartIdx,  // from the start position
      valueTable, aStartIdx + aList.size(),   // to the position after the inserted list
      size() - aStartIdx                            // Copy till the end of the this list.
    );
    
    // Copy the second list into the gap.
    System.arraycopy
    ( aList.valueTable, 0,       // Passed ListOfObject
      valueTable, aStartIdx,  // this valueTable at the start position
      aList.size()                             // Copy till the end of the passed list.
    );
    
    elementSize += aList.size();
    return true;
  }
  

  public void ensureCapacity(int minCapacity)
  {
    int oldCapacity = valueTable.length;
    if (minCapacity > oldCapacity) {
      // The array grows by about 1.5x. For example, 37 becomes 56, or minCapacity if that is
      // larger. Only live elements are copied.
      int newCapacity = (oldCapacity * 3)/2 + 1;
      if (newCapacity < minCapacity)
        newCapacity = minCapacity;
      Object [] newTable = new Object[newCapacity];
      System.arraycopy( valueTable, 0, newTable, 0, elementSize );
      valueTable = newTable;
    }
  }

  /**
    *  Size of the number of elements referenced by valueTable
   */
  public int size()
  {
    return elementSize;
  }
  public void clear()
  {
    // Nulling the slots lets the elements be garbage collected; the capacity is kept.
    for( int i = 0; i < elementSize; i++ )
    {
      valueTable[i] = null;
    }
    elementSize = 0;
  }

  /**
   *  Display values in the ListOfObject
   */
  public final String toString()
  {
    StringBuffer sbResult = new StringBuffer( 1024 );
    sbResult
    .append( "ListOfObject[size:" ).append( size() ).append( "] contains:\n" );

    for ( int i = 0; i < size(); i++ )
    {
      // A null element is shown as "null".
      sbResult.append( '\t' ).append( i ).append( ") [" ).append( get( i ) ).append( "]\n" );
    }

    return sbResult.toString();
  }
}
