/*
 * Emits Java source for an RDB-Open activity step into the first-use assembler. The generated code
 * either opens the row inline or queues a child requestor that performs the open in parallel. The
 * request type, access and open class parameters are each turned into Java expression text by the
 * translator helper, and that text is spliced into the generated calls. The RunInParallel flag
 * picks the branch, and only the inline branch creates a step page and registers it on success. A
 * step inside a repeat is flagged as an error on the step definition, but its code is still
 * generated.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodRdbOpen implements ExecuteStepMethod {

	public static final String COPYRIGHT     = "Copyright (c) 2003  Example Software Inc.";
	public static final String VERSION       = ModuleVersion.register("$Id: MethodRdbOpen.java,v 1.23 2006/04/26 21:10:20 devuser Exp $");

	public void executeActivityMethod (ActivityAssemblerContext aContext) {
		FirstUseAssembler aFUA = aContext.mFUA;

    String	repeatType	= aContext.mCurrentStepContext.mRepeatTypeName;
    
    // A non-null repeat type means the step runs inside an iteration. The message goes on the
    // activity-name property of the step definition, and generation carries on regardless.
    if (repeatType != null)
    {
    	aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("MethodNotAllowedWithRepeat\tRDB-Open");
    }
    
    ClipboardProperty requestTypeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RequestType");
    String requesttype = requestTypeRef.getStringValue();
    
    // getTertiary() yields Java expression text, not a plain value, so it is concatenated directly
    // into the generated calls below and is evaluated only when the generated activity runs.
    GeneratedCode requestCode = FUAJavaGenerateHelper.getStringForExpression(requesttype, requestTypeRef, aFUA, false);
    requesttype = requestCode.getTertiary();
    
    ClipboardProperty accessRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Access");
    String access = accessRef.getStringValue();
    
    GeneratedCode accessCode = FUAJavaGenerateHelper.getStringForExpression(access, accessRef, aFUA, false);
    access = accessCode.getTertiary();
    
    ClipboardProperty classNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("OpenClass");
    String classname = classNameRef.getStringValue();
    
    GeneratedCode openClassCode = FUAJavaGenerateHelper.getStringForExpression(classname, classNameRef, aFUA, false);
    classname = openClassCode.getTertiary();
    
    ClipboardProperty runInParallelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RunInParallel");
    String sParallel = runInParallelRef.getStringValue();
    // Passing the flag through interpretBoolean and then Boolean.toString turns any value it
    // accepts into exactly "true" or "false", so the check below needs no further parsing.
    String sParallelVal = (new Boolean(StringUtils.interpretBoolean(sParallel))).toString();

    // This is set before either branch is emitted, so it applies to inline and parallel generation
    // alike.
    aContext.mMustEndConsolidatedBlock = true;
		
    // Element 0 is the name used to create the step page, and element 1 is the name under which
    // the page is later registered with setStepPage.
    String[] stepNames = ActivityUtilityMethods.generateStepPageReference(aContext);
    String createPageName = stepNames[0];
    String stepPageName = stepNames[1];
    if (!("true".equalsIgnoreCase(sParallelVal))) {
      // Standard behavior
      String pageclass = ActivityUtilityMethods.createStepPageForOpen(aContext, createPageName, classname);

      // In the generated code, openval stays false when openRDB returns null and also when it
      // throws DatabaseException, which is only logged. Both cases therefore end in the "not
      // found" failure emitted below, while a ConnectionException escapes the step as
      // ResourceUnavailableException.
      aFUA.addCode("boolean openval = false;\n\n")
      // Store the value returned
      .append("try {\n")
      .append("ClipboardPage cp = tools.getDatabase().openRDB(" + pageclass + ", " + requesttype + ", " + access + ", true);\n")
      .append("if (cp != null) {\n")
      .append("myStepPage.replace(cp);\n")
      .append("openval = true;\n")
      .append("} else {\n")
      .append("openval = false;\n")
      .append("}\n")
      .append("} catch (ConnectionException ce) {\n")
      .append("throw new ResourceUnavailableException(\"RDB-Open failed\",ce.getHandler(),ce);\n")
      .append("} catch (DatabaseException de) {\n")
      .append("oLog.error(\"Error in RDB-Open\", de);\n")
      .append("}\n");

      // An empty name and the two-character generated literal for an empty string both mean the
      // step page has no name, so setStepPage receives the null literal.
      if (stepPageName.length() == 0 ||
          stepPageName.equals("\"\"")) {
        stepPageName = "null";
      }

      aFUA.addCode("if (openval == true) {\n")
      .append("pega.setStepPage(").append(stepPageName).append(", myStepPage);\n")
      .append("} else {\n")
      .append("tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: not found\", null);\n")
      .append("}\n");
    } else {
      // Queue a child requestor executing the Rule-RDB-SQL activity
      aFUA.addCode("try {\n");
      // This branch creates no step page and does not wait for the child. It sends the class,
      // request type and access as parameters, and the current step page travels as pyObject on a
      // new primary page. A null return from queueBatchActivity and any exception both set the
      // same failure status.
      aFUA.addCode("   ParameterPage ciParamPage = new ParameterPage();\n");
      aFUA.addCode("   ciParamPage.put(\"RDBFunction\", \"RDB-Open\");\n");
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
