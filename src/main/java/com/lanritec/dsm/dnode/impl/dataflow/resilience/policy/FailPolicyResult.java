/*
 * Carries a fail-or-not verdict as a nullable exception: a result fails the run exactly when it
 * holds a non-null exception.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience.policy;

/**
 * Outcome of a {@link FailPolicy} check: whether the run must fail, and the exception to fail it
 * with.
 */
public final class FailPolicyResult {

  /**
   * Shared result holding null, so shouldFailRun is false for it.
   */
  public static final FailPolicyResult DO_NOT_FAIL = new FailPolicyResult(null);

  private final Throwable exception;

  public FailPolicyResult(Throwable exception) {
    this.exception = exception;
  }

  public boolean shouldFailRun() {
    return exception != null;
  }

  /**
   * @return the reason to fail the run, or null when the run must not fail
   */
  public Throwable getException() {
    return exception;
  }
}
