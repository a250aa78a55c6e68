package com.lanritec.platform.ticker;

/**
 * Chooses which ticker implementation a caller gets.
 */
public interface TickerStrategy {

  /**
   * Gets a ticker depending on the ticker type and the useSystemTickerAlways parameter
   *
   * @param tickerType the ticker type
   * @return the ticker
   */
  Ticker getTicker(TickerType tickerType);
}
