package com.lanritec.platform.ticker;

/**
 * Source of the current time in milliseconds.
 */
public interface Ticker {

  /**
   * Reads the current time in milliseconds.
   * @return the current time in milliseconds.
   */
  long read();
}
