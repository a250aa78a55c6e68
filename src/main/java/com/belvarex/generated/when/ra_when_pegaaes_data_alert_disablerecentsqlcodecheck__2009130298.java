/*
 * Always answers true. Evaluate ignores the step page and the parameters and tests nothing. The
 * constructor only hands the shared trace info to the superclass, so no query is built.
 */
package com.belvarex.generated.when;

//********************************************************************
//** Generated Executable Rule; do NOT modify this file
//********************************************************************

public class ra_when_pegaaes_data_alert_disablerecentsqlcodecheck__2009130298 extends com.lanritec.platform.coreassemblers.when.AbstractWhen
{

  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer =
    new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-ALERT DISABLERECENTSQLCODECHECK #20210617T022732.758 GMT", "PegaAES-Data-Alert DisableRecentSQLCodeCheck", "PegaAES", "09-01-01", "20210617T022732.758 GMT");


  /**
   * No query factory is fetched because evaluate reads no property.
   */
  public ra_when_pegaaes_data_alert_disablerecentsqlcodecheck__2009130298(com.lanritec.platform.executionengine.runtime.Loadtime loadtime)
  {
    super(ruleTracer);
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage, com.lanritec.belvarex.pub.runtime.ParameterPage params)
  {
    runtime.getPega();
    runtime.getTools();


    // The result is constant, so any caller guarded by this rule takes its true path whatever the
    // page holds.
    return true;
  }
}
