package com.lanritec.belvarex.monitor.external.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An object to hold a count property.
 */

public interface PALCount {

  /**
   * increases the count value by the specified value
   * @param value - amount to increase the count
   */
   void add(int value);

  /** increases the count by 1 */
  void increment();
  
  /** resets the count to 0 of this PalCount Object */
  void clear();
    
  /** @return returns the current value of the counter */
  int getCount();
  
  /**
   * Registered when the interface is initialised.
   */
  public static final String VERSION =
  	ModuleVersion.register("$Id: PALCount.java 28680 2012-06-04 11:39:03Z JordanBlake $");

}
