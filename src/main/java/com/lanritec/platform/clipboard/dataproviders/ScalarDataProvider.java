package com.lanritec.platform.clipboard.dataproviders;

/**
 * Represents a scalar data provider type.
 * 
 *
 * @param <T> represents a Java wrapper type
 */
public interface ScalarDataProvider<T> extends DataProvider 
{
  /**
   * A single value holder whose size is 0 when it holds null and 1 otherwise.
   */
  final static String COPYRIGHT = "Copyright (c) 2017  Example Vendor";

  /**
   * Clones this scalar provider by copying its underlying value or reference.
   * 
   * @return A new scalar provider with all its attributes, except underlying value, being set to original provider and underlying value being cloned by value or reference.
   */
  @Override
  ScalarDataProvider<T> copy();
  
  /**
   * Get the underlying value.
   * 
   * @return the underlying value
   */
  T getValue();
  
  /**
   * Update the underlying value and return the old one.
   * 
   * @param aValue the new value to be used
   * @return the old value
   */
  T setValue( T aValue );

  /**
   * A null value counts as empty, so a provider holding null looks the same to isEmpty() as one
   * that was never set.
   */
  @Override
  default int size()
  {
    // For example, setValue(null) makes size() return 0 and isEmpty() return true.
    return getValue() == null ? 0 : 1;
  }
  
}
