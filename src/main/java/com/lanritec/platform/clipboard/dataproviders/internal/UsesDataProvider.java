package com.lanritec.platform.clipboard.dataproviders.internal;

import com.lanritec.platform.clipboard.dataproviders.DataProvider;

/**
 * Interface implemented by classes wrapper an instance of {@link DataProvider}
 *
 * @param <T> The type the wrapped {@link DataProvider} instance
 */
public interface  UsesDataProvider<T extends DataProvider>  {
  /**
   *  Return the DataProvider instance wrapped by this object.
   */
  T getDataProvider();
}
