/*
 * Extends DateTimeUtils with a unique current-time value and conversion of day and month names,
 * read in a given locale string, to int constants.
 */
package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

public abstract interface PRDateTimeUtils
  extends DateTimeUtils
{
  static final String VERSION = ModuleVersion.register("$Id: PRDateTimeUtils.java 28680 2012-06-04 11:39:03Z DevUserTwo $");
  
  public abstract long getCurrentTimeUnique();
  
  public abstract int stringDayToConstant(String aDay, String aLocale);
  
  public abstract int stringMonthToConstant(String aMonth, String aLocale);
}
