package com.lanritec.belvarex.monitor.external.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Defines the generic PAL statistic.
 */
public interface PALStatistic {

  /**
   * Gets the type to determine what should be written to the database.
   */
  PALStatType getType();

  /**
   * @return the name of the property associated with this statistic.
   */
  String getPropertyName();

  /**
   *  Gets the index that is used to access the statistic interactively
   */
  int getIdx();

  /**
   * Registered when the interface is initialised. getIdx gives the index used to reach the
   * statistic interactively.
   */
  public static final String VERSION =
  	ModuleVersion.register("$Id: PALStatistic.java 28680 2012-06-04 11:39:03Z JordanBlake $");
}
