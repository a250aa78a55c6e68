/*
 * Returns true only when a system setting, read at evaluation time, interprets as true and the
 * alert page's MsgID is "PEGA0010" or "OPS0015". The MsgID query is built once in the constructor.
 * The setting is requested on every evaluate call rather than stored in a field.
 */
package com.belvarex.generated.when;

//********************************************************************
//** Generated Executable Rule; do NOT modify this file
//********************************************************************

public class ra_when_pegaaes_data_alert_cannotifyoperation_1508667922 extends com.lanritec.platform.coreassemblers.when.AbstractWhen
{
  /**
   * MsgID query built in the constructor and reused by each evaluate call.
   */
  private final com.lanritec.platform.clipboard.query.ScalarValueQuery scalarValueQuery_1;

  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer =
    new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-ALERT CANNOTIFYOPERATION #20210617T022732.661 GMT", "PegaAES-Data-Alert CanNotifyOperation", "PegaAES", "09-01-01", "20210617T022732.661 GMT");


  public ra_when_pegaaes_data_alert_cannotifyoperation_1508667922(com.lanritec.platform.executionengine.runtime.Loadtime loadtime)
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
    // This object performs the setting lookup, by method signature name and argument array.
    com.lanritec.belvarex.priv.PegaAPI pega = runtime.getPega();
    com.lanritec.belvarex.pub.runtime.PublicAPI tools = runtime.getTools();

    // The setting is checked first, and && short-circuits, so when it is false MsgID is never
    // read. The result is cast to String, so a non-String return fails with ClassCastException
    // before interpretBoolean runs. Example: with the setting true and MsgID "OPS0015", the
    // PEGA0010 check fails, the second check matches, and the rule returns true.
    if (
    tools.interpretBoolean((java.lang.String)pega.resolveMethodCall("getDataSystemSetting--(String,String)", "getDataSystemSetting",  null, null,
                           new Object[] {"PegaAES","PDC/NotifyOperationFlag"}))
     
    && (

    com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "PEGA0010")

    || com.lanritec.belvarex.priv.FUAUtil.compareTwoValues( scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), 
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      "OPS0015")


    )) 
    {
      return true;
    }
    else
    {
      // Reached when the setting is false or MsgID matches neither ID.
      return false;
    }
  }
}
