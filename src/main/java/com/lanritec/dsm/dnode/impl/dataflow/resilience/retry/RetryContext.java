/*
 * Shared state for one retried operation: how many retries have happened and the last error seen.
 * Both live in atomic holders, so reads and writes from different threads see single consistent
 * values. The record-tracking variant also keeps a PositionTracker, so a retry can go on from the
 * last recorded position.
 */
package com.lanritec.dsm.dnode.impl.dataflow.resilience.retry;

import com.lanritec.dsm.dnode.api.dataset.operation.BrowseOperation;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class RetryContext {
  private final AtomicLong retryCount = new AtomicLong();
  private final AtomicReference<Throwable> throwable = new AtomicReference<>();

  void resetRetryCount() {
    retryCount.set(0);
  }

  void incrementRetryCount() {
    retryCount.incrementAndGet();
  }

  long getRetryCount() {
    return retryCount.get();
  }

  boolean hasError() {
    return throwable.get() != null;
  }

  Throwable getError() {
    return throwable.get();
  }

  void setThrowable(Throwable t) {
    throwable.set(t);
  }

  /**
   * Clears only the error; the retry count keeps growing until resetRetryCount is called.
   */
  void prepareForRetry() {
    throwable.set(null);
  }

  static class RecordTrackingRetryContext<T> extends RetryContext {
    private final PositionTracker<T> positionTracker;

    RecordTrackingRetryContext(BrowseOperation<T> delegate) {
      // The tracker is chosen once, from the operation given at construction, and used for every
      // later resume.
      positionTracker = PositionTracker.getPositionTracker(delegate);
    }

    void recordPosition(T record) {
      positionTracker.trackRecordPosition(record);
    }

    BrowseOperation<T> resumeFromLastKnownPosition(BrowseOperation<T> browseOperation) {
      // this will reset the error in the context. the position tracker will continue tracking.
      super.prepareForRetry();
      return positionTracker.resume(browseOperation);
    }
  }
}
