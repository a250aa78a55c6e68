/*
 * Decides whether to show tabs by reading the operator's
 * pyPreferences.pyNavigationPrefs.pyShowTabs value. The constructor builds the nested property
 * query once from the load-time QueryBuilderFactory. Evaluate then resolves that query on every
 * call against the OperatorID page, so the object holds no per-call state.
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

// Rule-Obj-When.Data-Portal.pzShowTabs
public class ra_when_data_portal_pzshowtabs_546159636 extends AbstractWhen {

  public ra_when_data_portal_pzshowtabs_546159636(Loadtime loadtime) {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    // The query walks pyPreferences, then pyNavigationPrefs, then the scalar pyShowTabs, so
    // renaming any of these steps changes which property is read.
    this.showTabsQuery = queryBuilderFactory.create().allowMissingPropertyException().page("pyPreferences").page("pyNavigationPrefs").scalarProperty("pyShowTabs").buildScalarValueQuery();
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega(); PublicAPI tools = runtime.getTools();
    // The page is looked up by name OperatorID with class Data-Admin-Operator-ID instead of coming
    // from myStepPage, so the result does not depend on the page the rule runs against.
    if (this.showTabsQuery.resolveToBoolean(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'S')) return true;
    return false;
  }

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL PZSHOWTABS #20180713T135550.214 GMT", "Data-Portal pzShowTabs", "Pega-Desktop", "08-01-01", "20180713T135550.214 GMT");
  private final ScalarValueQuery showTabsQuery;
}
