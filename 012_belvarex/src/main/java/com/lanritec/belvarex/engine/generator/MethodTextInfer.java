package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.parsing.InferHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;

/**
 * Method for executing Rule-Parse-Infer rules.
 */
public class MethodTextInfer implements ExecuteStepMethod {
    public static final String COPYRIGHT =
        "Copyright (c) 2003  Sample Vendor";

    public static final String VERSION =
        ModuleVersion.register("$Id: MethodTextInfer.java,v 1.2 2006/04/26 21:10:20 devuser Exp $");

    /**
     * Method called by activity assembler to translate this method call.
     * 
     * @param aContext Our context with interfaces to the FirstUseAssembler and
     *                 all other tools we might need to assemble this method.
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext) {
        // The check runs at assembly time, so the activity fails to assemble instead of failing on
        // its first run.
        if (!InferHelper.isFreeTextAvailable()) {
            throw new UnresolvedAssemblyError("Pega-FreeText is not available. Please ensure you are running at least Java 1.4.1");
        }
        
        ClipboardProperty propRuleParseInfer = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Name");
        ClipboardProperty propSourcePropertyName = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ApplyTo");

        // If the Rule-Parse-Infer key is missing, issue an error message and
		// write out an exception.
		if (propRuleParseInfer == null || propRuleParseInfer.isEmpty() || !propRuleParseInfer.isScalar()) {
			propRuleParseInfer.addMessage("The Rule-Parse-Infer key was not specified.");
			
		    // While editing, only the message is recorded and assembly goes on with the invalid
		    // key.
		    if (!aContext.mFUA.isEditing()) {
		        aContext.mFUA.addCode("/* Invalid Rule-Parse-Infer Key */\n");
		        // At run time the step fails with the same text as the design-time message.
		        aContext.mFUA.addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
				aContext.mFUA.addCode("\"The Rule-Parse-Infer key was not specified.\"");
		        aContext.mFUA.addCode(");\n");
		        
		        return;
		    }
		}

		// Handle the java for the source property.
		CodeGenerator cgSource = aContext.mFUA.getJavaForExpression(propSourcePropertyName.getStringValue(), propSourcePropertyName, aContext.mFUA.getStringCodeGenerator(), false);

        aContext.mFUA.addCode("String sSource = ").append(cgSource.getTertiary()).append(";\n");

        // The inferred rule reads its input from the Content parameter, so this must be set before
        // the doActivity call.
        aContext.mFUA.addCode("tools.getParameterPage().putString(\"Content\", sSource);\n");

		aContext.mFUA.addCode("HashStringMap hsmKeys = new HashStringMap();\n");
		aContext.mFUA.addCode("hsmKeys.putString(\"pxObjClass\", \"Rule-Parse-Infer\");\n");
		// The rule is looked up by the step page's class, so the same name can resolve differently
		// per page.
		aContext.mFUA.addCode("hsmKeys.putString(\"pyClassName\", tools.getStepPage().getString(\"pxObjClass\"));\n");
        // The rule name is put in as a literal in quotes, fixed when the activity is assembled.
        aContext.mFUA.addCode("hsmKeys.putString(\"pyRuleName\", \"").append(propRuleParseInfer.getStringValue()).append("\");\n");

		aContext.mFUA.addCode("tools.doActivity(hsmKeys, tools.getStepPage(), tools.getParameterPage());\n");
    }
}
