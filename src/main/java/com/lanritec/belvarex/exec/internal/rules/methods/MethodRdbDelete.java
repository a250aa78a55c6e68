/*
 * Generates Java source for an RDB-Delete activity step. It reads the step's RequestType, Access
 * and ClassName parameters and turns each into a Java expression through the assembler. It then
 * emits either an inline deleteRDB call or code that queues a batch activity in a child requestor,
 * chosen by the RunInParallel parameter. While editing, a missing required parameter or a class
 * name that fails validateLiteralClassName suppresses all output. The emitted text assumes tools,
 * oLog and the named exception and page types are in scope where the code is compiled.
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

public class MethodRdbDelete implements ExecuteStepMethod {
    private static final String VERSION = ModuleVersion.register("$Id: MethodRdbDelete.java 43616 2013-01-14 16:49:12Z jdoe $");

    /**
     * Generates code that deletes an instance through an RDB connect rule,
     * either directly or in a child requestor.
     */
    @Override
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        final Assembler aFUA = aContext.mFUA;
        CodeGenerator requestCode;
        CodeGenerator accessCode;
        CodeGenerator classNameCode;

        // Only set while editing; otherwise it stays false and only the class-name check can skip
        // generation. Unlike the other step methods, a validation failure does not return early,
        // so RequestType and Access are still resolved before the skip.
        boolean isMissingReqParam = false;
        if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) {
            isMissingReqParam = true;
        }

        ClipboardProperty requestTypeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RequestType");
        String requesttype = requestTypeRef.getStringValue();
        requestCode = aFUA.getStringForExpression(requesttype, requestTypeRef, false, true);
        // getTertiary gives the Java expression text that is spliced verbatim into the generated
        // call, so the same string is used by both the inline and the child-requestor branches.
        requesttype = requestCode.getTertiary();

        ClipboardProperty accessRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Access");
        String access = accessRef.getStringValue();
        accessCode = aFUA.getStringForExpression(access, accessRef, false, true);
        access = accessCode.getTertiary();

        ClipboardProperty classNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ClassName");
        String classname = classNameRef.getStringValue();
        // When this test fails the step emits no code at all, not even an error comment.
        if (aFUA.validateLiteralClassName(classNameRef, classname) && !isMissingReqParam) {
            classNameCode = aFUA.getStringForExpression(classname, classNameRef, false, true);
            classname = classNameCode.getTertiary();

            if (aFUA.isEditing()) {
                // The connect-rule check runs on the resolved expressions, so it sees the same
                // class name, request type and access that the generated code will use.
                ActivityUtilityMethods.verifyConnectRuleExists(aContext, classname, requestTypeRef, requesttype, access);
            }

            /** Support Concurrent execution in child requestor **/
            ClipboardProperty runInParallelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RunInParallel");
            String sParallel = runInParallelRef.getStringValue();
            // The parameter is normalised to "true" or "false" through interpretBoolean. Any value
            // it does not read as true takes the inline path.
            String sParallelVal = new Boolean(StringUtils.interpretBoolean(sParallel)).toString();
            if (!"true".equalsIgnoreCase(sParallelVal)) {
                // In inline mode a ConnectionException becomes ResourceUnavailableException and
                // propagates. A DatabaseException is logged and reported as a step failure.
                aFUA.addCode("try {\n")
                        .append("tools.getDatabase().deleteRDB(" + classname + ", " + requesttype + ", " + access + ", false);\n")
                        .append("} catch (ConnectionException ce) {\n")
                        .append("throw new ResourceUnavailableException(\"RDB-Delete failed\",ce.getHandler(),ce);\n")
                        .append("} catch (DatabaseException de) {\n")
                        .append("oLog.error(\"Error in RDB-Delete\", de);\n")
                        .append("tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Error in RDB-Delete\", null);\n")
                        .append("}\n");
            }
            else {
                // Concurrent execution in a child requestor
                aFUA.addCode("try {\n");
                // The parameter page carries the function name plus the three resolved
                // expressions, so the queued ChildInvoke activity receives everything needed to
                // repeat the delete.
                aFUA.addCode("   ParameterPage ciParamPage = new ParameterPage();\n");
                aFUA.addCode("   ciParamPage.put(\"RDBFunction\", \"RDB-Delete\");\n");
                aFUA.addCode("   ciParamPage.put(\"ClassName\", " + classname + ");\n");
                aFUA.addCode("   ciParamPage.put(\"RequestType\", " + requesttype + ");\n");
                aFUA.addCode("   ciParamPage.put(\"Access\", " + access + ");\n");
                // The current step page is stored under pyObject on a fresh page, which becomes
                // the primary page handed to the child.
                aFUA.addCode("   ClipboardPage primPage = tools.createPage(\"Code-Pega-Child\", \"\");\n");
                aFUA.addCode("   ClipboardPage objPage = tools.getStepPage();\n");
                aFUA.addCode("   primPage.putObject(\"pyObject\", objPage);\n");
                aFUA.addCode("   Object o = tools.getRequestor().queueBatchActivity(\"Rule-RDB-SQL\", \"ChildInvoke\", ciParamPage, primPage);\n");
                // A null result and any exception both only add a fail status. Unlike the inline
                // path, no exception propagates, so the activity continues after a failed
                // queueing.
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
}
