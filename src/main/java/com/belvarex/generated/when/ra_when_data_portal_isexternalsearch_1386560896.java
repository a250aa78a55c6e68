/*
 * Returns true when the D_SearchConfig page for the current tenant and cluster has pyNote equal to
 * "ExternalSearchService" and pyMemo equal to the text "true". The constructor builds the same
 * three queries as the embedded-search check, plus a pyMemo query. Evaluate builds the data-page
 * lookup twice, once for each property it tests, and both lookups pass the same TenantName and
 * ClusterName values.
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

public class ra_when_data_portal_isexternalsearch_1386560896 extends AbstractWhen
{
  private final ScalarValueQuery memoQuery;
  private final ScalarValueQuery noteQuery;
  private final ScalarValueQuery clusterNameQuery;
  private final ScalarValueQuery tenantNameQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL ISEXTERNALSEARCH #20210617T022732.425 GMT", "Data-Portal IsExternalSearch", "PegaAES", "09-01-01", "20210617T022732.425 GMT");

  public ra_when_data_portal_isexternalsearch_1386560896(Loadtime loadtime)
  {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.tenantNameQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TenantName").buildScalarValueQuery();
    this.clusterNameQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("CurrentCluster").buildScalarValueQuery();
    this.noteQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyNote").buildScalarValueQuery();
    // pyMemo is compared as a string, so only a value that resolves to exactly what
    // String.valueOf(true) produces passes.
    this.memoQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyMemo").buildScalarValueQuery();
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // The && stops after a failed pyNote test, so the second lookup and the pyMemo read happen
    // only for an ExternalSearchService configuration. For example, pyNote ExternalSearchService
    // with pyMemo "false" yields false.
    if ((FUAUtil.compareTwoValues(this.noteQuery.resolveToString(tools, pega.findDataPage("D_SearchConfig", false, "TenantName", this.tenantNameQuery.resolveToString(tools, pega.findPageWithException("D_TenantInfo", "Data-Portal"), 'T'), "ClusterName", this.clusterNameQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')), 'T'), FUAUtil.C2VOp.EQ, "ExternalSearchService")) && (FUAUtil.compareTwoValues(this.memoQuery.resolveToString(tools, pega.findDataPage("D_SearchConfig", false, "TenantName", this.tenantNameQuery.resolveToString(tools, pega.findPageWithException("D_TenantInfo", "Data-Portal"), 'T'), "ClusterName", this.clusterNameQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')), 'T'), FUAUtil.C2VOp.EQ, String.valueOf(true))))
      return true;
    // Reached when either the search type or the memo flag fails to match.
    return false;
  }
}
