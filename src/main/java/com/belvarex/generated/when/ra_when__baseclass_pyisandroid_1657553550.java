package com.belvarex.generated.when;

//
// Generated Java class -- DO NOT EDIT!
//

public class ra_when__baseclass_pyisandroid_1657553550 
    extends com.lanritec.platform.coreassemblers.when.AbstractWhen
{
  // generated resources:
  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYISANDROID #20180713T133329.551 GMT", "@baseclass pyIsAndroid", "Pega-UIEngine", "08-01-01", "20180713T133329.551 GMT");

  /**
   * Creates a new when class
   * @param loadtime used to obtain loadtime objects
   */
  public ra_when__baseclass_pyisandroid_1657553550(com.lanritec.platform.executionengine.runtime.Loadtime loadtime)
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

    // contains(pzGetUserAgentString(tools),"Android")
    Object result = pega.resolveMethodCall(
      "contains--(String,String)",
      "contains",
      null,
      null,
      new Object [] {
        pega.resolveMethodCall(
          "pzGetUserAgentString--(PublicAPI)",
          "pzGetUserAgentString",
          "Pega-RulesEngine",
          "Utilities",
          new Object [] {
            tools
          }
        ),
        "Android"
      }
    );
    return (Boolean) result;
  };
}
