/*
 * A Ticker whose value is written from outside through set.
 */
package com.lanritec.platform.ticker;

public interface UpdatableTicker extends Ticker {
  void set(long tick);
}
