/*
 * Base for statistic values that can be reset with clear and merged with accumulate, which takes
 * another value and returns nothing.
 */
package com.lanritec.belvarex.monitor.external.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract class PALStatisticValue
{
  private static final String VERSION = ModuleVersion.register("$Id: PALStatisticValue.java 39494 2012-11-15 19:22:38Z devuserb $");

  public PALStatisticValue() {
  }

  public abstract void clear();

  public abstract void accumulate(PALStatisticValue value);
}
