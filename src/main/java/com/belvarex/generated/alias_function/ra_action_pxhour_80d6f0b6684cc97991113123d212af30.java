/*
 * Supplies the runtime with a description of a one-argument function that reduces a Date or
 * DateTime value to its hour, as a metadata map and parameter list placed on the current parameter
 * page. Both are class-wide and filled once by the static initializer. The other methods return
 * constant dependency and trace details.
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

public class ra_action_pxhour_80d6f0b6684cc97991113123d212af30 extends AbstractFUASupport implements Activity, FUASupport
{
	private static final LogHelper oLog = new LogHelper ("Rule_Alias_Function.pxHour.Embed_UserFunction.Action");

    /**
     * Both inherited context fields get the same object. A null context would make perform fail
     * when it asks tools for the parameter page.
     */
    public ra_action_pxhour_80d6f0b6684cc97991113123d212af30 (PegaAPI aContext) {
      tools = aContext;
      pega = aContext;
    }

    /**
     * The keys are formed from the function name, "D_pxHour" for the map and "P_pxHour" for the
     * list. Every call passes the same static objects.
     */
    public void perform () {
      ParameterPage paramPage = tools.getParameterPage();
      paramPage.put("D_pxHour", fData0);
      paramPage.put("P_pxHour", fParams0);
    }

    /**
     * Nothing needs per-instance setup or teardown, because everything this class reads is static
     * and built at class load.
     */
    public void fuaInit () {
    }

    public void fuaDestroy () {
    }

    private static final String[] oDependencies = {"Rule-Alias-Function:PXHOUR"};

    public String[] getUsedRules () {
      return oDependencies;
    }

    /**
     * This one dependency record matches oDependencies. Its arguments are fixed constants, and the
     * array is returned by reference.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo("PXHOUR", "Rule-Alias-Function", "EMBED-USERFUNCTION", false, "", "Pega-RulesEngine", "08-01-01", "RULE-ALIAS-FUNCTION EMBED-USERFUNCTION PXHOUR #20180713T132608.633 GMT", "!PXHOUR", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 671288256)};

    public DependentRuleInfo[] getDependentRuleInfos () {
      return oDependentRuleInfos;
    }

    public static String getFUAContentHash () {
      return "968e45a6cf32b141e23f171f5904a5da";
    }

    public String getDefinitionAppliesToClass () {
      return "Embed-UserFunction";
    }

    public String getAspect () {
      return "Action";
    }

    /**
     * These must be declared above the static block, since static members initialize in textual
     * order and the block writes into both.
     */
    private static final StringMap fData0 = new HashStringMap();
    private static final ArrayList fParams0 = new ArrayList();

    private static final RuleTraceInfo oTraceInfo_0;

    static {
      fData0.putString("pyLabel", "Hour");
      fData0.putString("pyReturnType", "DateTime");
      fData0.putString("pyUsage", "Returns the hour portion of a  Date or DateTime value as DateTime in the format 'YYYY-MM-DD HH:00:00.0'");
      fData0.putString("pyDescription", "Returns the hour portion of a  Date or DateTime value as DateTime in the format 'YYYY-MM-DD HH:00:00.0'");
      StringMap paramData0 = null;
      paramData0 = new HashStringMap();
      // This is the only parameter, so the list holds one required entry at index 0, named d1,
      // with data type TimeOfDay.
      paramData0.putString("pyParametersParamName", "d1");
      paramData0.putString("pyParametersDataType", "TimeOfDay");
      paramData0.putString("pyParametersParamDesc", "DateTime Value");
      paramData0.putString("pyIsOptional", "false");
      fParams0.add(paramData0);
      oTraceInfo_0 = new RuleTraceInfo("RULE-ALIAS-FUNCTION EMBED-USERFUNCTION PXHOUR #20180713T132608.633 GMT", "Embed-UserFunction pxHour", "Pega-RulesEngine", "08-01-01", "20180713T132608.633 GMT");
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion () {
      return oTraceInfo_0;
    }

    /**
     * Each call returns a new two-element array, with getRuleSetName at index 0 and
     * getRuleSetVersion at index 1.
     */
    public static String[] getRuleSetForUnqualifiedVersion () {
      return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
    }

}
