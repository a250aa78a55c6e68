/*
 * Writes the usage report of the property reference pool into an in-memory writer and logs the
 * whole text as one info message, headed by a title line.
 */
package com.lanritec.belvarex.management.internal.observability.pool;

import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Operation of PropertyReferencePoolUsageReportMBean: writes the property-reference pool usage
 * report to the log.
 */
public class PropertyReferencePoolUsageReportAPI
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  private static final LogHelper oLog = new LogHelper(PropertyReferencePoolUsageReportAPI.class);

  public static void propertyReferencePoolUsageReport()
  {
    StringWriter report = new StringWriter();
    // The try-with-resources block closes the writer before the report text is read; closing a
    // StringWriter leaves its text readable.
    try (PrintWriter out = new PrintWriter(report))
    {
      PropertyReferencePool.writePropertyReferencePoolUsageReport(out);
    }
    oLog.info("Property reference pool usage report:\n" + report);
  }
}
