package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;

/**
 * Downloads log usage for a node over a date range.
 */
public interface ILogUsageReportAPI {
  /**
   * Registered with ModuleVersion when the interface is initialised.
   */
  public static final String VERSION =
      ModuleVersion.register("$Id$");
  
  /**
   * Returns log usage for the given date range
   * @return PegaManagementBytesResult containing requested log file
   */
  public PegaManagementBytesResult downloadLogUsageReport(String nodeName, String startDate, String endDate);
}
