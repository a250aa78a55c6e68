package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Wrapper around a string that counts how many times it has been substituted.
 */
class ChangedCasedItem
{
  public static final String  VERSION   =
         ModuleVersion.register ("$Id: ChangedCasedItem.java 0 2019-10-10 14:59:52Z - $");

  private int cnt;
  private final String value;

  protected ChangedCasedItem(String src)
  {
    value = src;
    // Starts at 1 for the first use, so the first inc returns 2.
    cnt = 1;
  }

  /**
   * increment casechange counter
   * just to know how meany times this entry was substituted.
   * 1st call will return 2
   * 2nd call will return 3
   */
  protected synchronized int inc()
  {
    // Synchronized so concurrent increments are not lost.
    return ++cnt;
  }

  protected String getValue()
  {
    return value;
  }

}
