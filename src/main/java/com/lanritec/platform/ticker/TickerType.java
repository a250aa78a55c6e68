/*
 * Ticker kinds that TickerStrategyImpl maps to CoarseTicker, CustomIntervalTicker.DAILY or
 * SystemTicker.
 */
package com.lanritec.platform.ticker;

public enum TickerType {
  COARSE_TICKER,
  DAILY_TICKER,
  SYSTEM_TICKER
}
