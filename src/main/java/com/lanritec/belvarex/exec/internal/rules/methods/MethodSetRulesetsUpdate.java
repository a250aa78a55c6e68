/*
 * Generates Java for a step that enables updates to a rule set version. RuleSetName,
 * RuleSetVersion and VersionPassword are each converted to a Java expression, and the generated
 * code passes all three to enableUpdateRuleSet on the authorization handle. A false result and a
 * PRSecurityException both add a failure to the step status instead of throwing.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

public class MethodSetRulesetsUpdate implements ExecuteStepMethod
   {
 public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
   public static final String VERSION = ModuleVersion.register("$Id: MethodSetRulesetsUpdate.java 0 2019-10-10 14:59:03Z - $");

      public void executeActivityMethod( ActivityAssemblerContext aContext )
         {
            Assembler aFUA = aContext.mFUA;

            if(aContext.mFUA.isEditing())
      	     {
      	      // At edit time a missing required parameter ends generation, so no code is emitted
      	      // for this step.
      	      if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
      	        {
                   return;
                }
              }

            ClipboardProperty ruleSetNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RuleSetName");
            String rulesetname = ruleSetNameRef.getStringValue();

            // All three values go through the same conversion, so each parameter accepts the same
            // forms of expression and is spliced unquoted into the generated call.
            CodeGenerator rulesetNameCode = aFUA.getStringForExpression(rulesetname,ruleSetNameRef, false);
            rulesetname = rulesetNameCode.getTertiary();

            ClipboardProperty ruleSetVersionRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RuleSetVersion");
            String rulesetversion = ruleSetVersionRef.getStringValue();

            CodeGenerator rulesetVerCode = aFUA.getStringForExpression(rulesetversion,ruleSetVersionRef, false);
            rulesetversion = rulesetVerCode.getTertiary();

            ClipboardProperty versionPasswordRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("VersionPassword");
            String versionpassword = versionPasswordRef.getStringValue();

            CodeGenerator verpassdCode = aFUA.getStringForExpression(versionpassword,versionPasswordRef, false);
            versionpassword = verpassdCode.getTertiary();

           // The handle is fetched before the try, so only the enableUpdateRuleSet call is covered
           // by the PRSecurityException handler.
           aFUA.addCode("\tPRAuthorization  auth = tools.getAuthorizationHandle(); \n");
           aFUA.addCode("try { \n");
           aFUA.addCode("\tif (!auth.enableUpdateRuleSet(tools, "+rulesetname+", "+rulesetversion+", "+versionpassword+")) \n");
           aFUA.addCode("\t\ttools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Failed to set RuleSets Update, invalid password\", \"\");\n");
           aFUA.addCode("    } \n");
           aFUA.addCode("catch (PRSecurityException pre) {\n");
           // Unlike the false-result branch with its fixed text, the failure message here includes
           // the exception's own message.
           aFUA.addCode("\ttools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Failed to set RuleSets Update, \" + pre.getMessage(), \"\");\n");
           aFUA.addCode("} \n");
         }
   }
