/*
 * Returns true when the alert page's MsgID equals "PEGA0005" or "PEGA0042", and false otherwise.
 * The constructor builds one MsgID query from the load-time factory. Evaluate resolves that query
 * against the step page once per comparison, and the parameter page is unused.
 */
package com.belvarex.generated.when;

//********************************************************************
//** Generated Executable Rule; do NOT modify this file
//********************************************************************

public class ra_when_pegaaes_data_alert_correlatebycauserule__198973484 extends com.lanritec.platform.coreassemblers.when.AbstractWhen
{
  /**
   * MsgID query shared by both comparisons in evaluate and set only in the constructor.
   */
  private final com.lanritec.platform.clipboard.query.ScalarValueQuery scalarValueQuery_1;

  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer =
    new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-ALERT CORRELATEBYCAUSERULE #20210617T022732.727 GMT", "PegaAES-Data-Alert CorrelateByCauseRule", "PegaAES", "09-01-01", "20210617T022732.727 GMT");


  public ra_when_pegaaes_data_alert_correlatebycauserule__198973484(com.lanritec.platform.executionengine.runtime.Loadtime loadtime)
  {
    super(ruleTracer);
    com.lanritec.platform.clipboard.query.QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
      scalarValueQuery_1 = queryBuilderFactory.create()
        .allowMissingPropertyException()
        .scalarProperty("MsgID")
        .buildScalarValueQuery();
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage, com.lanritec.belvarex.pub.runtime.ParameterPage params)
  {
    runtime.getPega();
    com.lanritec.belvarex.pub.runtime.PublicAPI tools = runtime.getTools();

    // || stops at the first match. MsgID "PEGA0005" succeeds on the first check and skips the
    // second, while "PEGA0042" needs both comparisons. Any other value, such as "PEGA0006", fails
    // both and returns false.
    if (
    com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "PEGA0005")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "PEGA0042")


    ) 
    {
      return true;
    }
    else
    {
      return false;
    }
  }
}
