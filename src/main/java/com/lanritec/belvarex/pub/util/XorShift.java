package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A simple xorshift pseudo-random number generator,
 * for use in generating random selection, etc.
 * Not suitable for security-sensitive use.
 */
public class XorShift
{
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: XorShift.java 10898 2011-05-19 20:02:45Z JordanBlake $");

  /**
   * Both constructors assign x, so this initial value is always overwritten before next runs.
   */
  private int x = 0x92d68ca2;

  public XorShift(int seedValue)
  {
    x = seedValue;
  }
  
  /**
   * The time in milliseconds is cast to int, keeping only its low 32 bits; two instances made in
   * the same millisecond give the same sequence.
   */
  public XorShift()
  {
    x = (int)(System.currentTimeMillis());
  }  
  
  /**
   * Shifts of 6, 21 and 7 on the 32-bit state; >>> is used so the sign bit is shifted in as zero.
   * Seed 1 gives 65, then 65, then 65 ^ 8320 = 8385.
   */
  public int next()
  {
    x ^= (x << 6);
    x ^= (x >>> 21);
    x ^= (x << 7);
    return x;
  }  
  
  /**
   * range must be nonzero, since % by zero throws ArithmeticException. From state 8385, next(10)
   * gives 5.
   */
  public int next(int range)
  {
    return Math.abs(next())%range;
  }
  
}
