package com.lanritec.platform.clipboard.dataproviders.visitor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;

/**
 * Interface to be implemented by classes wanting to visit {@link com.lanritec.platform.clipboard.dataproviders.DataProvider DataProviders}
 * accept() is designed for double dispatch.
 * Calling on object calls the accept( visitor) on object, DataProviderVisitor can further delegate to each
 * field
 */
public interface DataProviderVisitor
{

  String VERSION = ModuleVersion.register( "$Id:$" );
  final static String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";

  // Page methods

  /**
   * called when visitor is attached to a clipboard element
   *
   * @param aName name of the element
   * @param aPageDataProvider The PageDataProvider
   */
  void visitStart( String aName, PageDataProvider aPageDataProvider );

  /**
   * called when visitor is detached form a clipboard element
   *
   * @param aName name of the element
   * @param aPageDataProvider The PageDataProvider
   */
  void visitEnd( String aName, PageDataProvider aPageDataProvider );

  /**
   * called when visitor is attached to a clipboard element
   *
   * @param aPageDataProvider The PageDataProvider
   */
  void visitStart( PageDataProvider aPageDataProvider );

  /**
   * called when visitor is detached form a clipboard element
   *
   *
   * @param aPageDataProvider The PageDataProvider
   */
  void visitEnd( PageDataProvider aPageDataProvider );

  // PageList Methods

  /**
   * called when visitor is attached to a PageList clipboard element
   *
   * @param aName The name of the element you are accessing
   * @param aListDataProvider The ListDataProvider
   *
   */
  <T extends DataProvider, R> void visitStart( String aName, ListDataProvider<T> aListDataProvider );

  /**
   * called when visitor is detached form a PageList clipboard element
   *
   * @param aName The name of the element you are accessing
   * @param aListDataProvider The ListDataProvider
   */
  <T extends DataProvider, R> void visitEnd( String aName, ListDataProvider<T> aListDataProvider );

  /**
   * called when visitor is attached to a PageList clipboard element
   *
   * @param aListDataProvider The ListDataProvider
   *
   */
  <T extends DataProvider, R> void visitStart( ListDataProvider<T> aListDataProvider );

  /**
   * called when visitor is detached form a PageList clipboard element
   *
   * @param aListDataProvider The ListDataProvider
   */
  <T extends DataProvider, R> void visitEnd( ListDataProvider<T> aListDataProvider );

  /**
   * called when visitor is attached to a Page in a PageList clipboard element
   *
   * @param aIndex The index of the element you are accessing
   * @param aPageDataProvider The PageDataProvider
   *
   */
  void visitStart( int aIndex, PageDataProvider aPageDataProvider );

  /**
   * called when visitor is detached form a Page in a PageList clipboard element
   *
   * @param aIndex The index of the element you are accessing
   * @param aPageDataProvider The PageDataProvider
   */
  void visitEnd( int aIndex, PageDataProvider aPageDataProvider );

  // ScalarValue/ScalarList methods

  /**
   * called when visitor is attached to a Scalar value/list clipboard element
   *
   * @param aName           The name of the element you are accessing
   * @param aScalarDataProvider The ScalarDataProvider to be visited
   *
   */
  <T> void visit( String aName, ScalarDataProvider<T> aScalarDataProvider );

  /**
   * called when visitor is attached to a clipboardCloseable Scalar value/list clipboard element
   *
   * @param aIndex      The index of the element you are accessing
   * @param aScalarDataProvider The ScalarDataProvider to be visited
   *
   */
  <T> void visit( int aIndex, ScalarDataProvider<T> aScalarDataProvider );

  /**
   * called when visitor is attached to a clipboardCloseable Scalar value/list clipboard element
   * @param aScalarDataProvider The ScalarDataProvider to be visited
   *
   */
  <T> void visit( ScalarDataProvider<T> aScalarDataProvider );


}
