package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssembler;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.FUAHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.text.MessageFormat;

/**
 * Generates code for a step that invokes an automation.
 */
public class MethodCallAutomation implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2014  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodCallAutomation.java 0 2019-10-10 14:59:02Z - $");

    final static LogHelper oLog = new LogHelper(MethodCallAutomation.class);
    final static String INVOKE_AUTOMATION_TEMPLATE = "pega.invokeAutomation(newParamsPage, {0}, {1});";

    @Override
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        Assembler theFUA = aContext.mFUA;
        //The step def is the step in the block that calls this activity
        ClipboardPage mStepDef = aContext.mCurrentStepContext.mStepDefinition;
        //The Class type for the page the activity is being called on
        String mPPageClass = aContext.mPrimaryPageClass;
        //applies-to class of the automation
        String resourceClass = mStepDef.getString("pyAutomationAppliesTo");
        // the method name used in the step
        String stepName = aContext.mCurrentStepContext.mStepMethodName;
        // activity name can be obtained from the pyAutomationPage parameter of the step calling this activity
        String automationName  = aContext.mCurrentStepContext.mStepDefinition.getPage("pyAutomationPage").getString("pyActivityName");
        // access the provided parameter page, This is the provided page list, not the actual target activities page list
        ClipboardProperty actualParamsPage = aContext.mCurrentStepContext.mStepDefinition.getPage("pyAutomationPage").getProperty("pyParameters");
        
        // get details of the target "activity instance"
        ClipboardPage targetActivity = PREngineProvider.getGen().getFUAHelper().checkActivityInstance(
        		resourceClass, mPPageClass, automationName, mStepDef.getProperty("pyStepsActivityName") , theFUA );

        // resolve the step page if it is not set yet
        theFUA.addCode("if (myStepPage == null) {\n" );
        // The step page is resolved only when myStepPage is still null at runtime, so an already
        // set page is kept.
        ActivityUtilityMethods.generateStepPageReference( aContext, "myStepPage", false );
        theFUA.addCode("}\n");

        // visual marker that we are calling this activity
        theFUA.addCode("// Calling Activity : " + stepName + "\n");
        
        //code to traverse the arguments and add them to the param page
        PREngineProvider.getGen().getFUAHelper().processScalarParameters("newParamsPage", targetActivity, true,
        		theFUA.addCode(""), actualParamsPage, FUAHelper.ParameterPropertyType.PAGE_LIST_OF_METHOD_PARAM,  
        		ActivityAssembler.createForEachParamsMap(aContext), theFUA );

        // Rule tracking is turned on before the invoke call, only when the step has a response
        // action configured.
        if(aContext.mCurrentStepContext.mHasResponeActionConfigured)
        {
        	theFUA.addCode("pega.enableRuleTrackingForCollection();\n");
        }
        
        // invoke an activity
        theFUA.addCode( MessageFormat.format(INVOKE_AUTOMATION_TEMPLATE,
        		StringUtils.quote(automationName), StringUtils.quote(resourceClass)));
    }

}
