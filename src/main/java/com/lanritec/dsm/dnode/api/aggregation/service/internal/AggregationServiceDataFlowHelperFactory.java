/*
 * Supplies an AggregationServiceDataFlowHelper for a service configuration and a configuration
 * name.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

public interface AggregationServiceDataFlowHelperFactory {

  public AggregationServiceDataFlowHelper getAggregationServiceDataFlowHelper(
      AggregationServiceConfiguration dfConfiguration, String configName);
}
