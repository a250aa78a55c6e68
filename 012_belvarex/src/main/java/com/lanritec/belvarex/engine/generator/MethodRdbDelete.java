/*
 * Generates Java for a delete step using its RequestType, Access and ClassName parameters. It
 * either calls tools.getDatabase().deleteRDB directly or queues a batch activity that carries the
 * same values. Each of the three parameters is passed through
 * FUAJavaGenerateHelper.getStringForExpression, and its getTertiary() text is spliced unchanged
 * into the emitted code. The RunInParallel parameter chooses between the two forms.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 *  Generates code for the RDB-Delete step method
 *
 */
public class MethodRdbDelete implements ExecuteStepMethod {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";

	/** Version Details */
	public static final String VERSION = ModuleVersion.register("$Id: MethodRdbDelete.java,v 1.19 2006/04/26 21:10:26 devuser Exp $");

	/**
	 *  Generates the delete call, either inline or queued to a child requestor
	 *
	 * @param  aContext   assembler context of the current step
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext) {
		FirstUseAssembler aFUA = aContext.mFUA;

		// First Parameter -> RequestType
		ClipboardProperty requestTypeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RequestType");
		String requesttype = requestTypeRef.getStringValue();
		GeneratedCode requestCode = FUAJavaGenerateHelper.getStringForExpression(requesttype,
				requestTypeRef, aContext.mFUA, false);
		requesttype = requestCode.getTertiary();

		// Second Param -> Access
		ClipboardProperty accessRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Access");
		String access = accessRef.getStringValue();
		GeneratedCode accessCode = FUAJavaGenerateHelper.getStringForExpression(access,
				accessRef, aContext.mFUA, false);
		access = accessCode.getTertiary();

		// Third Param -> ClassName
		ClipboardProperty classNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ClassName");
		String classname = classNameRef.getStringValue();
		GeneratedCode classNameCode = FUAJavaGenerateHelper.getStringForExpression(classname,
				classNameRef, aContext.mFUA, false);
		classname = classNameCode.getTertiary();

		// Fourth Param -> RunInParallel - do we run this asynchronously
		ClipboardProperty runInParallelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RunInParallel");
		String sParallel = runInParallelRef.getStringValue();
		// The parameter is reduced to a boolean by StringUtils.interpretBoolean and then back to
		// the text true or false, so the test below only needs a string comparison.
		String sParallelVal = (new Boolean(StringUtils.interpretBoolean(sParallel))).toString();

		// In the inline form a ConnectionException is rethrown as ResourceUnavailableException,
		// while a DatabaseException is only logged, so the step carries on without any failure
		// status being added.
		if (!"true".equalsIgnoreCase(sParallelVal)) {
			aFUA.addCode("try {\n").append(
				"tools.getDatabase().deleteRDB(" + classname + ", " + requesttype + ", " + 
				access + ", false);\n")
				.append("} catch (ConnectionException ce) {\n")
				.append("throw new ResourceUnavailableException(\"RDB-Delete failed\",ce.getHandler(),ce);\n")
				.append("} catch (DatabaseException de) {\n")
				.append("oLog.error(\"Error in RDB-Delete\", de);\n").append("}\n");
		} else {
			aFUA.addCode("try {\n");
			// The parameter page names the database function and repeats the three expression
			// values, which are evaluated when the generated code runs.
			aFUA.addCode("   ParameterPage ciParamPage = new ParameterPage();\n");
			aFUA.addCode("   ciParamPage.put(\"RDBFunction\", \"RDB-Delete\");\n");
			aFUA.addCode("   ciParamPage.put(\"ClassName\", " + classname + ");\n");
			aFUA.addCode("   ciParamPage.put(\"RequestType\", " + requesttype + ");\n");
			aFUA.addCode("   ciParamPage.put(\"Access\", " + access + ");\n"); 
			// A new page carries the current step page under pyObject, and it is queued together
			// with the parameter page.
			aFUA.addCode("   ClipboardPage primPage = tools.createPage(\"Code-Pega-Child\", \"\");\n");
			aFUA.addCode("   ClipboardPage objPage = tools.getStepPage();\n");
			aFUA.addCode("   primPage.putObject(\"pyObject\", objPage);\n");
			aFUA.addCode("   Object o = tools.getRequestor().queueBatchActivity(\"Rule-RDB-SQL\", \"ChildInvoke\", ciParamPage, primPage);\n");
			// A null result from queueBatchActivity and any exception during setup both add the
			// same failure status, so no exception escapes the generated block.
			aFUA.addCode("   if (o==null) {\n");
			aFUA.addCode("      tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: child requestor not created\", null);\n");
			aFUA.addCode("   }\n");
			aFUA.addCode("}\n");
			aFUA.addCode("catch(Exception e) {\n");
			aFUA.addCode("   tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: child requestor not created\", null);\n");
			aFUA.addCode("}\n");

		}

	}

}
