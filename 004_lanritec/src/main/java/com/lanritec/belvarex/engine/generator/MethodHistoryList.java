/*
 * Generates the Java source for an activity step that lists history records about the step page
 * into a named list page. executeActivityMethod reads the step's ToPage, clearToPage,
 * includeLinks, MaxReturn and descending parameters and turns each into a Java expression or a
 * boolean literal. It appends statements through the FirstUseAssembler in the order they must run:
 * get or create the list page, choose its pyObjClass and pyListName, add a condition on
 * pxHistoryForReference, set the ordering, then call the database list. The emitted code expects
 * tools, myStepPage and oLog to be in scope where it lands.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodHistoryList implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  " +
       "Example Software Corp.";
  
  /**
   * Registered with ModuleVersion when the class initialises, and the string it returns is kept as
   * the constant.
   */
  public static final String VERSION = ModuleVersion.register("$Id: MethodHistoryList.java,v 1.19 2007/03/22 19:36:23 devuser Exp $");

  /**
   * Emits code only and returns nothing; every aFUA.addCode call appends to the generated body, so
   * the order of calls here is the order of statements at runtime.
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    // Required-parameter validation runs only while editing; if it fails, nothing at all is
    // emitted for the step.
    if( (aContext.mFUA.isEditing() ) &&
      !(ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) )
    {
      return;
    }
    ClipboardProperty toPageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ToPage");
    String toPage = toPageRef.getStringValue();

    // The ToPage value may be a literal or an expression; its tertiary form is spliced in as a
    // String-valued Java expression that names the list page.
    GeneratedCode toPageValue = FUAJavaGenerateHelper.getStringForExpression(toPage, toPageRef, aFUA, true);
    toPage = toPageValue.getTertiary();
    aFUA.addCode("String ListPageName = " + toPage + ";\n");

    aFUA.addCode("ClipboardPage browsePage = tools.getThread().getPage(ListPageName);\n");

    ClipboardProperty clearToPageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("clearToPage");
    String clearToPage = clearToPageRef.getStringValue();
    // interpretBoolean collapses the parameter text to true or false, so the emitted line always
    // carries a plain Java boolean literal.
    String prm2Val = new Boolean(StringUtils.interpretBoolean(clearToPage)).toString();
    aFUA.addCode("boolean clearToPage = " + prm2Val + ";\n");

    // Having no braces, this emitted if covers only the createPage line below; without clearing,
    // an existing page is reused and a missing one is created.
    aFUA.addCode("if (clearToPage == true || browsePage == null)\n");

    aFUA.addCode("browsePage = tools.getThread().createPage(\"Code-Pega-List\", ListPageName);\n");

    ClipboardProperty includeLinksRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("includeLinks");
    String includeLinks = includeLinksRef.getStringValue();
    String prm3Val = new Boolean(StringUtils.interpretBoolean(includeLinks)).toString();
    aFUA.addCode("boolean includeLinks = " + prm3Val + ";\n");

    // isAncestorOfRule starts true, so with no step page the list targets History-Rule and
    // isAncestorOfWork stays false, which later skips the work-history checks and leaves
    // pyListName empty.
    aFUA.addCode("boolean isAncestorOfRule = true;\n");
    aFUA.addCode("boolean isAncestorOfWork = false; \n");
    aFUA.addCode("if (myStepPage != null) {\n");
    aFUA.addCode("isAncestorOfRule = tools.getThread().getDictionary().getClassInfo(\"Rule-\").isAncestorOf(myStepPage.getClassName());\n");
    aFUA.addCode("if (!isAncestorOfRule) \n");
    aFUA.addCode("isAncestorOfWork = tools.getThread().getDictionary().getClassInfo(\"Work-\").isAncestorOf(myStepPage.getClassName());\n");
    aFUA.addCode("}\n\n");
    
    // Rule pages list History-Rule; any other step page falls to the block that reads the class
    // group from the Rule-Obj-Class instance of its class.
    aFUA.addCode("if (isAncestorOfRule)\n");
    aFUA.addCode("browsePage.putString(\"pyObjClass\", \"History-Rule\");\n");
    aFUA.addCode("else\n");
    aFUA.addCode("{\n");
    // use the class group of the step page's class to pick the History- class
      aFUA.addCode("ClipboardPage classPage = null;");
      aFUA.addCode("if (myStepPage != null) {");
      // A fresh Rule-Obj-Class page keyed only by pyClassName is opened from the database to load
      // that class's pyClassGroup.
      aFUA.addCode("classPage = tools.getThread().createPage(\"Rule-Obj-Class\", \"\");\n");
      aFUA.addCode("classPage.putString(\"pyClassName\", myStepPage.getClassName());\n");
      aFUA.addCode("try {\n");
      aFUA.addCode("classPage = tools.getDatabase().open(classPage, false);\n");
      aFUA.addCode("} catch (Exception e) { oLog.error(\"History-List: error opening Rule-Obj-Class instance \" + myStepPage.getClassName(), e);}\n");
      aFUA.addCode("}\n");
      aFUA.addCode("if (classPage != null) {\n");
      aFUA.addCode("String classGroup = classPage.getString(\"pyClassGroup\");\n");
      // For example, a step page whose class group is MyGroup gets pyObjClass "History-MyGroup".
      aFUA.addCode("browsePage.putString(\"pyObjClass\", \"History-\" + classGroup);\n");
      aFUA.addCode("}\n");
      aFUA.addCode("else { browsePage.putString(\"pyObjClass\", \"History-\"); }");
    aFUA.addCode("}\n\n");

    // for work pages, find out whether work history has been upgraded
    aFUA.addCode("boolean haveSubValCol = false; \n");
    // workHistoryVersion stays 0 when neither the requestor property nor the system setting
    // supplies a value, and 0 is below the 5.1 threshold, so the old blob-reading path is chosen.
    aFUA.addCode("double workHistoryVersion = 0;  \n");
    aFUA.addCode("  \n");
    aFUA.addCode("if (isAncestorOfWork)\n");
    aFUA.addCode("{\n");
      //get the flag workHistoryVersion which indicates the version of work history (it is local in the requestor)
      aFUA.addCode(" ClipboardProperty propWorkHistoryVersion = tools.findPage(\"pxRequestor\").getIfPresent(\"pyWorkHistoryVersion\" );  \n");
      aFUA.addCode(" if (propWorkHistoryVersion == null)  \n");
      aFUA.addCode(" { \n");
      aFUA.addCode("  //get the system setting \n");
      aFUA.addCode("  String strHistoryVersion = ((PegaAPI)tools).getSystemSettings().getDynamic(\"Pega-ProCom\", \"WorkHistoryVersion\" );\n");
      aFUA.addCode("  if (strHistoryVersion != null && strHistoryVersion.length() > 0) \n");
      aFUA.addCode("  {\n");
      // The setting text is parsed with new Double, so a non-numeric value throws
      // NumberFormatException out of the generated code.
      aFUA.addCode("   workHistoryVersion = (new Double(strHistoryVersion)).doubleValue(); \n");
      aFUA.addCode("   tools.findPage(\"pxRequestor\").getProperty(\"pyWorkHistoryVersion\").setValue(workHistoryVersion); \n");
      aFUA.addCode("  }\n");
      aFUA.addCode("  tools.findPage(\"pxRequestor\").getProperty(\"pyWorkHistoryVersion\").setValue(workHistoryVersion); \n");
      aFUA.addCode(" }\n");
      aFUA.addCode(" else \n");
      aFUA.addCode(" { \n");
      aFUA.addCode("  workHistoryVersion = propWorkHistoryVersion.toDouble(); \n");
      aFUA.addCode(" }\n");
      aFUA.addCode("  \n");
      //get the History-Work- class - for .pySubstitutionValues property
      aFUA.addCode(" if (workHistoryVersion >= 5.1) \n");
      aFUA.addCode(" {\n");
      aFUA.addCode("  ClassDefinition ClassDef = tools.getDatabase().getClassDef(\"History-Work-\"); \n");
      aFUA.addCode("  if (ClassDef == null) \n");
      aFUA.addCode("  {\n");
      aFUA.addCode("   //error: class doesn't exist \n");
      // A missing History-Work- class definition stops the generated step with a runtime error
      // instead of falling back to the blob path.
      aFUA.addCode("   throw new com.lanritec.belvarex.pub.PRRuntimeError(\"History-List: Error reading Rule-Obj-Class History-\");\n");
      aFUA.addCode("  } \n");
      aFUA.addCode("  try { \n");
      aFUA.addCode("   haveSubValCol = ClassDef.isPropertyExposed(\"pySubstitutionValues\" , tools);\n");
      aFUA.addCode("  }\n");
      aFUA.addCode("  catch(DatabaseException e ) {\n");
      aFUA.addCode("  haveSubValCol = false;\n");
      // A DatabaseException from the exposure check is rethrown as a runtime error carrying its
      // message.
      aFUA.addCode("   throw new com.lanritec.belvarex.pub.PRRuntimeError(\"History-List: Error validating History-.pySubstitutionValues as an exposed column. Error: \" + e.getMessage());\n");
      aFUA.addCode("  }\n");
      aFUA.addCode(" }\n");
    aFUA.addCode("}\n");
    aFUA.addCode("  browsePage.putString(\"pyListName\", \"\");\n");
    aFUA.addCode("boolean readWorkBlob = true;\n");
    aFUA.addCode("if (isAncestorOfWork) \n"); //It is important that this line is after setting haveSubValCol
    aFUA.addCode("{ \n");
    aFUA.addCode(" if (!haveSubValCol || workHistoryVersion < 5.1) \n"); //History-Work table does not have the property 'Substitution Values' or work history was not upgraded
    aFUA.addCode("   readWorkBlob = true;  //work history has not been upgraded \n");
    // Worked case: version 5.2 with the column exposed gives readWorkBlob false and pyListName
    // "ListWorkHistory"; version 5.0 gives readWorkBlob true and an empty list name.
    aFUA.addCode(" else if (haveSubValCol && workHistoryVersion >= 5.1 )\n");
    aFUA.addCode("   readWorkBlob = false;  //work history has been upgraded \n");
    aFUA.addCode(" if (!readWorkBlob) \n");
    aFUA.addCode("  browsePage.putString(\"pyListName\", \"ListWorkHistory\");\n");
    aFUA.addCode(" else \n");
    aFUA.addCode("  browsePage.putString(\"pyListName\", \"\");\n");

    aFUA.addCode("} \n");

    ClipboardProperty maxReturnRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MaxReturn");
    String maxReturn = maxReturnRef.getStringValue();

    // MaxReturn goes through the same expression translation as ToPage, and its value is stored on
    // pyMaxRecords as a string.
    GeneratedCode maxReturnValue = FUAJavaGenerateHelper.getStringForExpression(maxReturn, maxReturnRef, aFUA, true);
    maxReturn = maxReturnValue.getTertiary();
    aFUA.addCode("String maxReturn = " + maxReturn + ";\n");
    aFUA.addCode("browsePage.putString(\"pyMaxRecords\", maxReturn);\n");

    // insHandle defaults to an empty string, so with no step page, or when getHandle fails and is
    // only logged, the condition compares pxHistoryForReference against "".
    aFUA.addCode("String insHandle = \"\";\n");
    aFUA.addCode("if (myStepPage != null) {\n")
        .append("try { insHandle = tools.getDatabase().getHandle(myStepPage); }")
        .append("catch (PRException pre) { oLog.error(\"History-List: getHandle() failed\", pre); }\n}\n");
    aFUA.addCode("ClipboardProperty conditionListProperty = browsePage.getProperty(\"pyCondition\");\n");
    aFUA.addCode("ClipboardPage nameConditionPage = null;\n");
    aFUA.addCode("nameConditionPage = tools.getThread().createPage(\"Embed-WhenConditions\", \"\");\n");
    // One Embed-WhenConditions row is added to pyCondition, selecting history entries whose
    // pxHistoryForReference equals the step page's handle.
    aFUA.addCode("nameConditionPage.putString(\"pyConditionFieldName\", \"pxHistoryForReference\");\n")
        .append("nameConditionPage.putString(\"pyConditionOperation\",\"=\");\n")
        .append("nameConditionPage.putString(\"pyConditionValue1\", insHandle);\n")
        .append("conditionListProperty.add(nameConditionPage);\n");

    ClipboardProperty descendingRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("descending");
    String descending = descendingRef.getStringValue();
    String descendingValue = new Boolean(StringUtils.interpretBoolean(descending)).toString();
    // Only when descending is true is the first order-by entry set, to pxInsName descending;
    // otherwise no ordering is written to the list page.
    aFUA.addCode("boolean descending = "+descendingValue+";\n")
        .append("if (descending) {\n")
        .append("browsePage.putString(\".pyOrderBy(1).pyDirection\", \"descending\");\n")
        .append("browsePage.putString(\".pyOrderBy(1).pyColumnName\", \"pxInsName\");\n")
        .append("}\n");


    // A PRException from list is logged and swallowed, so the step continues with whatever the
    // list page then holds.
    aFUA.addCode("try {\n");
    aFUA.addCode("tools.getDatabase().list(browsePage, true);\n");
    aFUA.addCode("} catch (PRException pre) {oLog.error(\"History-List: Error in browse.\", pre);\n} \n");

  }
}
