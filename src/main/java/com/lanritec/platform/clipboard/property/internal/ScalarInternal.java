package com.lanritec.platform.clipboard.property.internal;

import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.property.Scalar;

/**
 * {@code ScalarInternal} is an interface defining further the capabilities of a {@link Scalar} within the internal implementation context
 * of the library.
 */
public interface ScalarInternal<T> extends Scalar<T>, PropertyInternal<ScalarDataProvider<T>> {

  //Overriding for more precise return type
  ///// Updated signatures
  /**
   * {@inheritDoc}
   */
  @Override
  public ScalarInternal<T> copy();

  /**
   * {@inheritDoc}
   */
  @Override
  public ScalarDataProvider<T> getDataProvider(); 

}
