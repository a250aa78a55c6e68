package com.lanritec.platform.ticker;

/**
 * The Coarse Ticker is a way to read the current time in milliseconds as a value updated
 * by a background thread, rather than calling System.currentTimeMillis() each time.
 *
 * The downside is that the caller needs to explicitly manage the usage of the ticker, ie to exclude high
 * precision operations from using the ticker (such as performance monitoring).
 */
enum CoarseTicker implements UpdatableTicker {
  /**
   * Holds a single shared time value that CoarseTickerManagerImpl updates on a schedule.
   */
  INSTANCE;
  /**
   * Volatile so the scheduler thread's writes are seen by readers; it starts at class load time.
   */
  volatile long currentTick = System.currentTimeMillis();

  public long read() {
    return currentTick;
  }

  public void set(long tick){
     currentTick = tick;
  }
}
