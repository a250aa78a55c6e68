package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * MethodPageValidate supports the Step Method by generating the runtime code that will actually invoke
 * the dictionary validation for the specified StepPage.
 */
public class MethodPageValidate implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp";
    public static final String VERSION = ModuleVersion.register("$Id: MethodPageValidate.java,v 1.17 2006/07/12 17:34:56 dev2 Exp $");

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;
        String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
        // Page-Validate may not be repeated; the message is added but code is still generated.
        if (null != repeatType)
        {
            ClipboardProperty prop = aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName");
            prop.addMessage("MethodNotAllowedWithRepeat\tPage-Validate");
        }

        // Get the Step Page name
        String stepPage = aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName");

        // if there is a Step Page name, then Java code to refer to it
        if (stepPage.length() > 0)
        {
            // null at runtime only if we need to find the page
            aFUA.addCode("if (myStepPage == null) {\n");
            // generate code to set myStepPage variable to requested page.
            ActivityUtilityMethods.generateStepPageReference(aContext, "myStepPage", false);
            aFUA.addCode("}\n");
        }

        // If this page doesn't actually exist at runtime, it's likely an
        // editing error, so  throw an exception
        aFUA.addCode("if (myStepPage == null) {\n");
        aFUA.addCode(new StringBuffer("throw new InvalidReferenceException(\"")
                .append(FUAJavaGenerateHelper.formatAsJavaString(stepPage))
                .append("\", \"this step page does not exist and cannot be shown\");\n").toString());
        aFUA.addCode("}\n");

        // Get the WithErrors parameter value
        ClipboardProperty withErrorsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("WithErrors");
        String witherrors = withErrorsRef.getStringValue();

        // WithErrors is normalized through interpretBoolean, so any accepted true spelling becomes
        // "true".
        String prm2 = new Boolean(StringUtils.interpretBoolean(witherrors)).toString();

        // Unless WithErrors is true, validate only a page without messages
        if (!"true".equalsIgnoreCase(prm2))
        {
            // No braces are emitted, so this if guards only the next generated statement, the
            // validate call.
            aFUA.addCode("if (!myStepPage.hasMessages())\n");
        }

        // Validate the step page using the dictionary
        aFUA.addCode("tools.getDictionary().validate(myStepPage, true);\n");
    }
}
