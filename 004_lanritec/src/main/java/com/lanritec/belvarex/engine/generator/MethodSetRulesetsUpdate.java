/*
 * Generates Java source for a step that enables rule set updates. It resolves RuleSetName,
 * RuleSetVersion and VersionPassword into expressions and emits a call to the authorization
 * handle's enableUpdateRuleSet with them. A false result and a PRSecurityException both add a fail
 * status to the step, so the emitted code reports failure instead of throwing.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodSetRulesetsUpdate implements ExecuteStepMethod {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION =

	ModuleVersion.register("$Id: MethodSetRulesetsUpdate.java,v 1.10 2006/12/14 23:47:13 devuser Exp $");

	public void executeActivityMethod(ActivityAssemblerContext aContext) {
		FirstUseAssembler aFUA = aContext.mFUA;

		//check required edit validations
		if (aContext.mFUA.isEditing()) {
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) {
				// At edit time, a missing required parameter stops generation before any code is
				// emitted for the step.
				return;
			}
		}
		ClipboardProperty ruleSetNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RuleSetName");
		String rulesetname = ruleSetNameRef.getStringValue();
		GeneratedCode rulesetNameCode = FUAJavaGenerateHelper.getStringForExpression(rulesetname, ruleSetNameRef, aFUA, false);
		rulesetname = rulesetNameCode.getTertiary();

		ClipboardProperty ruleSetVersionRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RuleSetVersion");
		String rulesetversion = ruleSetVersionRef.getStringValue();
		GeneratedCode rulesetVerCode = FUAJavaGenerateHelper.getStringForExpression(rulesetversion, ruleSetVersionRef, aFUA, false);
		rulesetversion = rulesetVerCode.getTertiary();

		ClipboardProperty versionPasswordRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("VersionPassword");
		String versionpassword = versionPasswordRef.getStringValue();
		GeneratedCode verpassdCode = FUAJavaGenerateHelper.getStringForExpression(versionpassword, versionPasswordRef, aFUA, false);
		versionpassword = verpassdCode.getTertiary();

		// The handle is fetched before the try, so the PRSecurityException handler covers only the
		// enableUpdateRuleSet call.
		aFUA.addCode("\tPRAuthorization  auth = tools.getAuthorizationHandle(); \n");
		aFUA.addCode("try { \n");
    
		aFUA.addCode("\tif (!auth.enableUpdateRuleSet(tools, " + rulesetname + ", " + rulesetversion + ", " + versionpassword + ")) \n");
		// The emitted if has no braces, so this status line is the only statement that depends on
		// the result.
		aFUA.addCode("\t\ttools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Failed to set RuleSets Update, invalid password\", \"\");\n");
		aFUA.addCode("    } \n");
		aFUA.addCode("catch (PRSecurityException pre) {\n");
		// The exception message is appended to the fixed prefix, so this status text differs from
		// the invalid-password case.
		aFUA.addCode
				("\ttools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Failed to set RuleSets Update, \" + pre.getMessage(), \"\");\n");
		aFUA.addCode("} \n");
	}

}
