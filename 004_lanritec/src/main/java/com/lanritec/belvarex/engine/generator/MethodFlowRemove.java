/*
 * Generates code for a step that removes a flow from the step page. The emitted code finds the
 * flow page under .pxFlow using the FlowName parameter, opens the assignment named by its
 * pxAssignmentKey, and deletes it. It then adds history through a shared helper. Parameters are
 * validated only while editing. Failures to open or delete are logged, and the emitted code
 * carries on. A flow page of any other class makes the emitted code return false.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodFlowRemove implements ExecuteStepMethod
{

    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION =
            ModuleVersion.register("$Id: MethodFlowRemove.java,v 1.14 2006/12/14 23:47:13 devuser Exp $");

    public MethodFlowRemove()
    {
    }

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;
        // The unbraced nested if means validation runs only while editing, and a failed check
        // returns before any code is emitted.
        if(aContext.mFUA.isEditing())
            // check parameters
            if (! ActivityUtilityMethods.validateRequiredMethodParameters
                    (aContext, aContext.mCurrentStepContext.mStepMethodName))
                return;

        ClipboardProperty flowNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty
                ("FlowName");
        String flowNameText = flowNameRef.getStringValue();
        // The flow name's tertiary form from the helper is placed between the parentheses inside
        // the emitted string literal. It therefore becomes part of the page reference text, not a
        // separate Java expression.
        GeneratedCode flowNameTextValue =FUAJavaGenerateHelper.getStringForExpression(flowNameText,flowNameRef, aFUA,true);
        flowNameText = flowNameTextValue.getTertiary();

        aFUA.addCode(new StringBuffer().append("ClipboardPage thisFlowPage = myStepPage.getPage(\".pxFlow(").append(flowNameText).append(")\");\n").toString());
        aFUA.addCode ("if (!thisFlowPage.getClassName().equalsIgnoreCase(\"Embed-PegaEPRO-FlowPage\"))\n");
        aFUA.addCode ("{\n");
        aFUA.addCode ("// Insert Debug Code (\"Trying to set Flow-Remove to a non-flow page.\");\n");
        aFUA.addCode ("return false;\n");
        aFUA.addCode ("}\n");

        aFUA.addCode ("String assignHandle = thisFlowPage.getString(\"pxAssignmentKey\");\n");
        // A blank assignment key skips the database open and delete entirely; the emitted branch
        // holds only a comment.
        aFUA.addCode ("if (assignHandle.equals(\"\"))\n");
        aFUA.addCode ("{\n");
        aFUA.addCode ("// Insert Debug Code (\"Assign Key of this flow record is Blank.\");\n");
        aFUA.addCode ("}\n");
        aFUA.addCode ("else {\n");
        aFUA.addCode ("ClipboardPage assignPage = null;\n");
        aFUA.addCode ("try {\n");
        aFUA.addCode ("assignPage = tools.getDatabase().open(assignHandle, false);\n");
        // If open fails, the exception is logged and assignPage stays null, so the null branch
        // below is taken and nothing is deleted.
        aFUA.addCode ("} catch (PRException pre) {\n oLog.error(\"Flow-Remove: database open failed.\", pre);\n }\n");
        aFUA.addCode ("if (assignPage == null) {\n");
        aFUA.addCode ("// Insert Debug Code (\"Assignment Page of this flow record is null.\");\n");
        aFUA.addCode ("}\n");
        aFUA.addCode ("else {\n");
        aFUA.addCode ("try {\n");
        aFUA.addCode ("tools.getDatabase().delete(assignPage, true);\n");
        aFUA.addCode ("} catch (PRException pre) {\n oLog.error(\"Flow-Remove: database delete failed.\", pre);\n }\n");
        aFUA.addCode ("}\n");
        aFUA.addCode ("}\n");

        // The history code is emitted after the removal block, so at run time it runs on every
        // path except the early return false.
        ActivityUtilityMethods.buildAddHistoryCode(aFUA, "myStepPage");
    }

}
