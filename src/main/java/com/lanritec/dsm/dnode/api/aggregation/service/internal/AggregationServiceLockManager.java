package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import com.lanritec.dsm.dnode.util.OperationWithLock;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Serializes service-level and per-data-flow configuration changes behind cluster locks.
 */
public interface AggregationServiceLockManager {

  /**
   * Executes the operation while holding the service lock.
   */
  public void executeServiceWithLock(PublicAPI ixn, OperationWithLock.LockedOperation operation);

  /**
   * Executes the operation while holding the configuration lock of the given data flow.
   */
  public void executeConfigurationWithLock(PublicAPI ixn, OperationWithLock.LockedOperation operation,
      String dataFlowName);
}
