/*
 * Returns whether the pyIsAccessible property on the page named AccessGroup, of class
 * Data-Admin-Operator-AccessGroup, holds the text "true". The constructor builds the single scalar
 * query from the load-time QueryBuilderFactory. evaluate resolves that query against the page and
 * compares the resulting string using FUAUtil's EQ comparison.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_isaccessible__1481293056 extends AbstractWhen {

  //  Constructor
  public ra_when__baseclass_isaccessible__1481293056(Loadtime loadtime) {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    scalarValueQuery_1 = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyIsAccessible").buildScalarValueQuery();
  }

  @Override
  protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();

    // String.valueOf(true) yields "true", so this is a comparison against that literal text, and
    // FUAUtil.compareTwoValues decides how other values compare. myStepPage and params play no
    // part in the result.
    return FUAUtil.compareTwoValues(scalarValueQuery_1.resolveToString(tools, pega.findPageWithException("AccessGroup", "Data-Admin-Operator-AccessGroup"), 'S'), FUAUtil.C2VOp.EQ, String.valueOf(true));
  }


  // Local Rule Invocations

  private final ScalarValueQuery scalarValueQuery_1;

  // Rule Tracer

  private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS ISACCESSIBLE #20180713T133329.457 GMT", "@baseclass isAccessible", "Pega-UIEngine", "08-01-01", "20180713T133329.457 GMT");




}
