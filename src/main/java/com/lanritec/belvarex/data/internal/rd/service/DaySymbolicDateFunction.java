/*
 * Shifts a calendar by a day offset chosen from the three offsets given at construction.
 * startPeriod alone selects the first offset; otherwise dateFormat chooses between the other two.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Calendar;

class DaySymbolicDateFunction implements SymbolicDateFunction {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final int diffForStartPeriod;
  private final int diffWhenNotSPAndDF;
  private final int diffWhenNotSPAndNotDF;

  DaySymbolicDateFunction(int diffForStartPeriod, int diffWhenNotSPAndDF, int diffWhenNotSPAndNotDF) {
    this.diffForStartPeriod = diffForStartPeriod;
    this.diffWhenNotSPAndDF = diffWhenNotSPAndDF;
    this.diffWhenNotSPAndNotDF = diffWhenNotSPAndNotDF;
  }

  @Override
  public Calendar apply(Calendar now, boolean startPeriod, boolean dateFormat) {
    // The clone keeps the caller's calendar unchanged; Calendar.add carries over month and year
    // boundaries.
    Calendar date = (Calendar)now.clone();
    date.add(Calendar.DAY_OF_MONTH, resolveDiff(startPeriod, dateFormat));
    return date;
  }

  /**
   * Example: offsets (-1, 0, 1) give -1 whenever startPeriod is true, 0 when only dateFormat is
   * true, and 1 when both are false.
   */
  private int resolveDiff(boolean startPeriod, boolean dateFormat) {
    if (startPeriod) {
      return diffForStartPeriod;
    }
    return dateFormat ? diffWhenNotSPAndDF : diffWhenNotSPAndNotDF;
  }
}
