package com.lanritec.dsm.dnode.api.dataflow;

import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

/**
 * This class augments {@link MetricTracker} for data-flow shapes that have
 * explicit batch-delineation in the form of {@link #beforeBatch()} and {@link #afterBatch(int)}.
 * <p>
 * The time spent in batches is accumulated on a stopwatch that runs between these two calls.
 *
 */
public class BatchStageMetricTracker extends MetricTracker.SimpleMetricTracker {

  private final Stopwatch stopwatch;
  private long batchSize = 0L;

  protected BatchStageMetricTracker() {
    this(Ticker.systemTicker());
  }

  BatchStageMetricTracker(Ticker ticker) {
    this.stopwatch = Stopwatch.createUnstarted(ticker);
  }

  public void beforeBatch() {
    getStopwatch().start();
  }

  public void afterBatch(int batchSize) {
    // Sizes add up across batches until the next reset, e.g. batches of 10 and 15 give 25.
    this.batchSize += batchSize;
    getStopwatch().stop();
  }

  @Override
  public long getAdjustedTime() {
    // While a batch is still open the accumulated time is left untouched and reported as zero, so
    // a batch is never split across two reports.
    if (getStopwatch().isRunning()) return 0;
    return getElapsedTimeAndReset();
  }

  @Override
  protected long getElapsedTimeAndReset() {
    // Resetting here clears the batch size whenever the time is collected, so the size must be
    // read first.
    batchSize = 0L;
    return super.getElapsedTimeAndReset();
  }

  /**
   * This method should be called before {@link #getAdjustedTime()}, which resets the batch size.
   * @return the size of all batches gathered
   */
  long getBatchSize() {
     return batchSize;
  }

  @Override
  public Stopwatch getStopwatch() {
    return stopwatch;
  }
}
