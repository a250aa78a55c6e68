/*
 * Emits, through the activity's Assembler, the Java source for a History-Add step: the generated
 * code checks the step page, builds a message key and a memo, and writes one history entry. Each
 * step parameter (ForOperatorID, HistoryMemo, Category, MessageKey, RuleAction) becomes a Java
 * expression via getStringForExpression and is spliced into addCode strings, so the order of
 * addCode calls is the order of the generated statements. At run time, work pages go to the
 * AddHistory utility. Other pages resolve a History- class from their class group and, if that
 * class exists, are saved through saveHistory.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Method for creation of History- instances
 */
public class MethodHistoryAdd implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  /**
   * Holds whatever ModuleVersion.register returns for the revision string, computed once at class
   * initialization.
   */
  public static final String VERSION = ModuleVersion.register("$Id: MethodHistoryAdd.java 0 2019-10-10 14:59:02Z - $");

  public MethodHistoryAdd()
  {
	  // Default constructor.
  }

  /**
   * Generate code for the History-Add step method
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {

// Every emitted statement goes to this Assembler; the generated code uses tools and myStepPage
// without declaring them, so the surrounding generated method must supply both.
Assembler aFUA = aContext.mFUA;


    // Do the basic validation of activity context
    if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
    {
      // Returning here emits nothing for the step, so when required parameters fail validation in
      // editing mode the generated activity has no History-Add code at all.
      return;
    }

// Every later generated statement dereferences myStepPage, so a missing step page fails here, with
// the name from pyStepsObjectName quoted as a Java literal.
aFUA.addCode("if (myStepPage == null) {\n");
aFUA.addCode("throw new InvalidReferenceException(" + StringUtils.quote(aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName")) + ", \"this step page does not exist and cannot be used.\");\n");
aFUA.addCode("}\n");
    // when step page is embedded page
    //   get the step page class name
    // 	 get the classdef object for that class
    // 	 if classDef is null or cannot write to the class then
    //   		 get the top level clipboard page of the step page
aFUA.addCode("ClassDefinition classDef = tools.getDatabase().getClassDef(myStepPage.getClassName());");
// The swap happens before any other use of myStepPage, so the message key class, the ancestor
// checks and the history class all come from the top-level page in that case.
aFUA.addCode("if (classDef == null || !classDef.canWriteInstances()){\n");
aFUA.addCode("myStepPage = myStepPage.getTopLevelPage();");
aFUA.addCode("}\n");
    // Determine the "For Operator ID" value to use at runtime

    // Get the "For Operator ID" named parameter
    ClipboardProperty forOperatorIDRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ForOperatorID");
    String forOperatorID = forOperatorIDRef.getStringValue();
    // Get translation of value
    CodeGenerator forOperatorIDlValue = aFUA.getStringForExpression(forOperatorID,forOperatorIDRef,true,true);
    // getTertiary gives the Java expression text, which is later passed unquoted as the operator
    // argument of the AddHistory call.
    forOperatorID = forOperatorIDlValue.getTertiary();

    // Determine the "History Memo" value to use at runtime
    
    // Get the "History Memo" named parameter
    ClipboardProperty historyMemoRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("HistoryMemo");
    String historyMemo = historyMemoRef.getStringValue();
    // Get translation of value
    CodeGenerator historyMemoValue = aFUA.getStringForExpression(historyMemo,historyMemoRef,true,true);
    // Kept until after the work page block, so strMemo is declared just before the history calls
    // that read it.
    String historyExpr = historyMemoValue.getTertiary();

    // Get the "Category" named parameter
    ClipboardProperty categoryRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Category");
    String categoryKey = categoryRef.getStringValue();
    // Determine value to use at runtime
    CodeGenerator categoryKeyValue = aFUA.getStringForExpression(categoryKey,categoryRef,true);
    String categoryExpr = categoryKeyValue.getTertiary();
    // Determine the "Message Key" value to use at runtime
    
    // Get the "Message Key" named parameter
    ClipboardProperty messageKeyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MessageKey");
    String messageKey = messageKeyRef.getStringValue();
    // Determine value to use at runtime
    CodeGenerator messageKeyValue = aFUA.getStringForExpression(messageKey,messageKeyRef,true,true);
    String messageExpr = messageKeyValue.getTertiary();
    
    // Validation runs only in editing mode and only for a non-empty message key; a category turns
    // it from a rule-message check into a field-value check of the key within that category.
    if ( aContext.mFUA.isEditing() && messageKey.length() > 0)
    {
      if (categoryKey.length() > 0)
      {
        ActivityUtilityMethods.validateFieldValue(aContext, categoryKey, messageKey, messageKeyRef, null);
      }
      else
 	  {
        ActivityUtilityMethods.validateRuleMessage(aContext, messageKey, messageKeyRef, null);
      }
    }


    if (categoryKey.length() > 0 && messageKey.length() > 0)
    {
// Example: step page class Work-X, category Cat and key Msg give a runtime string of a tab
// followed by [Work-X.Cat]Msg; the class comes from the runtime page, while the category and key
// are spliced expressions.
aFUA.addCode("String strMessageKey = \"\\t[\" + myStepPage.getClassName() + \".\" + " + categoryExpr + " + \"]\" + " + messageExpr + ";\n");
    }
    else
    {
// Without a category the key expression is used as is, which yields an empty key when no message
// key was given.
aFUA.addCode("String strMessageKey = " + messageExpr + ";\n");
    }


// Declared null on every path, so the AddHistory call always has a variable to pass; it stays null
// unless a matching field value rule is found below.
aFUA.addCode("				ClipboardPage workPageToEmbed = null;\n");
    		
    if ( messageKey.length() > 0 )
    {
	    // The class being assembled, not the step page's class, names both the field value rule
	    // and the page created at run time.
	    String workClass = aFUA.getDefinition().getString("pyClassName");
	    
	    HashStringMap mapFieldValue = new HashStringMap();
		    
	    mapFieldValue.putString("pxObjClass","Rule-Obj-FieldValue");
	    mapFieldValue.putString("pyClassName",workClass);
	    mapFieldValue.putString("pyFieldName", "pyHistoryMemo");
	    // Uses the whole message key unless it contains the two characters backslash and t; in
	    // that case it uses the text from the second character up to that sequence.
	    mapFieldValue.putString("pyFieldValue", messageKey.indexOf("\\t") == -1 ? messageKey:  messageKey.substring(1, messageKey.indexOf("\\t")));
		try
		{
		    // The lookup runs at generation time. When openRule returns null or throws
		    // DatabaseException, no creation code is emitted and workPageToEmbed stays null.
		    ClipboardPage pgFieldValue = aFUA.openRule(mapFieldValue, false);
		
		    if ( pgFieldValue != null )
		    {
	   		  aFUA.noteInstanceUsed(pgFieldValue, aContext.mFUA.createPageDescriptor(null, workClass, false, false, false));
	      
	aFUA.addCode("				 workPageToEmbed = tools.createPage(\"" + workClass + "\", \"\");\n");
		
	           ClipboardProperty  pxPropertyReferences = pgFieldValue
		            	.getProperty(".pxPropertyReferences");
	

	            // Each entry is a page whose pxPropertyName produces one copy statement, so the
	            // generated code copies exactly those properties, in list order, from the step
	            // page into workPageToEmbed.
	            Iterator  propRefs = pxPropertyReferences.iterator();
	
	            while ( propRefs.hasNext() )
	            {
	                ClipboardProperty propRefPageRef = (ClipboardProperty) propRefs.next();
	                ClipboardPage propRefPage = propRefPageRef.getPageValue();
	
	                ClipboardProperty propRef =  propRefPage
		            	.getProperty(".pxPropertyName");
	 
	                String propName = propRef.getStringValue();

	aFUA.addCode("				workPageToEmbed.putString(\"" + propName + "\", myStepPage.getString(\""+ propName + "\"));\n");
	
		                
	            }
		    }
		} 
		catch (DatabaseException e)
		{
		}	
	}
	            
       
   	
// Emitted before the class checks, so both history branches see the same strMemo and
// strMessageKey.
aFUA.addCode("String strMemo = " + historyExpr + ";\n");

            
            
    // Generate the call that adds the history entry
aFUA.addCode("if (tools.getThread().getDictionary().getClassInfo(\"Work-\").isAncestorOf(myStepPage.getClassName())) {\n");

aFUA.addCode("pega_procom_pegaprocomutilities.AddHistory(tools, myStepPage, " + forOperatorID + ", \"\", \"\", \"\", \"\", strMemo, strMessageKey, workPageToEmbed);\n");
aFUA.addCode("}");
aFUA.addCode("else {\n");

// Rule pages map to Rule; other pages use their class group from the dictionary, falling back to
// the page's own class when the class is unknown or has no group. Example: a data page whose class
// group is G gives History-G.
aFUA.addCode("String primaryClass = \"\";\n");
aFUA.addCode("boolean isARule = tools.getThread().getDictionary().getClassInfo(\"Rule-\").isAncestorOf(myStepPage.getClassName());\n");
aFUA.addCode("boolean isAData = tools.getThread().getDictionary().getClassInfo(\"Data-\").isAncestorOf(myStepPage.getClassName());\n");

aFUA.addCode("if (isARule) {\n");
  aFUA.addCode("primaryClass = \"Rule\";\n");
aFUA.addCode("} else {\n");
  aFUA.addCode("ClassInfo ci = tools.getDictionary().getClassInfo(myStepPage.getClassName());\n");
  aFUA.addCode("if (ci == null || ci.isUndefined())\n");
    aFUA.addCode("primaryClass = myStepPage.getClassName();\n");
  aFUA.addCode("else\n");
    aFUA.addCode("primaryClass = ci.fromDefinition(\"pyClassGroup\");\n");
  aFUA.addCode("if (primaryClass.length() == 0) primaryClass = myStepPage.getClassName();\n");
aFUA.addCode("}\n");

aFUA.addCode("\n");

aFUA.addCode("// Check if the history class exists\n");
aFUA.addCode("ClassInfo ciHist = tools.getDictionary().getClassInfo(\"History-\" + primaryClass);\n");
// A missing history class sets a warning status instead of throwing, so the activity continues
// without saving history.
aFUA.addCode("if (ciHist == null || ciHist.isUndefined()) {\n");
  aFUA.addCode("// Set a FAIL status and abort\n");
  aFUA.addCode("tools.getStepStatus().set(ProcessingStatus.SEVERITY_WARN, \"Could not determine history class for \" + primaryClass + \" history information will not be saved\", ")
    .append("\"pyClassName = History-\" + primaryClass);\n");
aFUA.addCode("} else {\n");
  // RuleAction is read only while generating this else branch, so it affects only non-work pages.
  ClipboardProperty ruleActionRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RuleAction");
  String ruleAction = ruleActionRef.getStringValue();
  // Get translation of value
  CodeGenerator ruleActionValue = aFUA.getStringForExpression(ruleAction,ruleActionRef,true);
  ruleAction = ruleActionValue.getTertiary();

aFUA.addCode("String ruleAction = " + ruleAction + ";\n");
// Receives the action expression, the memo, the key and the possibly swapped step page; the
// operator ID and work page are not passed on this path.
aFUA.addCode("pega.getRuleMgmtUtils().saveHistory(pega.getThread(), ruleAction, strMemo, strMessageKey, myStepPage);\n");
aFUA.addCode("}\n");
aFUA.addCode("}\n");


  }

}
