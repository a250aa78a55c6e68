/*
 * Reports whether the current user holds the pzAdvancedSecurityUser privilege. It calls the
 * HavePrivilege method through resolveMethodCall, passing the tools API, the privilege name, the
 * class "@baseclass" and a null page. Its only state is the static trace info handed to
 * AbstractWhen.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzissecurityadministrator__2030089524 extends AbstractWhen
{
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISSECURITYADMINISTRATOR #20190916T162700.026 GMT", "@baseclass pzIsSecurityAdministrator", "Pega-RulesEngine", "08-04-01", "20190916T162700.026 GMT");
  public ra_when__baseclass_pzissecurityadministrator__2030089524(Loadtime loadtime)
  {
    super(ruleTracer);
  }
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime r, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = r.getPega();
    PublicAPI tools = r.getTools();
    // The ruleset argument is null here rather than a named ruleset. A null Boolean result would
    // throw when it is unboxed.
    return ((Boolean)pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", null, "Default", new Object[] { 
      tools, "pzAdvancedSecurityUser", "@baseclass", null })).booleanValue();
  }
}
