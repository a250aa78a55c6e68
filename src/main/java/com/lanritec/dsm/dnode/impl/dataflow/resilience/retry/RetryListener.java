/*
 * Callbacks used by RetryPolicy: per retry attempt with its wait, final failure, and stopping with
 * a reason.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience.retry;

public interface RetryListener {

  void onRetry(long attemptCount, long maxRetries, long timeToWait, Throwable throwable);

  void onFailure(Throwable throwable, long retryCount);

  void onStop(String reason);
}
