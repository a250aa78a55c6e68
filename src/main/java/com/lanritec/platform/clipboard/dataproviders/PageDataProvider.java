package com.lanritec.platform.clipboard.dataproviders;

import com.lanritec.platform.clipboard.functions.ComputeDataProviderFunction;
import com.lanritec.platform.clipboard.types.ValueType;

/**
 * A keyed node whose children are scalars, scalar lists, pages or page lists, each looked up by
 * property name through a type-specific getter.
 */
public interface PageDataProvider extends DataProvider 
{

  /**
   * Clones this page by copying the various elements of the array being it copied by object or value.
   * 
   * @return A new page with all the underlying elements being cloned.
   */
  PageDataProvider copy();

  /**
   * Returns the page associated with the key.
   * 
   * @param aKey of the property to be used
   * @return A PageDataProvider or null
   */
  PageDataProvider getPage( final String aKey );


  /**
   * Returns the Scalar value or null if the key is non-existent.
   * 
   * @param aKey
   * @return
   */
  <T> ScalarDataProvider<T> getScalar( final String aKey );


  /**
   * Returns the scalar associated with the key or null
   * 
   * @param aKey
   * @return
   */
  <T> T getScalarValue( final String aKey );


  /**
   * Get the scalar list associated with key
   * 
   * @param aKey
   * @return
   */
  <T> ListDataProvider<ScalarDataProvider<T>> getScalarList( final String aKey );


  /**
   * Return the list of pages associated with the key
   * 
   * @param aKey
   * @return
   */
  ListDataProvider<PageDataProvider> getPageList( final String aKey );


  /**
   * Returns true if the key exists in the page.
   * 
   * @param aKey
   * @return
   */
  boolean containsKey( final String aKey );

  /**
   * Removes the key and the property associated with it in the page
   * 
   * @param aKey of the property
   * @return get the removed DataProvider.
   */
  DataProvider remove( String aKey );

  /**
   * Sets the page with the specified key in the map.
   * 
   * @param aKey
   * @param aValue
   * @return previous value associated with the key
   */
  PageDataProvider putPage( final String aKey, final PageDataProvider aValue );


  /**
   * Adds the scalar value to the map with the key. Returns previous scalar value
   * associated with the key.
   * 
   * @param aKey
   * @param aValue
   * @return
   */
  <T> ScalarDataProvider<T> putScalar( final String aKey, final ScalarDataProvider<T> aValue );


  /**
   * Adds the scalar value to the map with the key. Returns the existing value or old value
   * for the key.
   * 
   * @param aKey
   * @param aValue
   * @return Get old value
   */
  <T> T putScalarValue( final String aKey, final T aValue );


  /**
   * Adds the scalar list to the map with the key. Returns the existing value or old value
   * for the key.
   * 
   * @param aKey of scalar list to add
   * @param aValue
   * @return Returns the old scalar list value for the key.
   */
  <T> ListDataProvider<ScalarDataProvider<T>> putScalarList( final String aKey, final ListDataProvider<ScalarDataProvider<T>> aValue );


  /**
   * Adds the page list to the map with the key. Returns the existing value or old value
   * for the key.
   * 
   * @param aKey of page list to add
   * @param aValue
   * @return Returns the old page list value for the key.
   */
  ListDataProvider<PageDataProvider> putPageList( final String aKey, final ListDataProvider<PageDataProvider> aValue );
  
  /**
   * Add all the {@link PageDataProvider} from one page to another.
   * 
   * @param aValue
   */
  void putAll ( PageDataProvider aValue );

  /**
   * Determine if the page has the value {@link DataProvider}.
   * The value can be a {@link ListDataProvider} or a {@link PageDataProvider} or a {@link ScalarDataProvider}
   * 
   * @return true if the page contains the value else returns false.
   */
  boolean contains( DataProvider aValue );

  /**
   * Get the {@link ValueType} of the child type.
   * 
   * @param aKey
   * @return getPage then type will be ValueType.PAGE, getPageList will get ValueType.PAGELIST.
   *         if the type if invalid or unknown then it will be ValueType.UNKNOWN
   */
  public ValueType getChildType( String aKey );

  /**
   * Create {@link ListDataProvider} using the key, if it doesn't exist.
   * 
   * @param aKey
   * @return {@link ListDataProvider}
   */
  <T> ListDataProvider<ScalarDataProvider<T>> createScalarListProvider( String aKey );

  /**
   * Create {@link ListDataProvider} of PageDataProvider using the key, if it doesn't exist.
   * 
   * @param aKey
   * @return {@link ListDataProvider} of PageDataProvider
   */
  ListDataProvider<PageDataProvider> createPageListProvider( String aKey );

  /**
   * Create {@link PageDataProvider} using the key, if it doesn't exist.
   * 
   * @param aKey
   * @return {@link PageDataProvider}
   */
  PageDataProvider createPageProvider( String aKey );
  
  /**
   * Compute if absent the new property ( ListDataProvider, PageDataProvider, ScalarDataProvider)
   * 
   * @param aKey
   * @param aComputeFunction {@link ComputeDataProviderFunction}
   * @return {@link DataProvider}
   */
  <P extends PageDataProvider, R extends DataProvider> R computeIfAbsent( String aKey,
                                                                         ComputeDataProviderFunction<P, R, String> aComputeFunction );

}
