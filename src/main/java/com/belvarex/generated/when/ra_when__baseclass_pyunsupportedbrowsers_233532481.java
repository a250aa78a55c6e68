/*
 * Checks the browser user agent string against six old version markers and reports true when any
 * of them appears. The string is obtained through resolveMethodCall with the tools API as its
 * argument. Each marker is a separate substring test, and the negated results are joined with &&,
 * so evaluation stops at the first marker found. The step page and parameters play no part.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pyunsupportedbrowsers_233532481
  extends AbstractWhen
{
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYUNSUPPORTEDBROWSERS #20180713T133329.667 GMT", "@baseclass pyUnsupportedBrowsers", "Pega-UIEngine", "08-01-01", "20180713T133329.667 GMT");
  
  public ra_when__baseclass_pyunsupportedbrowsers_233532481(Loadtime loadtime) {
    super(ruleTracer);
  }
  
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega();
    // tools is passed into every user-agent lookup in the condition below, so each marker test
    // fetches the string anew rather than sharing one copy.
    PublicAPI tools = runtime.getTools();
    
    // True when the user agent is one of the listed old Internet Explorer versions
    if ((!((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] { pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[] { tools }), "MSIE 10.0" })).booleanValue()) && 
      (!((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] { pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[] { tools }), "MSIE 9.0" })).booleanValue()) && 
      (!((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] { pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[] { tools }), "MSIE 8.0" })).booleanValue()) && 
      (!((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] { pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[] { tools }), "MSIE 7." })).booleanValue()) && 
      (!((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] { pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[] { tools }), "MSIE 6." })).booleanValue()) && 
      (!((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] { pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[] { tools }), "MSIE 5." })).booleanValue())) {
      // Reached only when none of the six markers occurs, for example a user agent with "MSIE
      // 11.0" or with no "MSIE" text at all.
      return false;
    }
    // Reached on the first marker hit. For "MSIE 9.0" the first negation is true and the second
    // false, so the && chain stops and the remaining lookups never run. "MSIE 7.", "MSIE 6." and
    // "MSIE 5." end at the dot, so any minor version such as 7.0 or 7.5 also matches.
    return true;
  }
}
