/*
 * Builds a new AggregateDataSetFunctionsImpl from the tools object, data set class and purpose on
 * each call, with no caching, so two calls with the same arguments return two separate objects.
 */
package com.lanritec.dsm.dnode.impl.aggregation.service;

import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregateDataSetFunctions;
import com.lanritec.dsm.dnode.api.aggregation.service.internal.AggregateDataSetFunctionsLoader;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Real implementation of {@link AggregateDataSetFunctionsLoader}
 * @see AggregateDataSetFunctionsLoader
 */
public class AggregateDataSetFunctionsLoaderImpl implements AggregateDataSetFunctionsLoader {

  @Override public AggregateDataSetFunctions getAggregateDataSetFunctions(PublicAPI tools, String dataSetClass, String dataSetPurpose) {
    return new AggregateDataSetFunctionsImpl(tools, dataSetClass, dataSetPurpose);
  }
}
