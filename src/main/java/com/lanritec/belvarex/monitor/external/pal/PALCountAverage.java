package com.lanritec.belvarex.monitor.external.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

/** An object to hold count average properties. */

public interface PALCountAverage {

  /**
   * adds a count to the implied average
   * @param count - value to add to the average
   */
  void addCountToAverage(long count);
  
  /** @return returns the implied average */
  long getAverage();
  
  /** PalCountAverage is a calculated statistic. This resets the statistic to 0.*/
  void clear();
  
  /** @return returns the total sum of counts */
  long getSum();
  
  /** @return returns the count value */
  int getCount();
  
  /**
   * Registered when the interface is initialised. getAverage returns a long, so the implied
   * average is a whole number.
   */
  public static final String VERSION =
  	ModuleVersion.register("$Id: PALCountAverage.java 50849 2013-04-04 07:50:00Z CaseyReed $");
}
