package com.lanritec.belvarex.nativeutil;

/**
 * High resolution timer.
 * Supports high resolution times independent of system clock and absolute
 * time.
 * These timers may only used to calculate elapsed time, are not linked to 
 * absolute time, and are JVM-wide in scope.
 *
 * The precision of these times will vary.  The frequency will be expressed
 * as an unit per second and is not necessarily expected to be consistent
 * accross platforms/implpementations.
 *
 * @see com.lanritec.belvarex.nativeutil.CpuTimer
 */
public interface NanoTimer {
  public static final String VERSION = "$Id: NanoTimer.java,v 1.2 2006/06/09 15:16:00 dev1 Exp $";
  
  /**
   * Returns elapsed time in units of 1/getFrequency() seconds. Only differences between two
   * readings have meaning.
   */
  public long nanoTime();
  public long getFrequency();
  /**
   * The number of decimal digits of resolution.
   */
  public int getPrecision();
}
