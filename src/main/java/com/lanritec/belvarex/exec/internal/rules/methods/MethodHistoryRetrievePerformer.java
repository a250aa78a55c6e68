/*
 * Emits Java source that lists the History- records of a given class whose pyPerformer equals a
 * given user ID, into a newly created Code-Pega-List page. PageName, UserId and ClassName are each
 * turned into expressions at generation time, and ClassName must first pass literal class name
 * validation. The list gets an empty pyListName and pyMaxRecords plus a single equality condition
 * on pyPerformer. Query failures are logged.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

/**
 * Generate code for the History-Retrieve-Performer step method
 */
public class MethodHistoryRetrievePerformer implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodHistoryRetrievePerformer.java 0 2019-10-10 14:59:02Z - $");

  public MethodHistoryRetrievePerformer()
  {
	  // Default constructor.
  }

 
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {

Assembler assembler = aContext.mFUA;

    // Do the basic validation of activity context
    if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
    {
      return;
    }

    ClipboardProperty objListPage = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageName");
    String strListPage = objListPage.getStringValue();
    CodeGenerator strListPageName = assembler.getStringForExpression(strListPage,objListPage,true);
    strListPage = strListPageName.getTertiary();
  
assembler.addCode("String strListPageName = " + strListPage + ";\n");
// A new page is always created under the given name, unlike History-List, which can reuse an
// existing page.
assembler.addCode("ClipboardPage objListPage = tools.getThread().createPage(\"Code-Pega-List\",strListPageName);\n");


    ClipboardProperty ObjUserId = aContext.mCurrentStepContext.mStepNamedParm.getProperty("UserId");
  String strUser = ObjUserId.getStringValue();
  CodeGenerator strUserId = assembler.getStringForExpression(strUser, ObjUserId, true);
  String strUserValue = strUserId.getTertiary();
 
assembler.addCode("String strUserId = " + strUserValue + ";\n");
  		
    ClipboardProperty ObjClassName = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ClassName");
   	String strClass = ObjClassName.getStringValue();
    if ( !assembler.validateLiteralClassName(ObjClassName, strClass) )
    {
      // The page and user statements were already emitted, so a failed check leaves those
      // declarations in the generated code without the list query.
      return; // no point actually inserting code when not valid
    }
   
     CodeGenerator strClassNameValue = assembler.getStringForExpression(strClass,ObjClassName,true);
    String strClassName = strClassNameValue.getTertiary();
  
 assembler.addCode("String strClassName = " + strClassName + ";\n");
 // Example: a ClassName evaluating to Work-X gives pyObjClass History-Work-X.
 assembler.addCode("objListPage.putString(\"pyObjClass\", \"History-\" + strClassName);\n");
 assembler.addCode("objListPage.putString(\"pyListName\", \"\");\n");
 assembler.addCode("String maxReturn = \"\" ;\n");
 assembler.addCode("objListPage.putString(\"pyMaxRecords\", maxReturn);\n");

assembler.addCode("ClipboardProperty conditionListProperty = objListPage.getProperty(\"pyCondition\");\n");
assembler.addCode("ClipboardPage nameConditionPage = null;\n");
assembler.addCode("nameConditionPage = tools.getThread().createPage(\"Embed-WhenConditions\", \"\");\n");
assembler.addCode("nameConditionPage.putString(\"pyConditionFieldName\", \"pyPerformer\");\n").append
   ("nameConditionPage.putString(\"pyConditionOperation\", \"=\");\n").append
   ("nameConditionPage.getProperty(\"pyConditionValue1\").setValue(strUserId);\n").append
   ("conditionListProperty.add(nameConditionPage);\n");

assembler.addCode("try {");
assembler.addCode("tools.getDatabase().list(objListPage, true);\n");
// A failed query is logged, leaving the list page as it was created.
assembler.addCode("} catch (PRException prre) { oLog.error(\"History-Retrieve-Performer: list() failed\", prre); }");  

  }

}
