/*
 * Emits code that runs a Rule-Parse-Infer rule against text taken from the step. Name gives the
 * rule, and ApplyTo gives the source expression. At assembly time the method throws
 * UnresolvedAssemblyError if the free-text feature is unavailable. A missing rule name is
 * reported, and outside editing it is turned into generated code that throws. The generated code
 * puts the source text on the parameter page under Content, then calls tools.doActivity with keys
 * built from the rule name and the step page class.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.parsing.InferHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

public class MethodTextInfer implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodTextInfer.java,v 1.4 2006/12/14 23:47:11 devuser2 Exp $");

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    if (aContext.mFUA.isEditing())
    {              
       if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext,aContext.mCurrentStepContext.mStepMethodName))
       {
         // problem with pattern
         return ;
       }  
    }
        
    // This check runs in every mode, so a missing feature stops assembly here instead of at run
    // time.
    if (!InferHelper.isFreeTextAvailable())
      throw new UnresolvedAssemblyError("Pega-FreeText is not available. Please ensure you are running at least Java 1.4.1");

    ClipboardProperty propRuleParseInfer = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Name");
    ClipboardProperty propSourcePropertyName = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ApplyTo");
    
    // When not editing, the step is replaced by code that throws at run time, and the method
    // returns. When editing, it continues after adding the message.
    if ((null == propRuleParseInfer) || propRuleParseInfer.isEmpty() || !propRuleParseInfer.isScalar())
    {            
       propRuleParseInfer.addMessage("The Rule-Parse-Infer key was not specified.");
       if (!aContext.mFUA.isEditing())
         {
            aContext.mFUA.addCode("/* Invalid Rule-Parse-Infer Key */\n");
            aContext.mFUA.addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
            aContext.mFUA.addCode("\"The Rule-Parse-Infer key was not specified.\"");
            aContext.mFUA.addCode(");\n");
            return;
         }
    }
       
    String propRuleParseInferName = propRuleParseInfer.getStringValue();
    
    // While editing, a non-empty name is recorded as a referenced Rule-Parse-Infer rule.
    if ( aContext.mFUA.isEditing() && (propRuleParseInferName.length()>0))
     {  
      StringMap  instancekeys = new HashStringMap();
      instancekeys.putString("pxObjClass", "Rule-Parse-Infer");
      instancekeys.putString("pyRuleName", propRuleParseInferName);
      ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext,instancekeys,propRuleParseInfer,propRuleParseInfer.getStringValue());
    }
     
       CodeGenerator cgSource = aContext.mFUA.getJavaForExpression(propSourcePropertyName.getStringValue(), propSourcePropertyName, 
                                                                    aContext.mFUA.getStringCodeGenerator(), false);
     // addCode returns an object that accepts append, so the source expression and the terminator
     // are added to the same generated statement.
     aContext.mFUA.addCode("String sSource = ").append(cgSource.getTertiary()).append(";\n");
     
    
    aContext.mFUA.addCode("tools.getParameterPage().putString(\"Content\", sSource);\n");    
                
    aContext.mFUA.addCode(            
        "HashStringMap hsmKeys = new HashStringMap();\n");
        
    aContext.mFUA.addCode(            
        "hsmKeys.putString(\"pxObjClass\", \"Rule-Parse-Infer\");\n");        
        
    // pyClassName is read at run time from the step page's pxObjClass, so the rule is looked up
    // for whatever class that page has then.
    aContext.mFUA.addCode(            
        "hsmKeys.putString(\"pyClassName\", tools.getStepPage().getString(\"pxObjClass\"));\n");        
        
    // The rule name is written as a quoted literal, so it is fixed when the code is assembled.
    aContext.mFUA.addCode(            
        "hsmKeys.putString(\"pyRuleName\", \"").append(propRuleParseInfer.getStringValue()).append("\");\n");        
        
    // The step page and the parameter page holding Content are both passed to the rule.
    aContext.mFUA.addCode("tools.doActivity(hsmKeys, tools.getStepPage(), tools.getParameterPage());\n");
  }
}
