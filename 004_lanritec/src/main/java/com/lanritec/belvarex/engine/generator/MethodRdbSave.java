/*
 * Generates the Java source for an RDB-Save step. It resolves the step's RequestType, Access and
 * ClassName parameters into Java expressions through FUAJavaGenerateHelper and splices them into
 * code appended to the shared FirstUseAssembler. At edit time it also checks required parameters
 * and the connect rule, reporting problems as messages instead of throwing. The RunInParallel
 * parameter chooses between two emitted forms: a direct saveRDB call on the database, or a
 * parameter page handed to a queued batch activity that runs in a child requestor.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodRdbSave implements ExecuteStepMethod {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION =
		ModuleVersion.register("$Id: MethodRdbSave.java,v 1.22 2006/12/14 23:47:13 devuser Exp $");
		
	public void executeActivityMethod(ActivityAssemblerContext aContext) {
		FirstUseAssembler aFUA = aContext.mFUA;
		// This is set rather than returning at once, so the class name literal below is still
		// validated and its messages reported even when a required parameter is missing.
		boolean isMissingReqParam=false;

		//check required edit validations
		if (aContext.mFUA.isEditing()) {
			if(!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)){
				isMissingReqParam=true;
			}
		}

		// required parm and optional parm
		ClipboardProperty requestTypeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RequestType");
		String requesttype = requestTypeRef.getStringValue();
		GeneratedCode requestCode = FUAJavaGenerateHelper.getStringForExpression(requesttype, requestTypeRef, aFUA, false);
		// Only the tertiary form of the generated expression is kept, because that string is what
		// gets concatenated into the emitted Java source below.
		requesttype = requestCode.getTertiary();

		ClipboardProperty accessRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Access");
		String access = accessRef.getStringValue();
		GeneratedCode accessCode = FUAJavaGenerateHelper.getStringForExpression(access, accessRef, aFUA, false);
		access = accessCode.getTertiary();
		
		//******************************** Verify valid class name literal
		ClipboardProperty classNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ClassName");
		String classname = classNameRef.getStringValue();
		// Class name validation runs first, and either failure ends generation here with no code
		// emitted for the step.
		if (!FUAHelper.validateLiteralClassName(aFUA, classNameRef, classname)){  // if class name can't generate code
			return;
		} else if (isMissingReqParam){
			return;
		}
		GeneratedCode classNameCode = FUAJavaGenerateHelper.getStringForExpression(classname, classNameRef, aFUA, false);
		classname = classNameCode.getTertiary();
		
		//check param validation at editing time, if classname is static, check the classame accross parameters
		if (aFUA.isEditing()){
			// This runs only after the class name has been resolved, since the check receives the
			// resolved class name along with the resolved request type and access.
			ActivityUtilityMethods.verifyConnectRuleExists(aContext, classname, requestTypeRef, requesttype, access);
		}
		
		ClipboardProperty runInParallelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RunInParallel");
		
		String sParallel = runInParallelRef.getStringValue();
		//Convert into bool
		boolean isParallel = StringUtils.interpretBoolean(sParallel);
		//Convert back into string
		String sParallelVal = (new Boolean(isParallel)).toString();

		// The round trip through interpretBoolean and Boolean.toString normalizes the parameter,
		// so this test is the same as !isParallel. For example, a value interpreted as true yields
		// "true" and takes the queued branch.
		if (!sParallelVal.equalsIgnoreCase("true")) {
			// A connection failure is rethrown as ResourceUnavailableException, and a
			// DatabaseException is logged and marks the step as failed.
			aFUA.addCode("try {\n")
				.append("tools.getDatabase().saveRDB(" + classname + ", " + requesttype + ", " + access + ", true);\n")
				.append("} catch (ConnectionException ce) {\n")
				.append("throw new ResourceUnavailableException(\"RDB-Save failed\",ce.getHandler(),ce);\n")
				.append("} catch (DatabaseException de) {\n")
				.append("oLog.error(\"Error in RDB-Save\", de);\n")
				.append("tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: RDB-Save failed\", null);\n")
				.append("}\n");
		} else {
			// catch all exceptions, since queueing the child activity can throw anything
			aFUA.addCode("try {\n");
			// The child activity receives the save arguments by name on this page, with
			// RDBFunction set to RDB-Save. It uses the same resolved class name, request type and
			// access expressions as the direct call.
			aFUA.addCode("   ParameterPage ciParamPage = new ParameterPage();\n");
			aFUA.addCode("   ciParamPage.put(\"RDBFunction\", \"RDB-Save\");\n");
			aFUA.addCode("   ciParamPage.put(\"ClassName\", " + classname + ");\n");
			aFUA.addCode("   ciParamPage.put(\"RequestType\", " + requesttype + ");\n");
			aFUA.addCode("   ciParamPage.put(\"Access\", " + access + ");\n");
			aFUA.addCode("   ClipboardPage primPage = tools.createPage(\"Code-Pega-Child\", \"\");\n");
			aFUA.addCode("   ClipboardPage objPage = tools.getStepPage();\n");
			// The current step page travels to the child as the pyObject entry of the new primary
			// page.
			aFUA.addCode("   primPage.putObject(\"pyObject\", objPage);\n");
			aFUA.addCode("   Object o = tools.getRequestor().queueBatchActivity(\"Rule-RDB-SQL\", \"ChildInvoke\", ciParamPage, primPage);\n");
			// A null result from queueBatchActivity and any thrown exception both end in the same
			// fail status on the step.
			aFUA.addCode("   if (o==null) {\n");
			aFUA.addCode
				("      tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: child requestor not created\", null);\n");
			aFUA.addCode("   }\n");
			aFUA.addCode("}\n");
			aFUA.addCode("catch(Exception e) {\n");
			aFUA.addCode
				("   tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: child requestor not created\", null);\n");
			aFUA.addCode("}\n");

		}
	}


}
