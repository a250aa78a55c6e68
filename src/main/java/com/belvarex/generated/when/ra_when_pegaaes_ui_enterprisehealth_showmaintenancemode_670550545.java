/*
 * Decides whether a maintenance run is in progress. It counts the rows of the
 * D_RecentMaintenanceMode results list whose Status equals INPROGRESS and answers true when that
 * count is above zero.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * Generated When rule
 * Rule resolved:      PegaAES-UI-EnterpriseHealth ShowMaintenanceMode
 * Resolved from Ruleset/Version: PegaAES/09-01-01
 */
public class ra_when_pegaaes_ui_enterprisehealth_showmaintenancemode_670550545 extends AbstractWhen
  {
  /**
   * Identifies this rule to the tracer. Because it is static and passed to the superclass, all
   * instances share one trace record.
   */
  private static final RuleTraceInfo ruleTracer =
  		new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-UI-ENTERPRISEHEALTH SHOWMAINTENANCEMODE #20210617T022737.649 GMT",
                    "PegaAES-UI-EnterpriseHealth ShowMaintenanceMode","PegaAES",
                    "09-01-01","20210617T022737.649 GMT");

  public ra_when_pegaaes_ui_enterprisehealth_showmaintenancemode_670550545(Loadtime loadTime)
  	{
  	super(ruleTracer);
  	}

  /**
   * Any count of one or more gives true, and a list with no INPROGRESS row gives false. Example:
   * two INPROGRESS rows give 2 > 0, so the result is true.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) 
    {
    PegaAPI pega = runtime.getPega();
    runtime.getTools();
    // Step 1 - Compare Property
    if ( (Integer) pega.resolveMethodCall(
    "countInPageList--(String,String,ClipboardProperty)", "countInPageList", 
    null, 
    null, 
    new Object[] {
      "INPROGRESS",
      "Status",
      pega.findPageWithException(
      "D_RecentMaintenanceMode","PegaAES-Data-MaintenanceMode").getProperty(pega,"pxResults")
      }) > 0 )
    return true;
    else return false;
  }
}
