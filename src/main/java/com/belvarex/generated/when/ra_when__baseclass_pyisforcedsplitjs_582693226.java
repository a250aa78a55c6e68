package com.belvarex.generated.when;

//
// Generated Java class -- DO NOT EDIT!
//

public class ra_when__baseclass_pyisforcedsplitjs_582693226 
    extends com.lanritec.platform.coreassemblers.when.AbstractWhen
{
  // generated resources:
  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYISFORCEDSPLITJS #20180713T133329.566 GMT", "@baseclass pyIsForcedSplitJS", "Pega-UIEngine", "08-01-01", "20180713T133329.566 GMT");

  /**
   * Creates a new when class
   * @param loadtime used to obtain loadtime objects
   */
  public ra_when__baseclass_pyisforcedsplitjs_582693226(com.lanritec.platform.executionengine.runtime.Loadtime loadtime)
  {
    super(ruleTracer);
  }

  /**
   * Evaluates this when and returns the boolean output.
   * @param runtime used to access activity resources (e.g. the pegaAPI)
   * @param myStepPage is the target page on which the step method runs
   * @param params are the values made available to this activity
   */
  protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime,
                              com.lanritec.belvarex.pub.clipboard.ClipboardPage myStepPage,
                              com.lanritec.belvarex.pub.runtime.ParameterPage params)
  {
    com.lanritec.belvarex.priv.PegaAPI pega = runtime.getPega();
    com.lanritec.belvarex.pub.runtime.PublicAPI tools = runtime.getTools();

    // CompareToBoolean(tools.getParamValue("pxReturnValue"),"false")
    Object result = pega.resolveMethodCall(
      "CompareToBoolean--(String,String)",
      "CompareToBoolean",
      "Pega-RULES",
      "ExpressionEvaluators",
      new Object [] {
        tools.getParamValue("pxReturnValue"),
        "false"
      }
    );
    return (Boolean) result;
  };
}
