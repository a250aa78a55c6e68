/*
 * A counter synchronized on itself that every method keeps between 0 and maxValue. increment stops
 * at the maximum, decay stops at zero, setValue clamps, and setMaxValue lowers a value above a new
 * maximum.
 */
package com.lanritec.platform.executionengine.vtable.stats;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * How much a virtual table entry is used: each use adds one, up to the maximum; the periodic decay
 * takes an amount off, never below zero. An entry whose counter reaches zero may be purged.
 */
public class DecayCounter {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private int value;
  private int maxValue = Integer.MAX_VALUE;

  /**
   * @return the value after the use is counted
   */
  public synchronized int increment() {
    // At maxValue the increment is skipped, so the counter saturates instead of overflowing. With
    // the default of Integer.MAX_VALUE it can't wrap to a negative number.
    if (value < maxValue) {
      value++;
    }
    return value;
  }

  /**
   * @return the value after the decay
   */
  public synchronized int decay(int amount) {
    // For example, value 5 decayed by 8 gives 0, not -3.
    value = Math.max(0, value - amount);
    return value;
  }

  public synchronized int getValue() {
    return value;
  }

  /**
   * Sets the value, kept within zero and the maximum.
   *
   * @return the value set
   */
  public synchronized int setValue(int aValue) {
    // For example, with maxValue 10, an input of 15 gives 10 and an input of -3 gives 0.
    value = Math.max(0, Math.min(aValue, maxValue));
    return value;
  }

  /**
   * Sets the maximum; a value above it is lowered to it.
   */
  public synchronized void setMaxValue(int aMaxValue) {
    // A lower maximum takes effect at once, so value 8 with a new maximum of 5 becomes 5.
    maxValue = aMaxValue;
    if (value > maxValue) {
      value = maxValue;
    }
  }
}
