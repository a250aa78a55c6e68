/*
 * Emits Java source for an RDB-Save step, which either calls saveRDB inline or queues a child
 * requestor to run the save. The request type, access and class name parameters are each converted
 * by the translator helper into Java expression text and spliced into the generated code.
 * RunInParallel selects the branch. Unlike RDB-Open, this step checks no repeat, creates no step
 * page and leaves the assembler's consolidated-block flag untouched.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodRdbSave implements ExecuteStepMethod {

	public static final String COPYRIGHT     = "Copyright (c) 2003  Example Software Inc.";
	public static final String VERSION       = ModuleVersion.register("$Id: MethodRdbSave.java,v 1.19 2006/04/26 21:10:25 devuser Exp $");

	public void executeActivityMethod (ActivityAssemblerContext aContext) {
		FirstUseAssembler aFUA = aContext.mFUA;

    ClipboardProperty requestTypeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RequestType");
    String requesttype = requestTypeRef.getStringValue();
    
    // getTertiary() returns expression source text, so the generated saveRDB call receives what
    // the parameter evaluates to at run time, not the raw parameter string.
    GeneratedCode requestCode = FUAJavaGenerateHelper.getStringForExpression(requesttype, requestTypeRef, aFUA, false);
    requesttype = requestCode.getTertiary();
    
    ClipboardProperty accessRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Access");
    String access = accessRef.getStringValue();
    
    GeneratedCode accessCode = FUAJavaGenerateHelper.getStringForExpression(access, accessRef, aFUA, false);
    access = accessCode.getTertiary();
    
    ClipboardProperty classNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ClassName");
    String classname = classNameRef.getStringValue();
    
    GeneratedCode classNameCode = FUAJavaGenerateHelper.getStringForExpression(classname, classNameRef, aFUA, false);
    classname = classNameCode.getTertiary();
    
    ClipboardProperty runInParallelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RunInParallel");
    String sParallel = runInParallelRef.getStringValue();
    // interpretBoolean normalizes the flag, and Boolean.toString then gives exactly "true" or
    // "false" for the case-insensitive check below.
    String sParallelVal = (new Boolean(StringUtils.interpretBoolean(sParallel))).toString();
    
    // A DatabaseException is logged and marks the step as failed; a
    // ConnectionException is rethrown as ResourceUnavailableException.
    if (!("true".equalsIgnoreCase(sParallelVal))) {
      // Standard behavior
      aFUA.addCode("try {\n")
      .append("tools.getDatabase().saveRDB(" + classname + ", " + requesttype + ", " + access + ", true);\n")
      .append("} catch (ConnectionException ce) {\n")
      .append("throw new ResourceUnavailableException(\"RDB-Save failed\",ce.getHandler(),ce);\n")
      .append("} catch (DatabaseException de) {\n")
      .append("oLog.error(\"Error in RDB-Save\", de);\n")
      .append("tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: RDB-Save failed\", null);\n")
      .append("}\n");
    } else {
      // Queue a child requestor executing the Rule-RDB-SQL activity
      aFUA.addCode("try {\n");
      // RDBFunction set to "RDB-Save" tells the shared child activity which operation to run, and
      // the current step page goes along as pyObject on a fresh primary page. Queueing does not
      // wait: success here only means a requestor object came back, not that the save finished.
      aFUA.addCode("   ParameterPage ciParamPage = new ParameterPage();\n");
      aFUA.addCode("   ciParamPage.put(\"RDBFunction\", \"RDB-Save\");\n");
      aFUA.addCode("   ciParamPage.put(\"ClassName\", " + classname + ");\n");
      aFUA.addCode("   ciParamPage.put(\"RequestType\", " + requesttype + ");\n");
      aFUA.addCode("   ciParamPage.put(\"Access\", " + access + ");\n");
      aFUA.addCode("   ClipboardPage primPage = tools.createPage(\"Code-Pega-Child\", \"\");\n");
      aFUA.addCode("   ClipboardPage objPage = tools.getStepPage();\n");
      aFUA.addCode("   primPage.putObject(\"pyObject\", objPage);\n");
      aFUA.addCode("   Object o = tools.getRequestor().queueBatchActivity(\"Rule-RDB-SQL\", \"ChildInvoke\", ciParamPage, primPage);\n");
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
