/*
 * Places a fixed description of one callable function (its label, return type, usage text and
 * ordered parameter list) onto the current parameter page. The map and list are built once when
 * the class loads, and perform hands them to the page. The other methods return constant
 * dependency and trace details.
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

public class ra_action_addtime_32fadb297d8f6ad283f11291aa25e42a extends AbstractFUASupport implements Activity, FUASupport
{
	private static final LogHelper oLog = new LogHelper ("Rule_Alias_Function.AddTime.Embed_UserFunction.Action");

    /**
     * Both inherited context fields receive the same object. Since perform reads the parameter
     * page through tools, a null context makes perform throw NullPointerException.
     */
    public ra_action_addtime_32fadb297d8f6ad283f11291aa25e42a (PegaAPI aContext) {
      tools = aContext;
      pega = aContext;
    }

    public void perform () {
      ParameterPage paramPage = tools.getParameterPage();
      paramPage.put("D_AddTime", fData0);
      paramPage.put("P_AddTime", fParams0);
    }

    public void fuaInit () {
    }

    public void fuaDestroy () {
    }

    /**
     * Each entry is the rule type, a colon, then the upper-case rule name. getUsedRules returns
     * this array itself, not a copy, so writing into the result changes it for every later caller.
     */
    private static final String[] oDependencies = {"Rule-Alias-Function:ADDTIME"};

    public String[] getUsedRules () {
      return oDependencies;
    }

    private static final DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo("ADDTIME", "Rule-Alias-Function", "EMBED-USERFUNCTION", false, "", "PegaAES", "09-01-01", "RULE-ALIAS-FUNCTION EMBED-USERFUNCTION ADDTIME #20210617T022235.650 GMT", "!ADDTIME", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 276729115)};

    public DependentRuleInfo[] getDependentRuleInfos () {
      return oDependentRuleInfos;
    }

    public static String getFUAContentHash () {
      return "2bfc603c4a7171378cb0b6cc34df97da";
    }

    public String getDefinitionAppliesToClass () {
      return "Embed-UserFunction";
    }

    public String getAspect () {
      return "Action";
    }

    /**
     * Both are shared by every instance. The static block fills them and must stay below these
     * declarations: static members initialize in textual order, and reading them earlier would not
     * compile.
     */
    private static final StringMap fData0 = new HashStringMap();
    private static final ArrayList fParams0 = new ArrayList();

    private static final RuleTraceInfo oTraceInfo_0;

    static {
      fData0.putString("pyLabel", "AddTime");
      fData0.putString("pyReturnType", "DateTime");
      fData0.putString("pyUsage", "Returns the date portion of a DateTime value.");
      fData0.putString("pyDescription", "Returns the date portion of a  DateTime value.");
      // A new map is made before each parameter. Reusing one map would put the same object in the
      // list twice, and the later name "Offset" would overwrite "d1" in both entries.
      StringMap paramData0 = null;
      paramData0 = new HashStringMap();
      paramData0.putString("pyParametersParamName", "d1");
      paramData0.putString("pyParametersDataType", "Date Time");
      paramData0.putString("pyParametersParamDesc", "Date Value");
      paramData0.putString("pyIsOptional", "false");
      fParams0.add(paramData0);
      paramData0 = new HashStringMap();
      paramData0.putString("pyParametersParamName", "Offset");
      paramData0.putString("pyParametersDataType", "Decimal");
      paramData0.putString("pyParametersParamDesc", "Decimal");
      paramData0.putString("pyIsOptional", "false");
      fParams0.add(paramData0);
      oTraceInfo_0 = new RuleTraceInfo("RULE-ALIAS-FUNCTION EMBED-USERFUNCTION ADDTIME #20210617T022235.650 GMT", "Embed-UserFunction AddTime", "PegaAES", "09-01-01", "20210617T022235.650 GMT");
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion () {
      return oTraceInfo_0;
    }

    /**
     * Static, so it needs no instance. It builds a fresh two-element array on each call, with
     * getRuleSetName of the trace info at index 0 and getRuleSetVersion at index 1.
     */
    public static String[] getRuleSetForUnqualifiedVersion () {
      return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
    }

}
