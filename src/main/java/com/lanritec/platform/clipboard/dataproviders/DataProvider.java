package com.lanritec.platform.clipboard.dataproviders;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

/**
 * Common contract for clipboard storage nodes: scalars, lists and pages all expose size, copy,
 * clear and visitor traversal through this one type.
 */
public interface DataProvider
{
  final static String COPYRIGHT = "Copyright (c) 2017  Example Vendor";
  public final static String VERSION = ModuleVersion.register("$Id:$");
  
  /**
   * Used to perform a copy operation on the underlying {@link DataProvider}.
   * It creates a clone of the underlying storage or other data and returns the same.
   * Concrete implementation need to make sure that the performance impact with respect to memory 
   * allocations is minimized. It can be shared too.
   * 
   * @return A clone of the data provider.
   */
  DataProvider copy();

  /**
   * Returns the type of the {@link DataProvider}. Depending on the storage implementation,
   * the type might not be known.
   * 
   * @return Returns the type of the provider {@link ValueType}
   */
  ValueType type();

  /**
   * Clears all the underlying values stored in the {@link DataProvider}
   * It should not have any impact on the type as such.
   */
  void clear();

  /**
   * Determines if the provider is holding any sort of value or not in the underlying storage.
   * 
   * @return True if {@link DataProvider} is not holding any value.
   */
  default boolean isEmpty()
  {
    // Relies on size() alone, so any implementation whose size() does real work pays that cost on
    // every emptiness check too.
    return size() == 0;
  }

  /**
   * Returns the size of the underlying storage. For scalar data grid providers the value will be 0 or 1.
   * For lists the value will be the current size of the list. For pages it will be number of properties stored.
   * 
   * @return Number of elements / properties etc depending on the context.
   */
  int size();


  /**
   * Accepts the visitor and call it with correct type information.
   * 
   * @param aVisitor {@link DataProviderVisitor} to be accepted.
   */
  void accept(DataProviderVisitor aVisitor);


  /**
   * Accepts the visitor and call it with correct type information.
   * 
   * @param aName of the data provider
   * @param aVisitor {@link DataProviderVisitor} to be accepted.
   */
  void accept(String aName, DataProviderVisitor aVisitor);


  /**
   * Accepts the visitor and call it with correct type information.
   * 
   * @param aIndex of the data provider
   * @param aVisitor {@link DataProviderVisitor} to be accepted.
   */
  void accept(int aIndex, DataProviderVisitor aVisitor);

  /**
   * Internally identifies if certain visitor methods need to be called or not.
   * Default is false.
   * 
   * @return false Indicates that these sets of visitors need to be called for all levels of the Page.
   */
  default boolean isImmutable()
  {
    // Implementations that return true are read-only views whose mutators throw or do nothing, so
    // callers must check this before writing.
    return false;
  }
  

}
