/*
 * Exposes, as a when condition, the Boolean returned by the pzShowFAButtons method, reached
 * through resolveMethodCall with the strings "Pega-UIEngine" and "Harness" and no arguments. The
 * class keeps no state apart from the static trace info.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzshowfabuttons_1909924379 extends AbstractWhen
{
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZSHOWFABUTTONS #20180713T133329.969 GMT", "@baseclass pzShowFAButtons", "Pega-UIEngine", "08-01-01", "20180713T133329.969 GMT");
  public ra_when__baseclass_pzshowfabuttons_1909924379(Loadtime loadtime)
  {
    super(ruleTracer);
  }
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime r, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = r.getPega();
    r.getTools();
    // The Boolean is turned into "true" or "false" and compared with "true", so true gives true
    // and false gives false. A null result would throw on unboxing before the comparison runs.
    return FUAUtil.compareTwoValues(String.valueOf(((Boolean)pega.resolveMethodCall("pzShowFAButtons--()", "pzShowFAButtons", "Pega-UIEngine", "Harness", new Object[0])).booleanValue()), FUAUtil.C2VOp.EQ, String.valueOf(true));
  }
}
