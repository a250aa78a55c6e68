/*
 * Gives every DataProviderVisitor callback a body that only calls defaultImplementation(), which
 * is empty here, so a subclass overrides just the events it needs. Because every callback funnels
 * through that one method, overriding it changes the response to each event the subclass leaves
 * alone. ExceptionsDataProviderVisitor does this to throw IllegalStateException on any unhandled
 * visit.
 */
package com.lanritec.platform.clipboard.dataproviders.visitor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;

/**
 * Default implementation for DataProviderVisitor. It does nothing with the events.
 */
public abstract class AbstractDataProviderVisitor implements DataProviderVisitor {

  private final static String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
  private final static String VERSION = ModuleVersion.register( "$Id:$" );

  /**
   * This method defines the default behavior -- no behavior
   */
  public void defaultImplementation()
  {

  }

  /**
   * This is a named page start: MapProvider.accept(String, visitor) sends it before the page's
   * children and pairs it with visitEnd(String, page) after them.
   */
  @Override
  public void visitStart( final String aName, final PageDataProvider aPageDataProvider )
  {
    defaultImplementation();
  }

  @Override
  public void visitStart( final PageDataProvider aPageDataProvider )
  {
    defaultImplementation();
  }

  @Override
  public void visitEnd( final PageDataProvider aPageDataProvider )
  {
    defaultImplementation();
  }

  @Override
  public <T extends DataProvider, R> void visitStart( final ListDataProvider<T> aListDataProvider )
  {
    defaultImplementation();
  }

  @Override
  public <T extends DataProvider, R> void visitEnd( final ListDataProvider<T> aListDataProvider )
  {
    defaultImplementation();
  }

  @Override
  public void visitEnd( final String aName, final PageDataProvider aPageDataProvider )
  {
    defaultImplementation();
  }

  @Override
  public <T> void visit( final String aName, final ScalarDataProvider<T> aScalarDataProvider )
  {
    defaultImplementation();
  }

  /**
   * MapProvider.accept(int, visitor) reaches the index forms, sending visitStart(int) and
   * visitEnd(int) around its children.
   */
  @Override
  public void visitStart( final int aIndex, final PageDataProvider aPageDataProvider )
  {
    defaultImplementation();
  }

  @Override
  public <T> void visit( final int aIndex, final ScalarDataProvider<T> aScalarDataProvider )
  {
    defaultImplementation();
  }

  @Override
  public void visitEnd( final int aIndex, final PageDataProvider aPageDataProvider )
  {
    defaultImplementation();
  }

  @Override
  public <T extends DataProvider, R> void visitStart( final String aName, final ListDataProvider<T> aListDataProvider )
  {
    defaultImplementation();
  }

  @Override
  public <T extends DataProvider, R> void visitEnd( final String aName, final ListDataProvider<T> aListDataProvider )
  {
    defaultImplementation();
  }

  /**
   * ScalarProvider.accept(visitor) sends the unnamed scalar visit when called directly, not
   * through a parent page; a parent page always passes the key.
   */
  @Override
  public <T> void visit( final ScalarDataProvider<T> aScalarDataProvider )
  {
    defaultImplementation();
  }
}
