/*
 * Reports whether a runtime design branch is set, by reading pyRuntimeDesignBranch from the
 * D_pzRuntimeDesignSettings page of class Data-RuntimeDesignSettings. The query is built once at
 * construction and reused by each evaluate call.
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

public class ra_when__baseclass_pzruntimebranchavailable_3638450 extends AbstractWhen
{
  /**
   * Built with allowMissingPropertyException and holds only the property name. The settings page
   * is supplied at evaluation time.
   */
  private final ScalarValueQuery runtimeDesignBranchQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZRUNTIMEBRANCHAVAILABLE #20180713T133329.960 GMT", "@baseclass pzRuntimeBranchAvailable", "Pega-UIEngine", "08-01-01", "20180713T133329.960 GMT");
  public ra_when__baseclass_pzruntimebranchavailable_3638450(Loadtime loadtime)
  {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.runtimeDesignBranchQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyRuntimeDesignBranch").buildScalarValueQuery();
  }
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime r, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = r.getPega();
    PublicAPI tools = r.getTools();
    // The page is found with findPageWithException, and the value is resolved as text and compared
    // not-equal to "". Any non-blank branch name, such as "dev", gives true, and an empty value
    // gives false.
    return FUAUtil.compareTwoValues(this.runtimeDesignBranchQuery.resolveToString(tools, pega.findPageWithException("D_pzRuntimeDesignSettings", "Data-RuntimeDesignSettings"), 'T'), FUAUtil.C2VOp.NE, "");
  }
}
