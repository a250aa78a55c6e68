/*
 * Decides access by a privilege check. evaluate asks HavePrivilege, through resolveMethodCall and
 * with tools as the activity, whether the operator holds a named privilege for a named class. The
 * result passes straight back to the caller.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzcaneditsecurityeventconfig_1996811818
  extends AbstractWhen
{
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZCANEDITSECURITYEVENTCONFIG #20180713T142516.532 GMT", "@baseclass pzCanEditSecurityEventConfig", "Pega-LP", "08-01-01", "20180713T142516.532 GMT");
  
  public ra_when__baseclass_pzcaneditsecurityeventconfig_1996811818(Loadtime loadtime) {
    super(ruleTracer);
  }
  
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    
    // No page is supplied, so null is passed as the last argument. The returned Boolean is
    // unboxed, so a null result would throw NullPointerException rather than count as false.
    return ((Boolean)pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", "Pega-RULES", "Default", new Object[] { tools, "pzViewSecEventConfigLP", " Data-Admin-Security-SecurityEventConfig", null })).booleanValue();
  }
}
