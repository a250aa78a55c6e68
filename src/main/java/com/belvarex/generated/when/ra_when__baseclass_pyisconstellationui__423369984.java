package com.belvarex.generated.when;

//
// Generated Java class -- DO NOT EDIT!
//

public class ra_when__baseclass_pyisconstellationui__423369984 
    extends com.lanritec.platform.coreassemblers.when.AbstractWhen
{
  // generated resources:
  private final com.lanritec.platform.clipboard.query.ScalarValueQuery scalarValueQuery;
  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYISCONSTELLATIONUI #20190705T194605.148 GMT", "@baseclass pyIsConstellationUI", "Pega-UIEngine", "08-04-01", "20191205T060101.855 GMT");

  /**
   * Creates a new when class
   * @param loadtime used to obtain loadtime objects
   */
  public ra_when__baseclass_pyisconstellationui__423369984(com.lanritec.platform.executionengine.runtime.Loadtime loadtime)
  {
    super(ruleTracer);
    com.lanritec.platform.clipboard.query.QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
    this.scalarValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyIsConstellationApp").buildScalarValueQuery();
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

    // Application.pyIsConstellationApp
    Boolean result = (Boolean) this.scalarValueQuery.resolveToBoolean(
      tools, 
      pega.findPageWithException("Application", "Rule-Application"), 
      'S'
    );
    return result;
  };
}
