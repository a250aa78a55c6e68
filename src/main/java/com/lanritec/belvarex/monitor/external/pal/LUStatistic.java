package com.lanritec.belvarex.monitor.external.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;

/**
 *  A LUStatistic holds doubles, each associated with a
 *  particular LUStatName.
 */
public interface LUStatistic {

  /**
  * Get a value associated with an LUStatName.
  * @param stat - statistic to get
  * @return the current value of the statistic
  * @see LUStatName
  */
  double getLUStatistic(LUStatName stat);

  /**
  * Set a value associated with an LUStatName.
  * @param stat - statistic to set
  * @param value - value to set
  */
  void setLUStatistic(LUStatName stat, double value);

  /**
  * Reset all the elements to defaults values.
  */
  void clear();

  /**
  * Sets this statistic to be the difference of itself and the supplied parameter.
  * @param previousSS - the base statistic
  */
  void takeDifference(LUStatistic previousSS);

  /**
  * Increments this statistic by the value of the supplied parameter.
  * @param deltaSS - the statistic to be added
  */
  void add(LUStatistic deltaSS);

  /**
  * Returns a HashMap of the contents of the LUStatistic
  */
  HashMap<String, Number> getStatValues();
  
  /**
   * Interface fields are implicitly public static final, so this registration runs when the
   * interface is initialised.
   */
  public static final String VERSION =
  	ModuleVersion.register("$Id: LUStatistic.java 28680 2012-06-04 11:39:03Z JordanBlake $");
}
