package com.lanritec.platform.clipboard.query;

/**
 * Creates a query object to easily find properties inside a page.
 */
public interface QueryBuilder {
  /**
   * Walks into a page or group with the specified name
   * @param pageOrGroupName the name of the page or group to enter
   * @return The query builder instance
   */
  QueryBuilder page(String pageOrGroupName);

  /**
   * Specifies scalar property to search for
   * @param scalarName name of the property to find
   * @return The query builder instance
   */
  QueryBuilder property(String scalarName);
  
  /**
   * Walks into a scalar list to a specific index
   * @param scalarPageListName the name of the page list
   * @param indexNumb the index of the page to walk into
   * @return The query builder instance
   */
  QueryBuilder scalarList(String scalarPageListName, int indexNumb);

  /**
   * Walks into a scalar list and selects the property
   * @param scalarPageListName the name of the page list
   * @return The query builder instance
   */
  QueryBuilder scalarList(String scalarPageListName);

  /**
   * Indicates that a MissingPropertyErrorMessage should not be added to a report page
   * when a property is missing or the value cannot be converted.
   * @return The query builder instance
   */
  QueryBuilder allowMissingPropertyException();

  /**
   * Walks into a page group and selects the page with the specified subscript
   * @param pageGroupName the name of the page group
   * @param subscript the subscript of the page to walk into
   * @return The query builder instance
   */
  QueryBuilder pageGroup(String pageGroupName, String subscript);

  /**
   * Selects the page group property
   * @param pageGroupName the name of the page group
   * @return The query builder instance
   */
  QueryBuilder pageGroup(String pageGroupName);

  /**
   * Walks into a page list and selects a page from the list at the specified index
   * @param pageListName the name of the page list
   * @param index the one based index of the page to walk into
   * @return The query builder instance
   */
  QueryBuilder pageList(String pageListName, int index);

  /**
   * Selects the page list property
   * @param pageListName the name of the page list
   * @return The query builder instance
   */
  QueryBuilder pageList(String pageListName);

  /**
   * Creates a query that will walk into the specified position of the specified scalar list
   * @param pageListName the name of the page list
   * @param index the index of the page to walk into
   * @return The query
   */
  ScalarValueQuery buildScalarList(String pageListName, int index);

  /**
   * Creates a query that will walk into the scalar list and use the property
   * @param pageListName the name of the page list
   * @return The query
   */
  ScalarValueQuery buildScalarList(String pageListName);
  
  /**
   * Walks into the group and uses the property
   * @param groupName the name of the group to walk into
   * @param scalarName the name of the property to use
   * @return The query
   */
  ScalarValueQuery buildScalarGroup(String groupName, String scalarName);

  /**
   * Walks into the group (assumed to contain a single scalar) and returns that property
   * @param groupName name of the group to walk into
   * @return The query
   */
  ScalarValueQuery buildScalarGroup(String groupName);
  
  /**
   * Walks into the page with the specified name and returns the property (scalar) with that name
   * @param propertyName the name of the property to find
   * @return The query
   */
  ScalarValueQuery buildScalarValue(String propertyName);
  
  /**
   * Creates a query that will walk into the page instead of returning a property
   * @return The query
   */
  PageQuery buildPage();

  /**
   * Returns a query for a scalar list property
   * @param pageListName the name of the page list
   * @return The query
   */
  ScalarListQuery buildList(String pageListName);

  /**
   * Creates a query that walks into the page group indicated by the name provided
   * @param groupName the name of the group to walk into
   * @return The query
   */
  PropertyQuery buildGroup(String groupName);
  
  /**
   * Returns a query that returns a pagelist
   * @param pageListName the name of the page list
   * @return The query
   */
  PageListQuery buildPageList(String pageListName);

  /**
   * Returns a query that returns a page group
   * @param pageGroupName the name of the group to enter
   * @return The query
   */
  PropertyQuery buildPageGroup(String pageGroupName);

  /**
   * Returns a query that uses the input page directly or as a type select.
   * @return The query
   */
  PropertyQuery buildProperty();
}
