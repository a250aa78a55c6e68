/*
 * Publishes the description of a function that returns the current date and time, as a metadata
 * map plus a parameter list, onto the current parameter page. Both structures are static and
 * filled once in the class initializer. perform needs the context given to the constructor, and
 * the other methods return constant dependency and trace details.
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

public class ra_action_pxcurrentdatetime_51deba3d0073f6d18016227bc5dc45d1 extends AbstractFUASupport implements Activity, FUASupport
{
	private static final LogHelper oLog = new LogHelper ("Rule_Alias_Function.pxCurrentDateTime.Embed_UserFunction.Action");

    /**
     * tools and pega end up as the same object, and perform reaches the parameter page only
     * through tools.
     */
    public ra_action_pxcurrentdatetime_51deba3d0073f6d18016227bc5dc45d1 (PegaAPI aContext) {
      tools = aContext;
      pega = aContext;
    }

    /**
     * Repeated calls put the same shared map under "D_pxCurrentDateTime" and the same shared list
     * under "P_pxCurrentDateTime".
     */
    public void perform () {
      ParameterPage paramPage = tools.getParameterPage();
      paramPage.put("D_pxCurrentDateTime", fData0);
      paramPage.put("P_pxCurrentDateTime", fParams0);
    }

    public void fuaInit () {
    }

    public void fuaDestroy () {
    }

    private static final String[] oDependencies = {"Rule-Alias-Function:PXCURRENTDATETIME"};

    public String[] getUsedRules () {
      return oDependencies;
    }

    /**
     * This single dependency record matches the one name in oDependencies. The getter below
     * returns the array itself, not a copy.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo("PXCURRENTDATETIME", "Rule-Alias-Function", "EMBED-USERFUNCTION", false, "", "Pega-RulesEngine", "08-01-01", "RULE-ALIAS-FUNCTION EMBED-USERFUNCTION PXCURRENTDATETIME #20180713T132608.135 GMT", "!PXCURRENTDATETIME", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 713427460)};

    public DependentRuleInfo[] getDependentRuleInfos () {
      return oDependentRuleInfos;
    }

    public static String getFUAContentHash () {
      return "6ee5ab2aea6b617ff25f62b3a6a4cd7e";
    }

    public String getDefinitionAppliesToClass () {
      return "Embed-UserFunction";
    }

    public String getAspect () {
      return "Action";
    }

    private static final StringMap fData0 = new HashStringMap();
    private static final ArrayList fParams0 = new ArrayList();

    private static final RuleTraceInfo oTraceInfo_0;

    static {
      fData0.putString("pyLabel", "Current Date Time");
      fData0.putString("pyReturnType", "DateTime");
      fData0.putString("pyUsage", "@pxCurrentDateTime()");
      fData0.putString("pyDescription", "Returns the current system date and time as a DateTime value.");
      // The list is never empty. It gets one entry with a blank name and description, marked
      // optional by the string "true", so its size is 1.
      StringMap paramData0 = null;
      paramData0 = new HashStringMap();
      paramData0.putString("pyParametersParamName", "");
      paramData0.putString("pyParametersDataType", "Text");
      paramData0.putString("pyParametersParamDesc", "");
      paramData0.putString("pyIsOptional", "true");
      fParams0.add(paramData0);
      oTraceInfo_0 = new RuleTraceInfo("RULE-ALIAS-FUNCTION EMBED-USERFUNCTION PXCURRENTDATETIME #20180713T132608.135 GMT", "Embed-UserFunction pxCurrentDateTime", "Pega-RulesEngine", "08-01-01", "20180713T132608.135 GMT");
    }

    /**
     * This returns the trace info built in the static block. It is never null once an instance
     * exists, because class initialization runs first.
     */
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion () {
      return oTraceInfo_0;
    }

    public static String[] getRuleSetForUnqualifiedVersion () {
      return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
    }

}
