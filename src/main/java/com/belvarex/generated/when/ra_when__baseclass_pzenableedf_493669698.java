/*
 * Reads a decision setting through the DSMUtils helper named in resolveMethodCall. It turns the
 * returned text into a boolean with tools.interpretBoolean. The step page and parameters are not
 * used.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzenableedf_493669698
  extends AbstractWhen
{
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZENABLEEDF #20200512T192019.036 GMT", "@baseclass pzEnableEDF", "Pega-DecisionEngine", "08-05-01", "20200512T204909.161 GMT");
  
  public ra_when__baseclass_pzenableedf_493669698(Loadtime loadtime) {
    super(ruleTracer);
  }
  
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    
    // Unlike the equalsIgnoreCase checks, this hands the raw string to interpretBoolean, so that
    // method decides which spellings count as true. tools serves both as the helper's first
    // argument and as the interpreter.
    return tools.interpretBoolean((String)pega.resolveMethodCall("pyGetDynamicSystemSettings--(PublicAPI,String,String)", "pyGetDynamicSystemSettings", "Pega-DecisionEngine", "DSMUtils", new Object[] { tools, "Pega-DecisionEngine", "decision/bigdata/enableEDF" }));
  }
}
