/*
 * Contract for running a PrpcRunnable and returning its typed result.
 */
package com.lanritec.dsm.dnode.api.aggregation.service.internal;

import com.lanritec.dsm.dnode.util.PrpcRunnable;

public interface PrpcContextHelper {
  <T> T executeInPrpcContext(PrpcRunnable<T> runnable);
}
