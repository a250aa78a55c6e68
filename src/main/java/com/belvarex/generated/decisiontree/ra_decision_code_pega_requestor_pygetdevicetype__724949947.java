/*
 * Classifies the current request as "desktop", "tablet" or "phone" by substring tests on the user
 * agent string. Each test fetches that string again through pzGetUserAgentString and checks it
 * with contains, and pega.resolveMethodCall resolves both calls. Phone is ruled out first, then
 * tablet, and desktop is what remains.
 */
package com.belvarex.generated.decisiontree;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTree;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_code_pega_requestor_pygetdevicetype__724949947 extends AbstractDecisionTree
{

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTREE CODE-PEGA-REQUESTOR PYGETDEVICETYPE #20180713T135045.648 GMT", "Code-Pega-Requestor pyGetDeviceType", "Pega-Desktop", "08-01-01", "20180713T135045.648 GMT");

  /**
   * No property queries are needed, so the constructor only hands the trace descriptor to the
   * superclass.
   */
  public ra_decision_code_pega_requestor_pygetdevicetype__724949947(Loadtime loadtime)
  {
    super(ruleTracer);
  }

  @Override
  protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
        {
            PegaAPI pega = runtime.getPega();
            PublicAPI tools = runtime.getTools();
            String bInputType = null;
            if (StringUtils.isNotBlank(tools.getParamValue("DecisionTreeInput")) && !tools.getParamValue("DecisionTreeInput").equals("none"))
            {
                bInputType = tools.getParamValue("DecisionTreeInput");
            }
            boolean bAllowMissingProperties = tools.getParamAsBoolean('T', "AllowMissingProperties");
            // The condition is false, giving "phone", when the agent contains "iPhone" or "iPod",
            // or contains both "Android" and "Mobile"; an agent with "Android" but no "Mobile"
            // goes on to the tablet test.
            if (!((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[] {tools}), "iPhone"})) && !((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[] {tools}), "iPod"})) && (!((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[] {tools}), "Android"})) || !((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[] {tools}), "Mobile"}))))
            {
                // Runs only for agents that are not phones; containing either "iPad" or "Android"
                // makes the result "tablet".
                if (!((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[] {tools}), "iPad"})) && !((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {pega.resolveMethodCall("pzGetUserAgentString--(PublicAPI)", "pzGetUserAgentString", "Pega-RulesEngine", "Utilities", new Object[] {tools}), "Android"})))
                {
                    // E.g. an agent that contains none of the substrings tested above.
                    return "desktop";
                }
                else
                {
                    // E.g. an agent that contains "Android" without "Mobile", or that contains
                    // "iPad" but none of the phone markers.
                    return "tablet";
                }
            }
            else
            {
                // E.g. an agent that contains both "Android" and "Mobile" lands here, as does any
                // agent that contains "iPhone" or "iPod".
                return "phone";
            }
        }    
}
