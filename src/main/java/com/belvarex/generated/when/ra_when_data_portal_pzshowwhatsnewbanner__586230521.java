/*
 * Decides whether to show the what's-new banner from two flags: a dismissal flag on the operator
 * preference page and an info-banner flag on the step page. Both queries are built once in the
 * constructor and resolved on each call in evaluate, which returns true when either check passes.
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

// Rule-Obj-When.Data-Portal.pzShowWhatsNewBanner
public class ra_when_data_portal_pzshowwhatsnewbanner__586230521 extends AbstractWhen {

  public ra_when_data_portal_pzshowwhatsnewbanner__586230521(Loadtime loadtime) {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.dismissWhatsNewBannerQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pzDismissWhatsNewBanner").buildScalarValueQuery();
    this.showInfoBannerQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pzShowInfoBanner").buildScalarValueQuery();
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega(); PublicAPI tools = runtime.getTools();
    // The empty if and else-if bodies fall through to return true, so this chain acts as an OR.
    // The first test passes when pzDismissWhatsNewBanner on D_pxGetPreference is anything other
    // than the string "true", and only if it fails is pzShowInfoBanner on myStepPage read.
    // Example: dismissal "true" with info flag "false" reaches the else and yields false, while
    // dismissal "false" yields true without reading the info flag.
    if (FUAUtil.compareTwoValues(this.dismissWhatsNewBannerQuery.resolveToString(tools, pega.findPageWithException("D_pxGetPreference", "Data-Preference-Operator"), 'T'), FUAUtil.C2VOp.NE, String.valueOf(true)));
    else if (FUAUtil.compareTwoValues(this.showInfoBannerQuery.resolveToString(tools, myStepPage, 'S'), FUAUtil.C2VOp.EQ, String.valueOf(true)));
    else { return false; }
    return true;
  }

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL PZSHOWWHATSNEWBANNER #20180713T135550.232 GMT", "Data-Portal pzShowWhatsNewBanner", "Pega-Desktop", "08-01-01", "20180713T135550.232 GMT");
  private final ScalarValueQuery dismissWhatsNewBannerQuery;
  private final ScalarValueQuery showInfoBannerQuery;
}
