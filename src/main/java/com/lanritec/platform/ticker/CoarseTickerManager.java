package com.lanritec.platform.ticker;

/**
 * Controls the background thread that refreshes the coarse tickers.
 */
public interface CoarseTickerManager {

  /**
   * Start ticker.
   */
  void startTicker();

  /**
   * Shut down ticker.
   */
  void shutDownTicker();
}
