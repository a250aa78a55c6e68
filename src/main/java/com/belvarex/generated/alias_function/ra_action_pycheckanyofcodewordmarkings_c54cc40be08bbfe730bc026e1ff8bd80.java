/*
 * Publishes a user function's descriptive metadata (label, return type and its two required text
 * parameters) onto the current parameter page under fixed keys. A static initializer builds the
 * function-data map and the parameter list once, when the class loads. perform() then puts those
 * same static objects onto the parameter page it gets from the context given to the constructor.
 * The other methods return fixed dependency, trace and class descriptors. fuaInit and fuaDestroy
 * are empty, so the only ordering needed is to construct the instance before calling perform.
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

public class ra_action_pycheckanyofcodewordmarkings_c54cc40be08bbfe730bc026e1ff8bd80 extends AbstractFUASupport implements Activity, FUASupport
{
    private static final LogHelper oLog = new LogHelper("Rule_Alias_Function.pyCheckAnyOfCodeWordMarkings.Embed_UserFunction.Action");
    
    /**
     * Stores the one context in both the inherited tools and pega fields; perform reads the
     * parameter page through tools, so an instance built with a null context fails on its first
     * perform.
     */
    public ra_action_pycheckanyofcodewordmarkings_c54cc40be08bbfe730bc026e1ff8bd80(PegaAPI aContext)
    {
        tools = aContext;
        pega = aContext;
    }
    
    
    public void perform()
    {
        // Both values come from static fields, so every instance and every call hands over the
        // objects built once in the static block below.
        ParameterPage paramPage = tools.getParameterPage();
        paramPage.put("D_pyCheckAnyOfCodeWordMarkings", functionData);
        paramPage.put("P_pyCheckAnyOfCodeWordMarkings", functionParams);
    }
    
    public void fuaInit()
    {
    }
    
    public void fuaDestroy()
    {
    }
    
    
    /**
     * Holds a single entry, and getUsedRules returns this array itself, so a caller that writes
     * into it changes what every later call returns.
     */
    private static final String[] oDependencies = new String[]
    {
        "Rule-Alias-Function:PYCHECKANYOFCODEWORDMARKINGS"
    };
    public String[] getUsedRules()
    {
        return oDependencies;
    }
    
    /**
     * One descriptor for the same single rule that oDependencies names.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = 
    {
        new DependentRuleInfo("PYCHECKANYOFCODEWORDMARKINGS", "Rule-Alias-Function", "EMBED-USERFUNCTION", false, "", "Pega-RulesEngine", "08-01-01",
            "RULE-ALIAS-FUNCTION EMBED-USERFUNCTION PYCHECKANYOFCODEWORDMARKINGS #20180713T132611.124 GMT", "!PYCHECKANYOFCODEWORDMARKINGS",
            true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 264194410),
    };
    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }
    
    public static String getFUAContentHash()
    {
        return "b64fd05f782f661fbb3eebf3ba99bf9a";
    }
    
    public String getDefinitionAppliesToClass()
    {
        return "Embed-UserFunction";
    }
    
    public String getAspect()
    {
        return "Action";
    }

    /**
     * Both collections are static, and perform publishes them under the D_ and P_ keys.
     * functionParams is a raw list of StringMap entries, one per parameter in declaration order:
     * ColumnMarkings first, then UserMarkings.
     */
    private static final StringMap functionData = new HashStringMap();
    private static final ArrayList functionParams = new ArrayList();
    static
    {
        functionData.putString("pyLabel","Check Any Of Code Word Markings match");
        functionData.putString("pyReturnType","integer");
        functionData.putString("pyUsage","");
        functionData.putString("pyDescription","");
        StringMap paramData = null;
        // A new map is created for each parameter so that the two list entries are separate;
        // reusing one map would leave both entries as the same object, holding only UserMarkings.
        paramData = new HashStringMap();
        paramData.putString("pyParametersParamName","ColumnMarkings");
        paramData.putString("pyParametersDataType","Text");
        paramData.putString("pyParametersParamDesc","Markings in the record");
        // Optionality is stored as the text "false", not as a boolean, like every other value in
        // these maps.
        paramData.putString("pyIsOptional","false");
        functionParams.add(paramData);
        paramData = new HashStringMap();
        paramData.putString("pyParametersParamName","UserMarkings");
        paramData.putString("pyParametersDataType","Text");
        paramData.putString("pyParametersParamDesc","Markings of the user");
        paramData.putString("pyIsOptional","false");
        functionParams.add(paramData);
    }
    private static final RuleTraceInfo traceInfo = new RuleTraceInfo("RULE-ALIAS-FUNCTION EMBED-USERFUNCTION PYCHECKANYOFCODEWORDMARKINGS #20180713T132611.124 GMT","Embed-UserFunction pyCheckAnyOfCodeWordMarkings","Pega-RulesEngine","08-01-01","20180713T132611.124 GMT");

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return traceInfo;
    }

    /**
     * Builds a new two-element array on each call from traceInfo's rule-set name and version, so
     * callers may change it without affecting traceInfo.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[] {traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
    }
}
