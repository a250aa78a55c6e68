package com.lanritec.belvarex.monitor.external.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A duration statistic.
 * A duration statistic has time accessed and held by the Java subsystem and
 * an equivalent property within PL to hold the nano second counts as accumulated
 * by the Java timer.
 */
public interface PALDurationStatistic extends PALStatistic {
  /**
   * @return the name of the wall time property associated with this statistic.
   */
  String getWallTimePropertyName();

  /**
   * @return the name of the CPU time property associated with this statistic.
   */
  String getCPUPropertyName();

   /**
    * @return the name of the property associated with this duration statistic.
    */
   @Override
   public String getPropertyName();

   /**
    * Registered when the interface is initialised. The wall-time and CPU property names are
    * separate from getPropertyName.
    */
   public static final String VERSION = ModuleVersion.register("$Id: PALDurationStatistic.java 28680 2012-06-04 11:39:03Z JordanBlake $");

}
