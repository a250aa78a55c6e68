package com.lanritec.platform.clipboard.dataproviders;

import com.lanritec.platform.clipboard.functions.ComputeDataProviderFunction;

/**
 * A list of providers that all share one element type T, holding scalars or pages but never a mix
 * within one list.
 */
public interface ListDataProvider<T extends DataProvider> extends DataProvider 
{
  final static String COPYRIGHT = "Copyright (c) 2017  Example Vendor";

  /**
   * Clones this list by copying the various elements of the array being it copied by object or value.
   * 
   * @return A new list with all the underlying elements being cloned.
   */
  @Override
  ListDataProvider<T> copy();

  /**
   * Reads size() on every pass and appends one by one, so adding a list to itself would never end
   * while add grows the size being compared.
   */
  default void addAll ( ListDataProvider<T> aValue )
  {
    // Elements are taken by get(i) and added as returned; whether they are copied depends on the
    // source list's get.
    for ( int i = 0; i < aValue.size(); i++ )
    {
      add ( aValue.get( i ) );
    }
  }

  /**
   * Determines if the list contains the specified {@link DataProvider} or elements.
   * 
   * @param value {@link DataProvider} which is of same type as the list elements type (one or more)
   * @return true if the list contains the same data
   */
  boolean contains( T value );


  /**
   * Adds the value to the end of the array list.
   * 
   * @param aValue of type {@link DataProvider} which is of the same type as the elements
   */
  void add( T aValue );


  /**
   * Adds the value to the array list at the index. If the index if equal to the size of the list
   * it is equivalent to {@link #add(DataProvider)} API.
   * 
   * @param aIndex, aValue etc
   */
  void add( int aIndex, T aValue );


  /**
   * Get the data provider at the specified index.
   * This can lead to throwing {@link ArrayIndexOutOfBoundsException} if the value of the index is >= size().
   * 
   * @param aIndex to be used to get the value or the data provider
   * @return {@link DataProvider}
   */
  T get( int aIndex );


  /**
   * Set the new {@link DataProvider} at the index in the array list.
   * If the index is invalid then it would lead to {@link ArrayIndexOutOfBoundsException}
   * 
   * @param aIndex in the array list
   * @param aValue {@link DataProvider}
   * @return set {@link DataProvider}
   */
  T set( int aIndex, T aValue );
  
  
  /**
   * Remove the  {@link DataProvider} value from the array list.
   * If the index is invalid then it would lead to {@link ArrayIndexOutOfBoundsException}
   * 
   * @param aIndex in the array list
   * @return removed {@link DataProvider}
   */
  T remove( int aIndex );



  /**
   * Compute the value of this list if it is empty or absent at the specified index.
   * 
   * @param aIndex of the data provider to be used.
   * @param aComputeFunction to use for the computation.
   * @return new DataProvider.
   */
  <P extends ListDataProvider, R extends DataProvider> R computeIfAbsent( int aIndex, ComputeDataProviderFunction<P, R, Integer> aComputeFunction );
}
