package com.lanritec.dsm.dnode.impl.dataflow.resilience.retry;

import com.google.common.base.Preconditions;
import com.lanritec.dsm.dnode.api.ExceptionWithInputRecord;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.exception.ExceptionUtils;

public class RetryPolicy {

  private final Long maxRetries;
  private final RetryListener listener;
  static final long MAX_DELAY = TimeUnit.MINUTES.toMillis(2);

  private RetryPolicy(RetryPolicyBuilder builder) {
    // No configured limit means retrying practically forever.
    this.maxRetries = builder.maxRetries == null ?
        Long.MAX_VALUE :
        builder.maxRetries;
    this.listener = builder.listener;
  }

  public RetryDecision onFailure(long retryCount, Throwable t) {
    // Failures tied to a single input record are ignored before the count check, so they never use
    // up retries and may arrive with a count of 0.
    if (isRecordFailure(t)) {
      return RetryDecision.IGNORE;
    }
    Preconditions.checkArgument(retryCount > 0, "Retry count should be greater than 0");
    // Inclusive: with maxRetries 3, attempts 1 to 3 retry and the 4th fails; with 0, the first
    // failure fails.
    if (retryCount <= maxRetries) {
      listener.onRetry(retryCount, maxRetries, timeToWait(retryCount), t);
      return RetryDecision.RETRY;
    } else {
      listener.onFailure(t, retryCount);
      return RetryDecision.FAIL;
    }
  }

  public void onStoppingRetries(String reason) {
    listener.onStop(reason);
  }

  /**
   * Equals to {@literal 1000 * 2<sup>retryCount-1</sup>}, capped at {@link #MAX_DELAY}
   * <p>
   * If retryCount is 0 the wait time will be 0
   *
   * @param retryCount the current retry attempt (must not be negative).
   * @return the time the user should wait before doing the action on which we want the retry policy to take a decision.
   */
  public long timeToWait(long retryCount) {
    Preconditions.checkArgument(retryCount >= 0, "Retry count should be a positive number");
    // Doubles from one second: 1, 2, 4 and so on up to 64 s at retry 7; from retry 8 (128 s) the
    // two-minute cap applies.
    return retryCount == 0 ? 0 : Math.min((long) (Math.pow(2, retryCount - 1) * 1000), MAX_DELAY);
  }

  public static boolean isRecordFailure(Throwable throwable) {
    // Looks through the whole cause chain, so a wrapped record exception also counts.
    return ExceptionUtils.indexOfThrowable(throwable, ExceptionWithInputRecord.class) != -1;
  }

  public static final class RetryPolicyBuilder {
    private Long maxRetries;
    private RetryListener listener;

    private RetryPolicyBuilder(RetryListener listener) {
      this.listener = listener;
    }

    public static RetryPolicyBuilder newBuilder(RetryListener listener) {
      return new RetryPolicyBuilder(listener);
    }

    public RetryPolicyBuilder withMaxRetries(long maxRetries) {
      Preconditions.checkArgument(maxRetries >= 0, "Max retries must be greater or equal to 0");
      this.maxRetries = maxRetries;
      return this;
    }

    public RetryPolicy build() {
      return new RetryPolicy(this);
    }
  }
}
