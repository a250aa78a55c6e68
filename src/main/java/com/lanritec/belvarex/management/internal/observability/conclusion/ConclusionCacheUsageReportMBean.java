/*
 * Triggers two conclusion-cache usage reports by passing a class name and an operation name, with
 * both remaining arguments null, to the inherited invokeOperation helper.
 */
package com.lanritec.belvarex.management.internal.observability.conclusion;

import com.lanritec.belvarex.management.internal.MBeanHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ConclusionCacheUsageReportMBean extends MBeanHelper
{
  static final private String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Target class for both operations, held as a string, so renaming that class is not caught at
   * compile time.
   */
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.observability.conclusion.ConclusionCacheUsageReportAPI";

  /**
   * Invokes the AccessInfoConclusion usage report operation.
   */
  public void LogAccessInfoConclusionUsageReport()
  {
    invokeOperation(CLASSNAME, "accessInfoConclusionUsageReport", null, null);
  }
  
  /**
   * Invokes the PropertyInfoConclusion usage report operation.
   */
  public void LogPropertyInfoConclusionUsageReport()
  {
    invokeOperation(CLASSNAME, "propertyInfoConclusionUsageReport", null, null);
  }
}
