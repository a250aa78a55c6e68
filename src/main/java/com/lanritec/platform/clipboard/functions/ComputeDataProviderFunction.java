package com.lanritec.platform.clipboard.functions;

import com.lanritec.platform.clipboard.dataproviders.DataProvider;

/**
 * Function that finds or creates a child data provider inside a parent data provider.
 * <p>S - special data type,
 * for instance clipboard page stores <code>String</code> keys
 * and clipboard list - <code>Integer</code> positions
 *
 */
public interface ComputeDataProviderFunction<P extends DataProvider, R extends DataProvider, S> {

  /**
   * Returns the child data provider identified by the special value,
   * storing a new one in the parent if necessary.
   * @param aSpecial - auxiliary object, in most cases a key or index that identifies
   *                   the result value inside the container
   * @param aInput - parent data provider
   * @return child data provider
   */
  R apply(S aSpecial, P aInput);

}
