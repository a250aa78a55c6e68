/*
 * Returns whether the current operator holds a particular privilege on a particular class. It does
 * this by calling HavePrivilege through resolveMethodCall with the tools API. The step page and
 * parameters do not affect the answer.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzcaneditsecuritypolicies__2021245034
  extends AbstractWhen
{
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZCANEDITSECURITYPOLICIES #20180713T142516.543 GMT", "@baseclass pzCanEditSecurityPolicies", "Pega-LP", "08-01-01", "20180713T142516.543 GMT");
  
  public ra_when__baseclass_pzcaneditsecuritypolicies__2021245034(Loadtime loadtime) {
    super(ruleTracer);
  }
  
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    
    // The page argument is null and the class is given by name. Unboxing the Boolean means a null
    // answer would throw NullPointerException instead of denying access.
    return ((Boolean)pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", "Pega-RULES", "Default", new Object[] { tools, "pzViewAuthPoliciesLP", "Data-Admin-System-AuthPolicies", null })).booleanValue();
  }
}
