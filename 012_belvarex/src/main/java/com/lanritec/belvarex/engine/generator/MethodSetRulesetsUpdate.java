/*
 * Emits Java source that asks the authorization handle to enable updates to a named ruleset
 * version, guarded by a version password. The three step parameters are converted by the
 * translator helper into Java expression text and passed straight into the generated
 * enableUpdateRuleSet call. Both kinds of failure, a false return and a PRSecurityException, set a
 * fail status on the step instead of throwing.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodSetRulesetsUpdate implements ExecuteStepMethod {

	public static final String COPYRIGHT     = "Copyright (c) 2003  Example Software Inc.";
	public static final String VERSION       = ModuleVersion.register("$Id: MethodSetRulesetsUpdate.java,v 1.9 2006/04/26 21:10:20 devuser Exp $");


	public void executeActivityMethod (ActivityAssemblerContext aContext) {
		FirstUseAssembler aFUA = aContext.mFUA;

    ClipboardProperty ruleSetNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RuleSetName");
    String rulesetname = ruleSetNameRef.getStringValue();
    
    // Each getTertiary() result is source text, so the ruleset name, version and password are
    // evaluated when the generated activity runs, not while it is generated.
    GeneratedCode rulesetNameCode =  FUAJavaGenerateHelper.getStringForExpression(rulesetname, ruleSetNameRef, aFUA, false);
    rulesetname = rulesetNameCode.getTertiary();
    
    ClipboardProperty ruleSetVersionRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RuleSetVersion");
    String rulesetversion = ruleSetVersionRef.getStringValue();
    
    GeneratedCode rulesetVerCode = FUAJavaGenerateHelper.getStringForExpression(rulesetversion, ruleSetVersionRef, aFUA, false);
    rulesetversion = rulesetVerCode.getTertiary();

    ClipboardProperty versionPasswordRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("VersionPassword");
    String versionpassword = versionPasswordRef.getStringValue();
    
    GeneratedCode verpassdCode = FUAJavaGenerateHelper.getStringForExpression(versionpassword, versionPasswordRef, aFUA, false);
    versionpassword = verpassdCode.getTertiary();

    aFUA.addCode("	PRAuthorization  auth = tools.getAuthorizationHandle(); \n");
    aFUA.addCode("try { \n");
    // A false return is always reported as an invalid password. The catch block below instead
    // appends the exception's own message to the failure text.
    aFUA.addCode("	if (!auth.enableUpdateRuleSet(tools, " + rulesetname + ", " + rulesetversion + ", " + versionpassword + ")) \n");
    aFUA.addCode("		tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Failed to set RuleSets Update, invalid password\", \"\");\n");
    aFUA.addCode("    } \n");
    aFUA.addCode("catch (PRSecurityException pre) {\n");
    aFUA.addCode("	tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Failed to set RuleSets Update, \" + pre.getMessage(), \"\");\n");
    aFUA.addCode("} \n");
    
  }
}
