/*
 * Decides from a dynamic system setting whether a version banner is shown. The setting is read
 * through resolveMethodCall. An empty value counts as on, and only a non-empty value other than
 * "true" in some letter case turns it off.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pyshowversionbanner__1033049394
  extends AbstractWhen
{
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYSHOWVERSIONBANNER #20210820T210333.095 GMT", "@baseclass pyShowVersionBanner", "Pega-Desktop", "08-05-06", "20210820T210333.095 GMT");
  
  public ra_when__baseclass_pyshowversionbanner__1033049394(Loadtime loadtime) {
    super(ruleTracer);
  }
  
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    PegaAPI pega = runtime.getPega();
    runtime.getTools();
    
    // An empty setting or a value of "true" shows the banner
    if (!((String)pega.resolveMethodCall("getDataSystemSetting--(String,String)", "getDataSystemSetting", null, "Utilities", new Object[] { "Pega-Desktop", "ShowVersionBanner" })).equals(""))
    {
      // The setting is fetched a second time here instead of reusing the value from the emptiness
      // check. Because the match ignores case, "TRUE" or "True" keep the banner, while "yes" or
      // "1" lead to false.
      if ((!((Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", "Pega-RULES", "String", new Object[] { pega.resolveMethodCall("getDataSystemSetting--(String,String)", "getDataSystemSetting", null, "Utilities", new Object[] { "Pega-Desktop", "ShowVersionBanner" }), String.valueOf(true) })).booleanValue())) {
        return false;
      }
    }
    // Reached for an empty setting or for a case-insensitive match of "true".
    return true;
  }
}
