package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.StackFrameReport;

/**
 * Factory to acquire and release <tt>StringMap</tt>s from pool.
 */
public interface StringMapFactory
{
  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: StringMapFactory.java 69724 2013-09-24 19:19:02Z SamTaylor $");
  public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";

  /**
   * Acquires a new StringMap from the pool.
   */
  public StringMap acquire();

  /**
   * Releases a StringMap back to the pool.
   */
  public void release(StringMap map);

  /**
   * Reports pool state as text, or as a StackFrameReport via getReportDTO.
   */
  public String getReport();

  public com.lanritec.belvarex.priv.management.StackFrameReport getReportDTO();
}
