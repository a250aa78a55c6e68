package com.belvarex.generated.when;

//
// Generated Java class -- DO NOT EDIT!
//

public class ra_when__baseclass_pyismobile__1274964788 
    extends com.lanritec.platform.coreassemblers.when.AbstractWhen
{
  // generated resources:
  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYISMOBILE #20181112T154434.799 GMT", "@baseclass pyIsMobile", "Pega-UIEngine", "08-02-01", "20181113T213828.166 GMT");

  /**
   * Creates a new when class
   * @param loadtime used to obtain loadtime objects
   */
  public ra_when__baseclass_pyismobile__1274964788(com.lanritec.platform.executionengine.runtime.Loadtime loadtime)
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

    // pzIsMobile(tools)
    Object result = pega.resolveMethodCall(
      "pzIsMobile--(PublicAPI)",
      "pzIsMobile",
      "Pega-RulesEngine",
      "Utilities",
      new Object [] {
        tools
      }
    );
    return (Boolean) result;
  };
}
