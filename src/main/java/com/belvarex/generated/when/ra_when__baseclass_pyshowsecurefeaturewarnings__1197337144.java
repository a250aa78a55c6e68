/*
 * Decides the condition by comparing the pzProductionLevel property with 5. The constructor builds
 * a scalar query for that property once. evaluate resolves it as a double on the pxProcess page,
 * passes it with 5.0 to a dynamically resolved lessThan call, and unboxes the Boolean result.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// When Rule Form

public class ra_when__baseclass_pyshowsecurefeaturewarnings__1197337144 extends AbstractWhen
{
  private final ScalarValueQuery productionLevelQuery;
  private static final RuleTraceInfo ruleTracer;

  public ra_when__baseclass_pyshowsecurefeaturewarnings__1197337144(Loadtime loadtime)
  {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    // The query names one top-level property and is reused for every call; the page it is read
    // from is chosen later in evaluate, not here.
    this.productionLevelQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pzProductionLevel").buildScalarValueQuery();

  }

  static
  {
  	ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYSHOWSECUREFEATUREWARNINGS #20190222T140538.984 GMT", "@baseclass pyShowSecureFeatureWarnings", "Pega-UIEngine", "08-03-01", "20190328T092150.325 GMT");
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // The 'N' flag goes with resolveToDouble. Example: a level of 2 gives lessThan(2.0, 5.0) and
    // so true, while a level of 5 gives false because the comparison is strict. A null Boolean
    // from the resolved call would throw on unboxing.
    return ((Boolean) pega.resolveMethodCall("lessThan--(double,double)", "lessThan", "Pega-RULES", "Math", new Object[]{productionLevelQuery.resolveToDouble(tools, pega.findPageWithException("pxProcess", "Code-Pega-Process"), 'N'), 5.0D})).booleanValue();
  }
}
