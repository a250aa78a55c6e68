package com.lanritec.dsm.dnode.api.aggregation.service.internal;

/**
 * One storage instance is created per data flow key.
 */
public interface RunningConfigurationStorageFactory {
  /**
   * Creates RunningConfigurationStorage based on descriptor identifier.
   */
  public RunningConfigurationStorage create(String dataFlowKey);
}
