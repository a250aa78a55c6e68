package com.lanritec.platform.ticker;

/**
 * The system ticker is just a wrapper around System.currentTimeMillis.
 */
public enum SystemTicker implements Ticker {
  /**
   * Always reads the live clock, so it never goes stale.
   */
  INSTANCE;
  public long read(){
    return System.currentTimeMillis();
  }
}
