/*
 * Generates Java source for an activity step that calls deleteRDB on the runtime database.
 * executeActivityMethod reads the step's RequestType, Access and ClassName parameters and turns
 * each into a code expression with the assembler's getStringForExpression. In editing mode it also
 * checks the required parameters and looks for a matching connect rule. The RunInParallel
 * parameter then picks one of two outputs: a direct deleteRDB call, or code that queues a child
 * batch activity to do the delete.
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

public class MethodRdbDelete implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    /**
     * Registered with ModuleVersion when the class is initialised, so the id string is recorded
     * before any step is generated.
     */
    public static final String VERSION   = ModuleVersion.register("$Id: MethodRdbDelete.java 0 2019-10-10 14:59:03Z - $");

    @Override
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        Assembler aFUA = aContext.mFUA;
        boolean isMissingReqParam = false;

        // Required parameters are only checked in editing mode. A failure only sets the flag here,
        // so RequestType and Access are still resolved, and any messages attached, before the
        // early return below.
        if (aContext.mFUA.isEditing())
        {
            if ( !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName) )
            {
                isMissingReqParam = true;
            }
        }
        ClipboardProperty requestTypeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RequestType");
        String requesttype = requestTypeRef.getStringValue();
        // getTertiary supplies the expression text that is pasted verbatim into the generated
        // calls below, so it must already be valid Java source.
        CodeGenerator requestCode = aFUA.getStringForExpression(requesttype, requestTypeRef, false, true);
        requesttype = requestCode.getTertiary();
        ClipboardProperty accessRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Access");
        String access = accessRef.getStringValue();
        CodeGenerator accessCode = aFUA.getStringForExpression(access, accessRef, false, true);
        access = accessCode.getTertiary();

        ClipboardProperty classNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ClassName");
        String classname = classNameRef.getStringValue();
        // An invalid literal class name, or a missing required parameter, ends the step with no
        // code emitted. Outside editing mode the flag stays false, so only the class name check
        // can stop generation.
        if ( !aFUA.validateLiteralClassName(classNameRef, classname) || isMissingReqParam)
        {
            return;
        }
        CodeGenerator classNameCode = aFUA.getStringForExpression(classname, classNameRef, false, true);
        classname = classNameCode.getTertiary();

        if (aFUA.isEditing())
        {
            // Only checked in editing mode, after the class name has been resolved. The
            // RequestType property is passed so that any problem can be reported on it.
            ActivityUtilityMethods.verifyConnectRuleExists(aContext, classname, requestTypeRef, requesttype, access);

        }


        ClipboardProperty runInParallelRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RunInParallel");
        String sParallel = runInParallelRef.getStringValue();
        // interpretBoolean is wrapped and turned back into text, so sParallelVal is always exactly
        // "true" or "false", whatever spelling the parameter used.
        String sParallelVal = (new Boolean(StringUtils.interpretBoolean(sParallel))).toString();
        if (!"true".equalsIgnoreCase(sParallelVal))
        {
            // In the generated code a ConnectionException is rethrown as
            // ResourceUnavailableException and aborts the activity. A DatabaseException is only
            // logged, so the step is not marked as failed.
            aFUA.addCode("try {\n").append(
                    "tools.getDatabase().deleteRDB(" + classname + ", " + requesttype + ", " + access + ", false);\n")
                    .append("} catch (ConnectionException ce) {\n")
                    .append(
                            "throw new ResourceUnavailableException(\"RDB-Delete failed\",ce.getHandler(),ce);\n")
                    .append("} catch (DatabaseException de) {\n").append("oLog.error(\"Error in RDB-Delete\", de);\n")
                    .append("}\n");
        }
        else
        {
            // Packs the function name and the three resolved expressions into a parameter page and
            // queues a child batch activity with the current step page. A null result or any
            // exception adds a fail status instead of throwing, so the calling activity keeps
            // running.
            aFUA.addCode("try {\n");
            aFUA.addCode("   ParameterPage ciParamPage = new ParameterPage();\n");
            aFUA.addCode("   ciParamPage.put(\"RDBFunction\", \"RDB-Delete\");\n");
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
