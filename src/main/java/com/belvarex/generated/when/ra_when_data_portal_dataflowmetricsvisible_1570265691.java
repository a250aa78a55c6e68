/*
 * Decides whether the current tenant and operator pass a fixed allow list. The tenant check reads
 * TenantName from the D_TenantInfo page and compares it with "ExampleTenant". The operator check
 * reads pyUserIdentifier from the OperatorID page and compares it against thirty-two literal
 * identifiers, user01 through user32. The constructor builds both scalar queries once from the
 * loadtime's QueryBuilderFactory, and evaluate reuses them on every call. Both pages are looked up
 * afresh through the runtime's PegaAPI handle on each evaluation, and no other state is kept
 * between calls.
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

/**
 * Subclasses AbstractWhen, handing the static tracer to the superclass constructor, and supplies
 * its boolean result through the evaluate override.
 */
public class ra_when_data_portal_dataflowmetricsvisible_1570265691 extends AbstractWhen
{
  /**
   * Resolves pyUserIdentifier against whatever page it is given; evaluate only ever passes it the
   * OperatorID page.
   */
  private final ScalarValueQuery userIdentifierQuery;
  /**
   * Resolves TenantName; evaluate only ever passes it the D_TenantInfo page.
   */
  private final ScalarValueQuery tenantNameQuery;
  /**
   * Shared by every instance and handed to the superclass in the constructor; evaluate never reads
   * it, so its strings have no effect on the result.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL DATAFLOWMETRICSVISIBLE #20200328T183003.965 GMT", "Data-Portal DataFlowMetricsVisible", "DataFlowMetrics_20200320T100924655", "01-01-01", "20200328T184630.282 GMT");

  /**
   * Builds the queries here so evaluate does no query construction; both fields are final, so they
   * are fixed for the life of the instance.
   */
  public ra_when_data_portal_dataflowmetricsvisible_1570265691(Loadtime loadtime)
  {
    super(ruleTracer);
    // The factory is taken from loadtime only during construction and is not stored, so evaluate
    // cannot build new queries.
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    // The two queries are independent of each other, so the order of these two assignments does
    // not change behaviour.
    this.tenantNameQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TenantName").buildScalarValueQuery();
    this.userIdentifierQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyUserIdentifier").buildScalarValueQuery();
  }

  /**
   * Ignores myStepPage and params, because both inputs come from named pages. The && evaluates the
   * tenant test first, so a tenant other than ExampleTenant returns false without touching
   * OperatorID. Within the operator list, || stops at the first match, and each comparison looks
   * up the OperatorID page and resolves the identifier again. An operator of user03 therefore
   * costs three lookups before true. An operator missing from the list costs all thirty-two
   * lookups before false.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    // The handles are fetched once per call and shared by every comparison in the condition below.
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // True only for the listed operators of one specific tenant
    if ((FUAUtil.compareTwoValues(this.tenantNameQuery.resolveToString(tools, pega.findPageWithException("D_TenantInfo", "Data-Portal"), 'T'), FUAUtil.C2VOp.EQ, "ExampleTenant")) && ((FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user01")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user02")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user03")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user04")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user05")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user06")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user07")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user08")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user09")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user10")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user11")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user12")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user13")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user14")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user15")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user16")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user17")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user18")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user19")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user20")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user21")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user22")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user23")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user24")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user25")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user26")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user27")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user28")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user29")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user30")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user31")) || (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), FUAUtil.C2VOp.EQ, "user32"))))
      return true;
    // Reached whenever the condition above is false, whether the tenant differed or no listed
    // identifier matched.
    return false;
  }
}
