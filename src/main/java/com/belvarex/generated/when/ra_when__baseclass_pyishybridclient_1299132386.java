package com.belvarex.generated.when;

//
// Generated Java class -- DO NOT EDIT!
//

public class ra_when__baseclass_pyishybridclient_1299132386 
    extends com.lanritec.platform.coreassemblers.when.AbstractWhen
{
  // generated resources:
  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYISHYBRIDCLIENT #20180713T135540.026 GMT", "@baseclass pyIsHybridClient", "Pega-Desktop", "08-01-01", "20180713T135540.026 GMT");

  /**
   * Creates a new when class
   * @param loadtime used to obtain loadtime objects
   */
  public ra_when__baseclass_pyishybridclient_1299132386(com.lanritec.platform.executionengine.runtime.Loadtime loadtime)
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

    // true EQ contains(pyGetUserAgent(tools),"AmpWebControl")
    Object result = com.lanritec.belvarex.priv.FUAUtil.compareTwoValues(
      String.valueOf(true),
      com.lanritec.belvarex.priv.FUAUtil.C2VOp.EQ,
      String.valueOf(((Boolean) pega.resolveMethodCall(
        "contains--(String,String)",
        "contains",
        null,
        null,
        new Object [] {
          pega.resolveMethodCall(
            "pyGetUserAgent--(PublicAPI)",
            "pyGetUserAgent",
            null,
            null,
            new Object [] {
              tools
            }
          ),
          "AmpWebControl"
        }
      )).booleanValue()
    ));
    return (Boolean) result;
  };
}
