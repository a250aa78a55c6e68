package com.lanritec.platform.clipboard.property.internal;

import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.property.List;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;

/**
 * {@code PageInternal} is an interface defining further the capabilities of a {@link Page} within the internal implementation context
 * of the library.
 */
public interface PageInternal extends Page, PropertyInternal<PageDataProvider> {


  ///// Updated signatures
  /**
   * {@inheritDoc}
   */
  @Override
  public <T> ScalarInternal<T> getScalar(String aKey);
  /**
   * {@inheritDoc}
   */
  @Override
  public PageInternal getPage(String aKey);
  /**
   * {@inheritDoc}
   */
  @Override
  public <T> ListInternal<Scalar<T>> getScalarList(String aKey);
  /**
   * {@inheritDoc}
   */
  @Override
  public ListInternal<Page> getPageList(String aKey);

  /**
   * {@inheritDoc}
   */
  @Override
  public PageInternal putPage(String aKey, Page aValue);

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> ScalarInternal<T> putScalar(String aKey, Scalar<T> aValue);

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> ListInternal<Scalar<T>> putScalarList(String aKey,
      List<Scalar<T>> aValue);

  /**
   * {@inheritDoc}
   */
  @Override
  public ListInternal<Page> putPageList(String aKey, List<Page> aValue);


  /**
   * {@inheritDoc}
   */
  @Override
  public PageInternal copy();

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> ListInternal<Scalar<T>> createScalarList(String aKey);

  /**
   * {@inheritDoc}
   */
  @Override
  public ListInternal<Page> createPageList(String aKey);

  /**
   * {@inheritDoc}
   */
  @Override
  public PageInternal createPage(String aKey); 

}
