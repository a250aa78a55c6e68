package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import com.google.common.base.Supplier;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;

/**
 * Controls the single data flow run that backs one aggregation service instance.
 */
public interface AggregationServiceDataFlowHelper {
  /**
   * Stops currently running dataflow which represents the instance of aggregation
   * service.
   * 
   * @return true when existing dataflow was running or stopping, so other
   *         instance can be started
   */
  public boolean stopDFIfRunning(PublicAPI ixn);

  /**
   * Deletes dataflow representing this instance of aggregation service.
   */
  public void deleteDataFlow(PublicAPI ixn);

  /**
   * Reports whether the backing data flow is currently running.
   */
  public boolean isDFRunning(PublicAPI ixn);


  /**
   * Starts an aggregation service.
   */
  public void runDataFlow(PublicAPI ixn, Date runStartDate, AggregationConfiguration config,
      Supplier<Integer> toleranceSuplier);
}
