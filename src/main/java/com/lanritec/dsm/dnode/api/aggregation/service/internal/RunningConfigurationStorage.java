package com.lanritec.dsm.dnode.api.aggregation.service.internal;

/**
 * Interface for persisting running aggregation service configuration in the
 * cluster.
 */
public interface RunningConfigurationStorage {
  /**
   * Reads the configuration the running service was started with.
   */
  AggregationConfiguration get() throws ClusterNotAvailableException;

  /**
   * Stores the configuration so other nodes read the same running setup.
   */
  void save(AggregationConfiguration config) throws ClusterNotAvailableException;
}
