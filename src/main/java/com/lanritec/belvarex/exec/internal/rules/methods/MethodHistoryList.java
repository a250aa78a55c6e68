/*
 * Emits the Java source for a History-List step, which fills a list page with the history records
 * of the step page. ToPage and MaxReturn become spliced expressions, while clearToPage,
 * includeLinks and Descending are resolved to boolean literals at generation time. The generated
 * code picks the history class from the step page: History-Rule for rule pages or when no step
 * page exists, otherwise History- plus the class group. For work pages it chooses the list name
 * from the work history version, then adds one condition matching pxHistoryForReference to the
 * step page handle and runs the list query, logging failures.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Implementation for History-List step method
 */
public class MethodHistoryList implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodHistoryList.java 0 2019-10-10 14:59:02Z - $");

  public MethodHistoryList()
  {
	  // Default constructor.
  }


  /**
   * Order matters: browsePage, isAncestorOfWork, haveSubValCol, readWorkBlob and insHandle are
   * each declared in the generated code before the statements that read them.
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {

Assembler aFUA = aContext.mFUA;

    // Do the basic validation of activity context
    if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
    {
      // Nothing is emitted when required parameters are missing in editing mode.
      return;
    }

    // Determine value for the "To Page" parameter
    ClipboardProperty toPageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ToPage");
    String toPage = toPageRef.getStringValue();
    // Get translation of value
    CodeGenerator toPageValue = aFUA.getStringForExpression(toPage,toPageRef,true,true);
    toPage = toPageValue.getTertiary();
// Without clearToPage the list is written into an existing page of this name; a missing page is
// created.
aFUA.addCode("String ListPageName = "+ toPage + ";\n");
aFUA.addCode("ClipboardPage browsePage = tools.getThread().getPage(ListPageName);\n");
    // Determine value for the "Clear To Page" parameter
    ClipboardProperty clearToPageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("clearToPage");
    String clearToPage = clearToPageRef.getStringValue();
    // Determine value to use at runtime
    String clearToPageValue = (new Boolean(StringUtils.interpretBoolean(clearToPage))).toString();
aFUA.addCode("boolean clearToPage = " + clearToPageValue + ";\n");
aFUA.addCode("if (clearToPage == true || browsePage == null)\n");
// When clearing is requested, a new Code-Pega-List page is created even if a page of that name
// exists.
aFUA.addCode("browsePage = tools.getThread().createPage(\"Code-Pega-List\", ListPageName);\n");
    // Determine value for the "Include Links" parameter
    ClipboardProperty includeLinksRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("includeLinks");
    String includeLinks = includeLinksRef.getStringValue();
    // Determine value to use at runtime
    String includeLinksValue = (new Boolean(StringUtils.interpretBoolean(includeLinks))).toString();
aFUA.addCode("boolean includeLinks = " + includeLinksValue + ";\n");
// Defaults: with no step page the list targets History-Rule and work handling is skipped; work
// ancestry is checked only for pages that are not rules.
aFUA.addCode("boolean isAncestorOfRule = true;\n");
aFUA.addCode("boolean isAncestorOfWork = false; \n");
aFUA.addCode("if (myStepPage != null) {\n");
aFUA.addCode("isAncestorOfRule = tools.getThread().getDictionary().getClassInfo(\"Rule-\").isAncestorOf(myStepPage.getClassName());\n");
aFUA.addCode("if (!isAncestorOfRule) \n");
	aFUA.addCode("isAncestorOfWork = tools.getThread().getDictionary().getClassInfo(\"Work-\").isAncestorOf(myStepPage.getClassName());\n");
aFUA.addCode("}\n\n");
aFUA.addCode("if (isAncestorOfRule)\n");
	aFUA.addCode("browsePage.putString(\"pyObjClass\", \"History-Rule\");\n");
aFUA.addCode("else\n");
aFUA.addCode("{\n");

// The class group comes from the stored Rule-Obj-Class instance. If opening throws, the error is
// logged and classPage keeps the page built here, so the group is read from that page instead.
aFUA.addCode("ClipboardPage classPage = null;");
aFUA.addCode("if (myStepPage != null) {");
aFUA.addCode("classPage = tools.getThread().createPage(\"Rule-Obj-Class\", \"\");\n");
aFUA.addCode("classPage.putString(\"pyClassName\", myStepPage.getClassName());\n");

aFUA.addCode("try {\n");
aFUA.addCode("classPage = tools.getDatabase().open(classPage, false);\n");
aFUA.addCode("} catch (Exception e) { oLog.error(\"History-List: error opening Rule-Obj-Class instance \" + myStepPage.getClassName(), e);}\n");
aFUA.addCode("}\n");
aFUA.addCode("if (classPage != null) {\n");
aFUA.addCode("String classGroup = classPage.getString(\"pyClassGroup\");\n");
aFUA.addCode("browsePage.putString(\"pyObjClass\", \"History-\" + classGroup);\n");
aFUA.addCode("}\n");
// Reached when there is no step page or open returned null, giving the bare History- class.
aFUA.addCode("else { browsePage.putString(\"pyObjClass\", \"History-\"); }");
	aFUA.addCode("}\n\n");

    //	This is to determine whether the work history upgrade job has been run so 
	// 	it's functionally safe to switch over to reading the new SubstitutionValues
	//	column 
aFUA.addCode("boolean haveSubValCol = false; \n");
// Stays 0 unless the requestor page or a system setting supplies a value, and 0 keeps the list on
// the blob path below.
aFUA.addCode("double workHistoryVersion = 0;  \n");

aFUA.addCode("  \n");
aFUA.addCode("if (isAncestorOfWork)\n");
aFUA.addCode("{\n");
// The version is cached on the pxRequestor page: the first run reads the dynamic
// WorkHistoryVersion setting and stores it, and later runs read the stored value. Example: a
// setting of 5.1 is parsed and stored as 5.1; an empty or absent setting stores 0.
aFUA.addCode(" ClipboardProperty propWorkHistoryVersion = tools.findPage(\"pxRequestor\").getIfPresent(\"pyWorkHistoryVersion\" );  \n");
aFUA.addCode(" if (propWorkHistoryVersion == null)  \n");
aFUA.addCode(" { \n");
aFUA.addCode("  //get the system setting \n");
aFUA.addCode("  String strHistoryVersion = ((PegaAPI)tools).getSystemSettings().getDynamic(\"Pega-ProCom\", \"WorkHistoryVersion\" );\n"); 
aFUA.addCode("  if (strHistoryVersion != null && strHistoryVersion.length() > 0) \n");
aFUA.addCode("  {\n");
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
// Only at version 5.1 or higher is the History-Work- class definition checked for an exposed
// pySubstitutionValues column; a missing definition or a DatabaseException aborts the step with
// PRRuntimeError.
aFUA.addCode(" if (workHistoryVersion >= 5.1) \n");
aFUA.addCode(" {\n");
aFUA.addCode("  ClassDefinition ClassDef = tools.getDatabase().getClassDef(\"History-Work-\"); \n");
aFUA.addCode("  if (ClassDef == null) \n");
aFUA.addCode("  {\n");
aFUA.addCode("   //error: class doesn't exist \n");
aFUA.addCode("   throw new com.lanritec.belvarex.pub.PRRuntimeError(\"History-List: Error reading Rule-Obj-Class History-\");\n");
aFUA.addCode("  } \n");
aFUA.addCode("  try { \n");
aFUA.addCode("   haveSubValCol = ClassDef.isPropertyExposed(\"pySubstitutionValues\" , tools);\n");
aFUA.addCode("  }\n");
aFUA.addCode("  catch(DatabaseException e ) {\n");
aFUA.addCode("  haveSubValCol = false;\n");
aFUA.addCode("   throw new com.lanritec.belvarex.pub.PRRuntimeError(\"History-List: Error validating History-.pySubstitutionValues as an exposed column. Error: \" + e.getMessage());\n");
aFUA.addCode("  }\n");
aFUA.addCode(" }\n");
aFUA.addCode("}\n");
aFUA.addCode("  browsePage.putString(\"pyListName\", \"\");\n");
// readWorkBlob becomes false only for work pages at version 5.1 or higher with the column exposed,
// and only then is pyListName set to ListWorkHistory. Example: version 5.0 keeps an empty list
// name.
aFUA.addCode("boolean readWorkBlob = true;\n");
aFUA.addCode("if (isAncestorOfWork) \n");
aFUA.addCode("{ \n");
aFUA.addCode(" if (!haveSubValCol || workHistoryVersion < 5.1) \n");
aFUA.addCode("   readWorkBlob = true;  //work history has not been upgraded \n");
aFUA.addCode(" else if (haveSubValCol && workHistoryVersion >= 5.1 )\n");
aFUA.addCode("   readWorkBlob = false;  //work history has been upgraded \n");
aFUA.addCode(" if (!readWorkBlob) \n");
aFUA.addCode("  browsePage.putString(\"pyListName\", \"ListWorkHistory\");\n");
aFUA.addCode(" else \n");
aFUA.addCode("  browsePage.putString(\"pyListName\", \"\");\n");
aFUA.addCode("} \n");
    // Determine value for the "Max Return" parameter
    ClipboardProperty maxReturnRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MaxReturn");
    String maxReturn = maxReturnRef.getStringValue();
    // Determine value to use at runtime
    CodeGenerator maxReturnValue = aFUA.getStringForExpression(maxReturn,maxReturnRef,true);
    maxReturn = maxReturnValue.getTertiary();
// MaxReturn is spliced as an expression and stored as text in pyMaxRecords.
aFUA.addCode("String maxReturn = " + maxReturn + ";\n");
aFUA.addCode("browsePage.putString(\"pyMaxRecords\", maxReturn);\n");
aFUA.addCode("String insHandle = \"\";\n");
// insHandle stays empty when there is no step page or getHandle fails, so the condition then
// compares pxHistoryForReference with an empty string.
aFUA.addCode("if (myStepPage != null) {\n").append("try { insHandle = tools.getDatabase().getHandle(myStepPage); }").append
   ("catch (PRException pre) { oLog.error(\"History-List: getHandle() failed\", pre); }\n}\n");

// Exactly one condition is added, equality on pxHistoryForReference, so only history entries that
// refer to the step page instance are listed.
aFUA.addCode("ClipboardProperty conditionListProperty = browsePage.getProperty(\"pyCondition\");\n");
aFUA.addCode("ClipboardPage nameConditionPage = null;\n");
aFUA.addCode("nameConditionPage = tools.getThread().createPage(\"Embed-WhenConditions\", \"\");\n");
aFUA.addCode("nameConditionPage.putString(\"pyConditionFieldName\", \"pxHistoryForReference\");\n").append
   ("nameConditionPage.putString(\"pyConditionOperation\",\"=\");\n").append
   ("nameConditionPage.putString(\"pyConditionValue1\", insHandle);\n").append
   ("conditionListProperty.add(nameConditionPage);\n");

    // Determine value for the "Descending" parameter
    ClipboardProperty descendingRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Descending");
    String descending = descendingRef.getStringValue();
    // Determine value to use at runtime
    String descendingValue = (new Boolean(StringUtils.interpretBoolean(descending))).toString();
// When descending, the first pyOrderBy entry sorts by pxInsName in direction D; otherwise no
// ordering is set here.
aFUA.addCode("boolean descending = " + descendingValue + ";\n").append
   ("if (descending) {\n").append
   ("browsePage.putString(\".pyOrderBy(1).pyDirection\", \"D\");\n").append
   ("browsePage.putString(\".pyOrderBy(1).pyColumnName\", \"pxInsName\");\n").append("}\n");

aFUA.addCode("try {\n");
// Query errors are logged and not rethrown, so the step continues with whatever the list page
// holds.
aFUA.addCode("tools.getDatabase().list(browsePage, true);\n");
aFUA.addCode("} catch (PRException pre) {oLog.error(\"History-List: Error in browse.\", pre);\n} \n");


  }

}
