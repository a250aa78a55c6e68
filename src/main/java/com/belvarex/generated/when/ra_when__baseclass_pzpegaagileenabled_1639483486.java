/*
 * Evaluates to false for every input: evaluate fetches the RuleDispatcher, the runtime API and the
 * tools API, then returns false without reading any page. The constructor still builds three
 * scalar queries, for pyPMFProduct, pyPMFRelease and pyProjectsIntegration, and a rule handle for
 * pzConnectToPegaProject. All of them come from factories taken from the Loadtime.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

public class ra_when__baseclass_pzpegaagileenabled_1639483486 extends AbstractWhen
{
  /**
   * The handle and the queries are final and set only in the constructor, so each instance keeps
   * the same lookups for its whole life.
   */
  private final RuleHandle connectToPegaProjectRule;
  private final ScalarValueQuery projectsIntegrationQuery;
  private final ScalarValueQuery pmfReleaseQuery;
  private final ScalarValueQuery pmfProductQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZPEGAAGILEENABLED #20180713T142106.794 GMT", "@baseclass pzPegaAgileEnabled", "Pega-AppDefinition", "08-01-01", "20180713T142106.794 GMT");
  public ra_when__baseclass_pzpegaagileenabled_1639483486(Loadtime loadtime)
  {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    // Each query is built with allowMissingPropertyException and names one scalar property. No
    // page is bound until a query is resolved against one.
    this.pmfProductQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyPMFProduct").buildScalarValueQuery();
    this.pmfReleaseQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyPMFRelease").buildScalarValueQuery();
    this.projectsIntegrationQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyProjectsIntegration").buildScalarValueQuery();
    RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
    this.connectToPegaProjectRule = ruleHandleFactory.create("Rule-Obj-When", "!PZCONNECTTOPEGAPROJECT", "pzConnectToPegaProject");
  }
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime r, ClipboardPage myStepPage, ParameterPage params)
  {
    RuleDispatcher ruleDispatcher = r.get(RuleDispatcher.class);
    r.getPega();
    r.getTools();
    // The result does not depend on myStepPage, params or any clipboard data.
    return false;
  }
}
