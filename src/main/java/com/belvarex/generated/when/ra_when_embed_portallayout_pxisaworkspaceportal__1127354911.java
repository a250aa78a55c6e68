/*
 * Decides whether a portal layout is a workspace portal by checking its pyCategory. The
 * constructor builds the pyCategory query once. Evaluate reads the value from the step page and
 * passes it, together with the literal "workspace", to the equalsIgnoreCase function.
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

// Rule-Obj-When.Embed-PortalLayout.pxIsAWorkspacePortal
public class ra_when_embed_portallayout_pxisaworkspaceportal__1127354911 extends AbstractWhen {

  public ra_when_embed_portallayout_pxisaworkspaceportal__1127354911(Loadtime loadtime) {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.categoryQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyCategory").buildScalarValueQuery();
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega(); PublicAPI tools = runtime.getTools();
    // Case is ignored, so "Workspace" and "WORKSPACE" both give true, while "workspaces" gives
    // false. The result is cast to Boolean and unboxed, so the call must return a non-null
    // Boolean.
    return (Boolean) pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", "Pega-RULES", "String", new Object[] { this.categoryQuery.resolveToString(tools, myStepPage, 'T'), "workspace" });
  }

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN EMBED-PORTALLAYOUT PXISAWORKSPACEPORTAL #20180713T135553.864 GMT", "Embed-PortalLayout pxIsAWorkspacePortal", "Pega-Desktop", "08-01-01", "20180730T182357.166 GMT");
  private final ScalarValueQuery categoryQuery;
}
