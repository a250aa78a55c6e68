/*
 * Registers the description of a one-argument function that turns a DateTime value into text, by
 * putting a metadata map and a parameter list on the current parameter page. Both are built once,
 * when the class loads, and shared. The constructor supplies the context perform needs, and the
 * getters return constant dependency and trace data.
 */
package com.belvarex.generated.alias_function;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;

public class ra_action_pxconvertdatetimetotext_dea3aa1b6185f9eb65d9376014a1c053 extends AbstractFUASupport implements Activity, FUASupport
{
	private static final LogHelper oLog = new LogHelper ("Rule_Alias_Function.pxConvertDateTimeToText.Embed_UserFunction.Action");

    /**
     * The same context object becomes both inherited fields. perform only uses tools, which must
     * be set before perform runs.
     */
    public ra_action_pxconvertdatetimetotext_dea3aa1b6185f9eb65d9376014a1c053 (PegaAPI aContext) {
      tools = aContext;
      pega = aContext;
    }

    /**
     * The keys are the function name with D_ for the metadata map and P_ for the parameter list.
     * The same static objects are handed over on every call.
     */
    public void perform () {
      ParameterPage paramPage = tools.getParameterPage();
      paramPage.put("D_pxConvertDateTimeToText", fData0);
      paramPage.put("P_pxConvertDateTimeToText", fParams0);
    }

    public void fuaInit () {
    }

    public void fuaDestroy () {
    }

    /**
     * The rule type and the upper-case name are joined by a colon. The array is returned by
     * reference from getUsedRules, so changes to it are seen by all callers.
     */
    private static final String[] oDependencies = {"Rule-Alias-Function:PXCONVERTDATETIMETOTEXT"};

    public String[] getUsedRules () {
      return oDependencies;
    }

    private static final DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo("PXCONVERTDATETIMETOTEXT", "Rule-Alias-Function", "EMBED-USERFUNCTION", false, "", "Pega-RulesEngine", "08-01-01", "RULE-ALIAS-FUNCTION EMBED-USERFUNCTION PXCONVERTDATETIMETOTEXT #20180713T132607.851 GMT", "!PXCONVERTDATETIMETOTEXT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -261777867)};

    public DependentRuleInfo[] getDependentRuleInfos () {
      return oDependentRuleInfos;
    }

    public static String getFUAContentHash () {
      return "20e237761a05d475cd70b1522b785ce9";
    }

    public String getDefinitionAppliesToClass () {
      return "Embed-UserFunction";
    }

    public String getAspect () {
      return "Action";
    }

    /**
     * These are filled by the static block below, which must come after these declarations because
     * Java runs static initializers in textual order.
     */
    private static final StringMap fData0 = new HashStringMap();
    private static final ArrayList fParams0 = new ArrayList();

    private static final RuleTraceInfo oTraceInfo_0;

    static {
      fData0.putString("pyLabel", "Convert DateTime To Text");
      fData0.putString("pyReturnType", "Text");
      fData0.putString("pyUsage", "@@pxconvertDateTimeToText(.pxTextProperty)");
      fData0.putString("pyDescription", "Returns a Text value (which is in a valid timestamp format).");
      // There is a single parameter, so the list ends with one required entry, dateTimeParam, at
      // index 0.
      StringMap paramData0 = null;
      paramData0 = new HashStringMap();
      paramData0.putString("pyParametersParamName", "dateTimeParam");
      paramData0.putString("pyParametersDataType", "Date Time");
      paramData0.putString("pyParametersParamDesc", "DateTime value");
      paramData0.putString("pyIsOptional", "false");
      fParams0.add(paramData0);
      oTraceInfo_0 = new RuleTraceInfo("RULE-ALIAS-FUNCTION EMBED-USERFUNCTION PXCONVERTDATETIMETOTEXT #20180713T132607.851 GMT", "Embed-UserFunction pxConvertDateTimeToText", "Pega-RulesEngine", "08-01-01", "20180713T132607.851 GMT");
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion () {
      return oTraceInfo_0;
    }

    /**
     * Returns a new array of length two on every call: the rule set name from the trace info, then
     * its version.
     */
    public static String[] getRuleSetForUnqualifiedVersion () {
      return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
    }

}
