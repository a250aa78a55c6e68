package com.lanritec.dsm.dnode.impl.dataflow.resilience.retry;

/**
 * What {@link RetryPolicy} decided about a failure.
 */
public enum RetryDecision {
  /** The failure belongs to a single input record; go on without retrying. */
  IGNORE,
  /** Wait and try the action again. */
  RETRY,
  /** The retries are used up; fail. */
  FAIL
}
