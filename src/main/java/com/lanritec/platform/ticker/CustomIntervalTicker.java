/*
 * Tickers that advance only by whole intervals, so DAILY changes at most once a day.
 */
package com.lanritec.platform.ticker;

import java.util.concurrent.TimeUnit;

public enum CustomIntervalTicker implements UpdatableTicker {
  DAILY(1,TimeUnit.DAYS)
  ;

  private final long intervalInMillis;
  volatile long currentTick = System.currentTimeMillis();

  CustomIntervalTicker(int duration,TimeUnit days) {
    this.intervalInMillis = days.toMillis(duration);
  }

  public long read() {
    return currentTick;
  }

  public void set(long tick){
    // If currentTick is T, set(T + 86,399,999) is ignored but set(T + 86,400,000) is stored.
    if( (tick-currentTick )>= intervalInMillis){
      currentTick = tick;
    }

  }
}
