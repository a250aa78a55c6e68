package com.lanritec.belvarex.monitor.external.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *  Class for pooling LUStatistics.
 */
public interface LUStatisticFactory {

  /**
  * acquires a LUStatistic from the pool
  * @return LUStatistic - a LUStatistic interface obj
  */
  LUStatistic acquire();

  /**
  * releases a LUStatistic interface obj to the pool
  * @param ss - a LUStatistic interface obj
  */
  void release(LUStatistic ss);

  /**
   * Registered when the interface is initialised, like the other VERSION fields.
   */
  public static final String VERSION =
  	ModuleVersion.register("$Id: LUStatisticFactory.java 28680 2012-06-04 11:39:03Z JordanBlake $");
}
