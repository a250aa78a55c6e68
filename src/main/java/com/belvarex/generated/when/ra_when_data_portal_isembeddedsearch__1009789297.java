/*
 * Returns whether the search configuration for the current tenant and cluster names
 * EmbeddedElasticSearch in its pyNote. Evaluate reads TenantName from D_TenantInfo and
 * CurrentCluster from OperatorID. It passes both values as the TenantName and ClusterName
 * parameters to the D_SearchConfig data page, then compares that page's pyNote with EQ.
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

public class ra_when_data_portal_isembeddedsearch__1009789297 extends AbstractWhen
{
  private final ScalarValueQuery noteQuery;
  private final ScalarValueQuery clusterNameQuery;
  private final ScalarValueQuery tenantNameQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL ISEMBEDDEDSEARCH #20210617T022732.407 GMT", "Data-Portal IsEmbeddedSearch", "PegaAES", "09-01-01", "20210617T022732.407 GMT");

  public ra_when_data_portal_isembeddedsearch__1009789297(Loadtime loadtime)
  {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.tenantNameQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TenantName").buildScalarValueQuery();
    // CurrentCluster is read from the operator page but handed to D_SearchConfig under the
    // parameter name ClusterName.
    this.clusterNameQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("CurrentCluster").buildScalarValueQuery();
    this.noteQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyNote").buildScalarValueQuery();
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // Java evaluates the nested arguments first, so both source pages are read before the data
    // page is requested. Any other pyNote value, such as ExternalSearchService, gives false.
    return FUAUtil.compareTwoValues(this.noteQuery.resolveToString(tools, pega.findDataPage("D_SearchConfig", false, "TenantName", this.tenantNameQuery.resolveToString(tools, pega.findPageWithException("D_TenantInfo", "Data-Portal"), 'T'), "ClusterName", this.clusterNameQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')), 'T'), FUAUtil.C2VOp.EQ, "EmbeddedElasticSearch");
  }
}
