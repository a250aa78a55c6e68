/*
 * Prepares a case type for case creation by running rule-based activities that read and write the
 * caller's current parameter page. It first resolves the case type rule for the class with purpose
 * "pyDefault" and stops early if that activity reports an initialization stage. Otherwise, when a
 * flow type is given, it runs either the flow currently being run on its own or the flow with that
 * type, on a fresh page of the case type's class. The boolean result is false only for an empty
 * class name or when the flow run throws.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

//
// Function: pzGetCaseCreationInfo
//
public class pzGetCaseCreationInfo_080502_6547836895256325302 extends pega_processengine_workutilities implements Function
{
    private static final LogHelper oLog = new LogHelper(pega_processengine_workutilities.class);

    /**
     * Arguments are positional: the PublicAPI, the case type class name and the flow type; the
     * boolean result is autoboxed.
     */
    public Object invoke(Object[] aArgs) throws Exception
    {
        boolean pzReturnValue;
        pzReturnValue = pzGetCaseCreationInfo08_05_02(
        	(PublicAPI)aArgs[0],
        	(String)aArgs[1],
        	(String)aArgs[2]
        );

        return (Object)pzReturnValue;
    }

    public static final boolean pzGetCaseCreationInfo08_05_02(PublicAPI tools, String CTClass, String flowType)
    {
        // Every activity call below shares this parameter page, so values written before a call
        // are its inputs and values read after it are its outputs.
        ParameterPage newParamsPage = tools.getParameterPage();
        // An empty class name returns false without running anything.
        if(CTClass.equals("")) return false;

        //Check if the case type has Initialization stage, get the case creation info
        StringMap aKeys = new HashStringMap();
        aKeys.putString("pxObjClass", "Rule-Obj-CaseType");
        aKeys.putString("pyClassName", CTClass);
        aKeys.putString("pyPurpose", "pyDefault");

        // Tells the case type activity to gather case creation information; the value is left on
        // the parameter page afterwards.
        newParamsPage.putString("pyCaseTypePurpose","GETCASECREATIONINFO");
        tools.doActivity(aKeys, tools.getStepPage(), newParamsPage);
        // Read back after the activity returns; only the exact string "true" counts, and null
        // means no initialization stage was reported.
        String isCaseTypeNew = newParamsPage.getString("CaseTypeWithInitializationStage");
        if(isCaseTypeNew != null && isCaseTypeNew.equals("true")) {
            // Clears FlowType on the parameter page so no flow type carries over for a case type
            // with an initialization stage.
            newParamsPage.putString("FlowType", "");
            return true;
        }

        // Null, empty or blank flow types end here as success without running a flow.
        if(StringUtils.isBlank(flowType)) return true;

        newParamsPage.putString("GetWorkCreateInfo","true");
        StringMap flow = new HashStringMap();
        flow.putString("pxObjClass", "Rule-Obj-Flow");
        flow.putString("pyClassName", CTClass);
        flow.putString("pyFlowType", flowType);

        // A new page of the case type's class, used as the step page for whichever flow activity
        // runs.
        ClipboardPage tempPage = tools.createPage(CTClass, "");

        try{
            boolean bInRunRuleMode = false;
            String runRuleKey = tools.getParamValue("RunRuleInsKey");
            // Run-rule mode applies only when RunRuleInsKey is non-empty, a RuleToRun page exists,
            // it is a Rule-Obj-Flow page and its pyFlowType equals the requested one; then that
            // page is run instead of looking the flow up by key.
            if (!runRuleKey.equals("")) {
                ClipboardPage RunRulePage = tools.findPage("RuleToRun");
                if ((RunRulePage != null)) {
                    String runRuleClass = RunRulePage.getString(".pxObjClass");
                    if ((runRuleClass.equals("Rule-Obj-Flow")) && (RunRulePage.getString(".pyFlowType").equals(flowType))) {
                        bInRunRuleMode = true;
                        tools.doActivity(RunRulePage, tempPage, newParamsPage);
                    }
                }
            }

            if (!bInRunRuleMode) {
                tools.doActivity(flow, tempPage, newParamsPage);
            }
        }
        catch (Exception e)
        {
            // Any exception from the lookup or the activities becomes a false result.
            return false;
        }
        finally {
            // Runs on both success and failure, so the GetWorkCreateInfo flag set above never
            // stays "true" on the caller's parameter page.
            newParamsPage.putString("GetWorkCreateInfo","");
        }
        return true;
    }

    private static final String[] pzMetadataString = {
    	"pzGetCaseCreationInfo",
    	"RULE-UTILITY-FUNCTION WORKUTILITIES PZGETCASECREATIONINFO--(PUBLICAPI,STRING,STRING) #20200821T133554.769 GMT",
    	"08-05-02",
		"20200821T133554.769 GMT",
    	"Pega-ProcessEngine",
    	"Final"
    };

    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion(){
        return new String[]{pzMetadataString[4],pzMetadataString[2]};
    }
}
