package com.lanritec.platform.clipboard.query;

/**
 * The QueryBuilder describes a set of operations that when invoked, result in
 * returning a {@link ClipboardPage} and/or retrieving a property from the returned
 * {@link ClipboardPage}, potentially returning a new object, instead of the
 * {@link ClipboardPage} type.
 */
public interface QueryBuilder {

  /**
   * Retrieve a page named pageName from the passed ClipboardPage or empty string ""
   * for the top level page. Can be combined with {@link #pageGroup(String, String)}
   * or {@link #pageList(String, int)}, but can be followed with this instruction.
   *
   * @param pageName the property name of the page or top level page being referenced
   *                 or an empty string for the top level page
   * @return the query builder
   */
  QueryBuilder page(String pageName);

  /**
   * Retrieve a scalar value named propertyName from the passed ClipboardPage. Cannot
   * be combined with pageGroup, scalarGroup or pageList.
   *
   * @param propertyName the property name of the scalar or top level page
   *         being referenced
   * @return the query builder
   */
  QueryBuilder scalarProperty(String propertyName);

  /**
   * Supplied property can be either scalar or page type. And if the property
   * doesn't exist, return NULL.
   *
   * @return the query builder
   */
  QueryBuilder ifPresent();

  /**
   * Retrieve a page named pageName from a page group referenced by an object
   * named pageGroup from the passed ClipboardPage or empty string "" for the top
   * level page. Can be combined with {@link #page(String)} or
   * {@link #pageList(String, int)}, but cannot be followed with this instruction.
   *
   * @param propertyName the page group reference
   * @param pageName the page index in the page group
   * @return the query builder
   */
  QueryBuilder pageGroup(String propertyName, String pageName);

  /**
   * Retrieve a page group named pageGroupName from the passed ClipboardPage or
   * empty string "" for the top level page. Can be combined with
   * {@link #page(String)} or {@link #pageList(String)}, but cannot be followed
   * with this instruction.
   *
   * @param pageGroupName the property name of the page or top level page being
   *        referenced or an empty string for the top level page
   * @return the query builder
   */
  QueryBuilder pageGroup(String pageGroupName);

  /**
   * Retrieve a page at the given index from a page list referenced by an object named
   * pageList from the passed ClipboardPage or empty string "" for the top level
   * page.
   * <br><br>Can be combined with {@link #page(String)} or {@link #pageGroup(String, String)},
   * but cannot be followed with this instruction.
   *
   * @param propertyName the page list reference
   * @param index the page index in the page list
   * @return the query builder
   */
  QueryBuilder pageList(String propertyName, int index);

  /**
   * Retrieve the page list property from the passed ClipboardPage. Can be combined with
   * {@link #page(String)} or {@link #scalarProperty(String)}, but cannot be followed
   * with this
   * instruction.
   *
   * @param listName the property name of the page list
   * @return the query builder
   */
  QueryBuilder pageList(String listName);

  /**
   * Retrieve the value at the given index from a scalar list referenced by an
   * object named scalarList from the passed ClipboardPage. Cannot be
   * combined with
   * {@link #pageList(String, int)} or {@link #page(String)}.
   *
   * @param listName the scalar list reference
   * @param index the index of the value in the scalar list
   * @return the query builder
   */
  QueryBuilder scalarList(String listName, int index);

  /**
   * Retrieve a scalar list property from the passed ClipboardPage. Cannot be
   * combined with {@link #pageList(String, int)} or {@link #page(String)}.
   *
   * @param listName the property name of the scalar list
   * @return the query builder
   */
  QueryBuilder scalarList(String listName);

  /**
   * Retrieve a name-value pair named key from a scalar group referenced by an
   * object named scalarGroup from the passed ClipboardPage. Cannot be
   * combined with {@link #page(String)} or {@link #pageGroup(String)}.
   *
   * @param scalarGroup the scalar group reference
   * @param key         the key of the name-value pair
   *
   * @return the query builder
   */
  QueryBuilder scalarGroup(String scalarGroup, String key);

  /**
   * Retrieve a scalar group named scalarGroup from the passed ClipboardPage. Cannot
   * be
   * combined with {@link #page(String)} or {@link #pageGroup(String)}.
   *
   * @param scalarGroup the scalar group property name
   *
   * @return the query builder
   */
  QueryBuilder scalarGroup(String scalarGroup);

  /**
   * The embedded page property name names the page list that the built query resolves to as a
   * ClipboardProperty.
   */
  PageListQuery buildPageListQuery(String embeddedPagePropertyName);

  /**
   * Builds a query that ends on a page, resolving the focal page to a ClipboardPage.
   */
  PageQuery buildPageQuery();

  /**
   * Page group and scalar group queries both come back as PropertyQuery, because they resolve to
   * the group property itself.
   */
  PropertyQuery buildPageGroupQuery(String embeddedPagePropertyName);

  PropertyQuery buildPropertyQuery();

  ScalarListQuery buildScalarListQuery(String embeddedPagePropertyName);

  /**
   * Builds a query ending on a scalar, whose resolve methods convert the value to a Java type
   * selected by the type character.
   */
  ScalarValueQuery buildScalarValueQuery();

  PropertyQuery buildScalarGroupQuery(String embeddedPagePropertyName);

  /**
   * Enables exception handling for missing property in Page after query execution.
   *
   * @return the query builder
   */
  QueryBuilder allowMissingPropertyException();
}
