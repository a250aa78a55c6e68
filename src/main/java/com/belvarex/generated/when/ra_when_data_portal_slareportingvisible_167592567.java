/*
 * Decides whether SLA reporting is visible from the tenant name on the D_TenantInfo page. The
 * constructor builds one TenantName query. Evaluate compares the resolved value with two fixed
 * names and returns true when either one matches.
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

// Rule-Obj-When.Data-Portal.SLAReportingVisible
public class ra_when_data_portal_slareportingvisible_167592567 extends AbstractWhen {

  public ra_when_data_portal_slareportingvisible_167592567(Loadtime loadtime) {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    // TenantName is read from the D_TenantInfo page that evaluate finds by name, not from the step
    // page.
    this.tenantNameQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TenantName").buildScalarValueQuery();
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega(); PublicAPI tools = runtime.getTools();
    // The empty bodies make this chain an OR that falls through to return true. The first name is
    // tested, then the second, and only a tenant matching neither reaches the else and returns
    // false. The page lookup and the query run a second time for the second test.
    if (FUAUtil.compareTwoValues(this.tenantNameQuery.resolveToString(tools, pega.findPageWithException("D_TenantInfo", "Data-Portal"), 'T'), FUAUtil.C2VOp.EQ, "Contoso"));
    else if (FUAUtil.compareTwoValues(this.tenantNameQuery.resolveToString(tools, pega.findPageWithException("D_TenantInfo", "Data-Portal"), 'T'), FUAUtil.C2VOp.EQ, "PDC"));
    else { return false; }
    return true;
  }

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL SLAREPORTINGVISIBLE #20190710T082747.861 GMT", "Data-Portal SLAReportingVisible", "ALBLogs_20180801T140554179", "02-01-01", "20190710T082747.861 GMT");
  private final ScalarValueQuery tenantNameQuery;
}
