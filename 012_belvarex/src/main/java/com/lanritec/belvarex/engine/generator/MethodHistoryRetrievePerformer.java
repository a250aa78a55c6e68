/*
 * Emits Java source that creates a Code-Pega-List page named by the PageName parameter and lists
 * the History- records of the ClassName parameter whose pyPerformer equals the UserId parameter.
 * Each of the three parameters goes through FUAJavaGenerateHelper.getStringForExpression, and its
 * tertiary text is spliced into a generated String declaration that later emitted lines refer to
 * by name.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodHistoryRetrievePerformer implements ExecuteStepMethod { 

	 public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

 	public static final String VERSION =
		ModuleVersion.register(
			"$Id: MethodHistoryRetrievePerformer.java,v 1.12 2006/04/26 21:10:26 builder Exp $");
		
	public void executeActivityMethod(ActivityAssemblerContext aContext) {
		
		
	FirstUseAssembler fua = aContext.mFUA;
	String strListPage;
	GeneratedCode listPageNameCode;
	
	ClipboardProperty objListPage = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageName");
	strListPage = objListPage.getStringValue();

	// The tertiary text becomes the right-hand side of the emitted String declaration, so it must
	// be a complete String-valued Java expression for the generated code to compile.
	listPageNameCode = FUAJavaGenerateHelper.getStringForExpression(strListPage, objListPage, fua, true);
	strListPage = listPageNameCode.getTertiary();

	fua.addCode("String strListPageName = " + strListPage + ";\n");
	fua.addCode("ClipboardPage objListPage = tools.getThread().createPage(\"Code-Pega-List\",strListPageName);\n");

	
	String strUser;
	GeneratedCode userIdCode;
	ClipboardProperty userIdRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("UserId");
	strUser = userIdRef.getStringValue();
	userIdCode = FUAJavaGenerateHelper.getStringForExpression(strUser, userIdRef, fua, true);
	strUser = userIdCode.getTertiary();
	fua.addCode("String strUserId = "+strUser+";\n");
	
	// pyObjClass is the History- class of ClassName
	ClipboardProperty classNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ClassName");
	String strClass = classNameRef.getStringValue();
	GeneratedCode classNameCode = FUAJavaGenerateHelper.getStringForExpression(strClass, classNameRef, fua, true);
	String strClassName = classNameCode.getTertiary();
	fua.addCode("String strClassName = "+strClassName+";\n");
	// The prefix is added in the generated code at run time, so a ClassName evaluating to
	// "Work-Order" yields pyObjClass "History-Work-Order".
	fua.addCode("objListPage.putString(\"pyObjClass\", \"History-\" + strClassName);\n");
	

	fua.addCode("objListPage.putString(\"pyListName\", \"\");\n");

	fua.addCode("String maxReturn = \"\" ;\n");
	
	fua.addCode("objListPage.putString(\"pyMaxRecords\", maxReturn);\n");



	// condition: performer equals the given user id
	fua.addCode("ClipboardProperty conditionListProperty = objListPage.getProperty(\"pyCondition\");\n");
	fua.addCode("ClipboardPage nameConditionPage = null;\n");

	
		// The condition page is appended to the pyCondition property fetched above, and it
		// compares pyPerformer with strUserId, so the strUserId declaration must be emitted before
		// this point.
		fua.addCode("nameConditionPage = tools.getThread().createPage(\"Embed-WhenConditions\", \"\");\n");
		fua.addCode("nameConditionPage.putString(\"pyConditionFieldName\", \"pyPerformer\");\n").
			append("nameConditionPage.putString(\"pyConditionOperation\", \"=\");\n").
			append("nameConditionPage.getProperty(\"pyConditionValue1\").setValue(strUserId);\n").
			append("conditionListProperty.add(nameConditionPage);\n");
 
	
	// A PRException from the list call is only logged, not rethrown, so the generated activity
	// carries on after a failed list.
	fua.addCode("try {");
	fua.addCode("tools.getDatabase().list(objListPage, true);\n");
	fua.addCode("} catch (PRException prre) { oLog.error(\"History-Retrieve-Performer: list() failed\", prre); }");
		
	}
}
