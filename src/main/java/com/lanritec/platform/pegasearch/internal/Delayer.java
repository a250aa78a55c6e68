/*
 * Wraps Thread.sleep behind a flag fixed at construction. An inactive instance returns from sleep
 * at once, so the same calling code can run with or without pauses.
 */
package com.lanritec.platform.pegasearch.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A class for making delays less awkward. Inactive instances do not sleep.
 */
public class Delayer {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  public static Delayer createActive() {
    return new Delayer(true);
  }
  
  public static Delayer createInactive() {
    return new Delayer(false);
  }
  
  private final boolean active;
  
  public Delayer(boolean active) {
    this.active = active;
  }
  
  /**
   * If the thread is interrupted, the sleep ends early and the exception is swallowed. Because
   * Thread.sleep clears the interrupt status when it throws, the caller cannot see that the
   * interruption happened.
   */
  public void sleep(long timeMillis) {
    if (this.active) {
      try {
        Thread.sleep(timeMillis);
      } catch (InterruptedException e) {
        // interruption is ignored
      }
    }
  }
  
  /**
   * The callback runs only when an active sleep is interrupted. It never runs on an inactive
   * instance or after a normal wake-up.
   */
  public void sleep(long timeMillis, Runnable whenInterrupted) {
    if (this.active) {
      try {
        Thread.sleep(timeMillis);
      } catch (InterruptedException e) {
        whenInterrupted.run();
      }
    }
  }
}
