package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import com.google.common.base.Supplier;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * The tolerance is computed on each query of the supplier, not when the supplier is created.
 */
public interface ToleranceSupplierFactory {
  /**
   * Creates a supplier that can be queried for the computed tolerance setting.
   */
  public Supplier<Integer> getToleranceSupplier(PublicAPI ixn, AggregationConfiguration aggConfig);
}
