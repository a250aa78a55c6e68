/*
 * Reads the boolean SaveAlert property from a settings page found by name, not from the step page
 * the rule is evaluated on. The query is built once at construction. Each evaluate call looks up
 * the settings page by name and class and resolves the query against it, so the step page and the
 * parameters do not affect the result.
 */
package com.belvarex.generated.when;

//********************************************************************
//** Generated Executable Rule; do NOT modify this file
//********************************************************************

public class ra_when_pegaaes_data_alert_doaessavealert_177460345 extends com.lanritec.platform.coreassemblers.when.AbstractWhen
{
  /**
   * Query for SaveAlert, built once and resolved against the looked-up settings page rather than
   * the step page.
   */
  private final com.lanritec.platform.clipboard.query.ScalarValueQuery scalarValueQuery_1;

  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer =
    new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-ALERT DOAESSAVEALERT #20210617T022732.797 GMT", "PegaAES-Data-Alert doAESSaveAlert", "PegaAES", "09-01-01", "20210617T022732.797 GMT");


  public ra_when_pegaaes_data_alert_doaessavealert_177460345(com.lanritec.platform.executionengine.runtime.Loadtime loadtime)
  {
    super(ruleTracer);
    com.lanritec.platform.clipboard.query.QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
      scalarValueQuery_1 = queryBuilderFactory.create()
        .allowMissingPropertyException()
        .scalarProperty("SaveAlert")
        .buildScalarValueQuery();
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage, com.lanritec.belvarex.pub.runtime.ParameterPage params)
  {
    com.lanritec.belvarex.priv.PegaAPI pega = runtime.getPega();
    com.lanritec.belvarex.pub.runtime.PublicAPI tools = runtime.getTools();


    // The lookup takes the page name first and its class second. The page it returns, not
    // myStepPage, is the one SaveAlert is resolved on, so changing which page supplies the flag
    // means editing these two strings.
    return scalarValueQuery_1.resolveToBoolean(tools, pega.findPageWithException("Declare_AESSettings", "PegaAES-Data-AESSettings"), 'S');
  }
}
