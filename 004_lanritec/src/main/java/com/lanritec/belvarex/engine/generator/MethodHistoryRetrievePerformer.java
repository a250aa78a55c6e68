/*
 * Generates the Java source for an activity step that lists the history records of one class made
 * by one performer. executeActivityMethod turns the PageName, UserId and ClassName parameters into
 * Java expressions, then emits code that creates a list page of class History- plus the class
 * name, adds a single condition matching pyPerformer to the user id, and calls the database list.
 * If the class name fails literal validation, generation stops before any class, condition or list
 * code is emitted.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodHistoryRetrievePerformer implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  " +
       "Example Software Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: MethodHistoryRetrievePerformer.java,v 1.14 2006/12/14 23:47:11 devuser Exp $");

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    // While editing, a failed required-parameter check means nothing is emitted for this step.
    if( (aContext.mFUA.isEditing() ) &&
      !(ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) )
    {
      return;
    }

    ClipboardProperty objListPage = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageName");
    String strListPage = objListPage.getStringValue();

    GeneratedCode strListPageName = FUAJavaGenerateHelper.getStringForExpression(strListPage, objListPage, aFUA, true);
    strListPage = strListPageName.getTertiary();
    aFUA.addCode("String strListPageName = " + strListPage + ";\n");

    // The list page is always created fresh here, so any earlier page with the same name is not
    // reused.
    aFUA.addCode("ClipboardPage objListPage = tools.getThread().createPage(\"Code-Pega-List\",strListPageName);\n");

    ClipboardProperty ObjUserId = aContext.mCurrentStepContext.mStepNamedParm.getProperty("UserId");
    String strUser = ObjUserId.getStringValue();

    GeneratedCode strUserId = FUAJavaGenerateHelper.getStringForExpression(strUser, ObjUserId, aFUA, true);
    String strUserValue = strUserId.getTertiary();
    aFUA.addCode("String strUserId = " + strUserValue + ";\n");

    ClipboardProperty ObjClassName = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ClassName");
    String strClass = ObjClassName.getStringValue();
    // When validation fails, only the page-name, page-creation and user-id lines have been
    // emitted.
    if (!FUAHelper.validateLiteralClassName(aFUA, ObjClassName, strClass))
    {
      return;
    }

    // strUserId is reused to hold the translated class-name expression; the user-id text was
    // already copied out into strUserValue.
    strUserId = FUAJavaGenerateHelper.getStringForExpression(strClass, ObjClassName, aFUA, true);
    String strClassName = strUserId.getTertiary();
    aFUA.addCode("String strClassName = " + strClassName + ";\n");
    aFUA.addCode("objListPage.putString(\"pyObjClass\", \"History-\" + strClassName);\n");
    aFUA.addCode("objListPage.putString(\"pyListName\", \"\");\n");
    // pyMaxRecords is always emitted as an empty string for this method; no parameter controls it.
    aFUA.addCode("String maxReturn =" + " \"\"" + " ;\n");
    aFUA.addCode("objListPage.putString(\"pyMaxRecords\", maxReturn);\n");
    aFUA.addCode("ClipboardProperty conditionListProperty = objListPage.getProperty(\"pyCondition\");\n");
    aFUA.addCode("ClipboardPage nameConditionPage = null;\n");
    aFUA.addCode("nameConditionPage = tools.getThread().createPage(\"Embed-WhenConditions\", \"\");\n");
    aFUA.addCode("nameConditionPage.putString(\"pyConditionFieldName\", \"pyPerformer\");\n")
        .append("nameConditionPage.putString(\"pyConditionOperation\", \"=\");\n")
        .append("nameConditionPage.getProperty(\"pyConditionValue1\").setValue(strUserId);\n")
        .append("conditionListProperty.add(nameConditionPage);\n");

    aFUA.addCode("try {");
    aFUA.addCode("tools.getDatabase().list(objListPage, true);\n");
    // A list failure is logged and not rethrown.
    aFUA.addCode("} catch (PRException prre) { oLog.error(\"History-Retrieve-Performer: list() failed\", prre); }");

  }
}
