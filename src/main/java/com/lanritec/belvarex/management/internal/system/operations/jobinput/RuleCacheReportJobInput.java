/*
 * Serializable job input that tells a system operations job which rule cache report to produce,
 * chosen from the three names in the nested enum. The name is set once by the constructor and has
 * no setter.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

public class RuleCacheReportJobInput extends SystemOperationsJobInput
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  private static final long serialVersionUID = 3543056938583552676L;
  
  private RuleCacheReportName reportName;

  public RuleCacheReportJobInput(RuleCacheReportName reportName)
  {
    this.reportName = reportName;
  }

  /**
   * @return the report name
   */
  public RuleCacheReportName getReportName()
  {
    return reportName;
  }


  /** Names the rule cache report the job writes. */
  public enum RuleCacheReportName
  {
    RULE_RESOLUTION_REPORT,
    INSTANCE_CACHE_REPORT,
    RULE_IDENTITIES_REPORT
  }
}
