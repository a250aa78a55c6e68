/*
 * Decides whether a portal layout belongs in the launch menu. The constructor makes a handle to
 * the IsAPegaDeveloper when rule and builds queries for pyPortalLayout and pxPortal. Evaluate
 * compares the step page's layout with the thread's pxPortal, and only for the pxExpress layout
 * defers to IsAPegaDeveloper through the RuleDispatcher.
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
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

// Rule-Obj-When.Embed-PortalLayout.pzFilterDSLaunchMenu
public class ra_when_embed_portallayout_pzfilterdslaunchmenu_1529728606 extends AbstractWhen {

  public ra_when_embed_portallayout_pzfilterdslaunchmenu_1529728606(Loadtime loadtime) {
    super(ruleTracer);
    RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
    // The handle is created once at load time and reused on every evaluate call.
    this.isAPegaDeveloperRule = ruleHandleFactory.create("Rule-Obj-When", "!ISAPEGADEVELOPER", "IsAPegaDeveloper");
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.portalLayoutQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyPortalLayout").buildScalarValueQuery();
    this.pxPortalQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxPortal").buildScalarValueQuery();
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class); PegaAPI pega = runtime.getPega(); PublicAPI tools = runtime.getTools();
    // The layout must first differ from pxPortal on the pxThread page. After that, a layout other
    // than pxExpress passes outright. The negated NE test is reached only for pxExpress, and &&
    // short-circuits, so IsAPegaDeveloper runs only then, against myStepPage and params. Example:
    // layout "pxExpress" with a different thread pxPortal returns whatever IsAPegaDeveloper
    // returns, while a layout equal to pxPortal returns false without invoking that rule.
    if (FUAUtil.compareTwoValues(this.portalLayoutQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.NE, this.pxPortalQuery.resolveToString(tools, pega.findPageWithException("pxThread", "Code-Pega-Thread"), 'T'))
        && (FUAUtil.compareTwoValues(this.portalLayoutQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.NE, "pxExpress")
        || !FUAUtil.compareTwoValues(this.portalLayoutQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.NE, "pxExpress")
        && ruleDispatcher.invokeBoolean(runtime, this.isAPegaDeveloperRule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL)));
    else { return false; }
    return true;
  }

  /**
   * Dispatched with Aspect.When, so its boolean result feeds the pxExpress branch directly.
   */
  private final RuleHandle isAPegaDeveloperRule;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN EMBED-PORTALLAYOUT PZFILTERDSLAUNCHMENU #20180713T135553.924 GMT", "Embed-PortalLayout pzFilterDSLaunchMenu", "Pega-Desktop", "08-01-01", "20180713T135553.924 GMT");
  private final ScalarValueQuery portalLayoutQuery;
  private final ScalarValueQuery pxPortalQuery;
}
