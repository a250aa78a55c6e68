/*
 * Generates Java source for an activity step that opens one record through openRDB and binds it as
 * the step page. Repeated steps are flagged first. Required parameters and the OpenClass literal
 * are checked before RequestType, Access and OpenClass are resolved into code expressions. Next,
 * the method marks that the consolidated block must end and asks ActivityUtilityMethods for the
 * page names to create and bind. Without RunInParallel, the generated code creates the step page,
 * copies the opened record into it, then either binds it or records a "not found" failure. With
 * RunInParallel, it queues a child batch activity instead.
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

public class MethodRdbOpen implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION   = ModuleVersion.register("$Id: MethodRdbOpen.java 0 2019-10-10 14:59:03Z - $");

    @Override
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        Assembler aFUA = aContext.mFUA;
        String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
        // Any non-null repeat type adds a message on the step definition. Generation is not
        // stopped by it.
        if (repeatType != null)
        {
            aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage(
                    "MethodNotAllowedWithRepeat\tRDB-Open");
        }
        boolean isMissingReqParam = false;

        if (aContext.mFUA.isEditing())
        {
            if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext,
                    aContext.mCurrentStepContext.mStepMethodName))
            {
                isMissingReqParam = true;
            }
        }
        ClipboardProperty requestTypeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RequestType");
        String requesttype = requestTypeRef.getStringValue();
        ClipboardProperty accessRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Access");
        String access = accessRef.getStringValue();

        ClipboardProperty classNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("OpenClass");
        String classname = classNameRef.getStringValue();
        // Validation comes before expression resolution here, so an invalid class or missing
        // parameter returns before getStringForExpression runs on any of the three values.
        if (!aFUA.validateLiteralClassName(classNameRef, classname) || isMissingReqParam)
        {
            return;
        }
        CodeGenerator requestCode = aFUA.getStringForExpression(requesttype, requestTypeRef, false, true);
        requesttype = requestCode.getTertiary();
        CodeGenerator accessCode = aFUA.getStringForExpression(access, accessRef, false, true);
        access = accessCode.getTertiary();
        CodeGenerator openClassCode = aFUA.getStringForExpression(classname, classNameRef, false, true);
        classname = openClassCode.getTertiary();
        if (aFUA.isEditing())
        {
            ActivityUtilityMethods.verifyConnectRuleExists(aContext, classname, requestTypeRef, requesttype, access);
        }

        ClipboardProperty runInParallelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RunInParallel");
        String sParallel = runInParallelRef.getStringValue();
        String sParallelVal = (new Boolean(StringUtils.interpretBoolean(sParallel))).toString();
        // Set before either branch, so the parallel path also ends the consolidated block.
        aContext.mMustEndConsolidatedBlock = true;
        // Element 0 is the page name used to create the step page. Element 1 is the name later
        // passed to setStepPage.
        String[] stepNames = ActivityUtilityMethods.generateStepPageReference(aContext);
        String createPageName = stepNames[0];
        String stepPageName = stepNames[1];
        if (!"true".equalsIgnoreCase(sParallelVal))
        {
            // Create the step page that receives the opened record
            String pageclass = ActivityUtilityMethods.createStepPageForOpen(aContext, createPageName, classname);

            // openval becomes true only when openRDB returns a non-null page, whose contents then
            // replace myStepPage. A DatabaseException is logged and leaves openval false, so the
            // step ends up marked "not found". A ConnectionException is rethrown as
            // ResourceUnavailableException.
            aFUA.addCode("boolean openval = false;\n\n").append("try {\n").append(
                    "ClipboardPage cp = tools.getDatabase().openRDB(" + pageclass + ", " + requesttype + ", " + access
                            + ", true);\n").append("if (cp != null) {\n").append("myStepPage.replace(cp);\n").append(
                    "openval = true;\n").append("} else {\n").append("openval = false;\n").append("}\n").append(
                    "} catch (ConnectionException ce) {\n").append(
                    "throw new ResourceUnavailableException(\"RDB-Open failed\",ce.getHandler(),ce);\n").append(
                    "} catch (DatabaseException de) {\n").append("oLog.error(\"Error in RDB-Open\", de);\n").append(
                    "}\n");
            // An empty name, or one that is just an empty quoted literal, becomes the Java literal
            // null. For example, a stepPageName of two quote characters produces setStepPage(null,
            // myStepPage).
            if (stepPageName.length() == 0 || stepPageName.equals("\"\""))
            {
                stepPageName = "null";
            }
            // bind the step page if the record was opened, otherwise mark the step as failed
            aFUA.addCode("if (openval == true) {\n").append("pega.setStepPage(").append(stepPageName).append(
                    ", myStepPage);\n").append("} else {\n").append(
                    "tools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Fail: not found\", null);\n").append(
                    "}\n");
        }
        else
        {
            // This path ignores the page names computed above. It hands the current step page and
            // the resolved OpenClass, RequestType and Access to the child activity. A null queue
            // result or any exception becomes a fail status.
            aFUA.addCode("try {\n");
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
        return;
    }

};
