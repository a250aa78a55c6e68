/*
 * Decides whether the current requestor is one specific user for notifications by matching its
 * pxUserIdentifier against one fixed identifier. The constructor builds the query once. Evaluate
 * resolves it against the pxRequestor page on each call.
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

// Rule-Obj-When.Data-Portal.SpecificUsersForNotification
public class ra_when_data_portal_specificusersfornotification_758558909 extends AbstractWhen {

  public ra_when_data_portal_specificusersfornotification_758558909(Loadtime loadtime) {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.userIdentifierQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxUserIdentifier").buildScalarValueQuery();
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega(); PublicAPI tools = runtime.getTools();
    // The identifier comes from the requestor page found by name, so the step page and parameters
    // play no part. Only a single literal is compared, so every other identifier returns false.
    if (FUAUtil.compareTwoValues(this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), FUAUtil.C2VOp.EQ, "notify.user@mail.example")) return true;
    return false;
  }

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL SPECIFICUSERSFORNOTIFICATION #20210617T023610.507 GMT", "Data-Portal SpecificUsersForNotification", "PegaAESService", "09-01-01", "20210617T023610.507 GMT");
  private final ScalarValueQuery userIdentifierQuery;
}
