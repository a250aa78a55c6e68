/*
 * Generates code that removes a flow's assignment. It resolves the FlowName parameter, looks up
 * that entry of .pxFlow on the step page, and checks that the entry is a flow page with an
 * assignment key. If so, it opens the assignment from the database and deletes it. Open and delete
 * failures are logged, not thrown, and history code for myStepPage is appended after the block. In
 * editing mode, missing required parameters end generation.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

public class MethodFlowRemove implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION   = ModuleVersion.register("$Id: MethodFlowRemove.java 0 2019-10-10 14:59:02Z - $");

    public MethodFlowRemove()
    {
    }

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        Assembler aFUA = aContext.mFUA;
        if (aContext.mFUA.isEditing())
        {
            boolean isSet = ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName);
            if (isSet == false)
            {
                return;
            }
        }

        ClipboardProperty flowNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("FlowName");
        String flowNameText = flowNameRef.getStringValue();
        // The tertiary text of the parsed expression replaces the raw value and is placed between
        // the parentheses of the .pxFlow subscript in the emitted page name.
        CodeGenerator flowNameTextValue = aFUA.getStringForExpression(flowNameText, flowNameRef, true);
        flowNameText = flowNameTextValue.getTertiary();

        aFUA.addCode("ClipboardPage thisFlowPage = myStepPage.getPage(\".pxFlow(" + flowNameText + ")\");\n");
        // A page of any other class makes the generated method return false at once, so the
        // surrounding generated method must return boolean.
        aFUA.addCode("if (!thisFlowPage.getClassName().equalsIgnoreCase(\"Embed-PegaEPRO-FlowPage\"))\n");
        aFUA.addCode("{\n");
        aFUA.addCode("// Insert Debug Code (\"Trying to set Flow-Remove to a non-flow page.\");\n");
        aFUA.addCode("return false;\n");
        aFUA.addCode("}\n");
        aFUA.addCode("String assignHandle = thisFlowPage.getString(\"pxAssignmentKey\");\n");
        // A blank assignment key leaves only a placeholder comment; open and delete run only for a
        // non-blank key.
        aFUA.addCode("if (assignHandle.equals(\"\"))\n");
        aFUA.addCode("{\n");
        aFUA.addCode("// Insert Debug Code (\"Assign Key of this flow record is Blank.\");\n");
        aFUA.addCode("}\n");
        aFUA.addCode("else {\n");

        aFUA.addCode("ClipboardPage assignPage = null;\n");
        aFUA.addCode("try {\n");
        // If open throws, assignPage stays null and the null branch below skips the delete.
        aFUA.addCode("assignPage = tools.getDatabase().open(assignHandle, false);\n");
        aFUA.addCode("} catch (PRException pre) {\n oLog.error(\"Flow-Remove: database open failed.\", pre);\n }\n");
        aFUA.addCode("if (assignPage == null) {\n");
        aFUA.addCode("// Insert Debug Code (\"Assignment Page of this flow record is null.\");\n");
        aFUA.addCode("}\n");
        aFUA.addCode("else {\n");
        aFUA.addCode("try {\n");
        aFUA.addCode("tools.getDatabase().delete(assignPage, true);\n");

        aFUA.addCode("} catch (PRException pre) {\n oLog.error(\"Flow-Remove: database delete failed.\", pre);\n }\n");
        aFUA.addCode("}\n");
        aFUA.addCode("}\n");

        // History code sits after all the closing braces, so it runs on every path except the
        // early return false.
        ActivityUtilityMethods.buildAddHistoryCode(aFUA, "myStepPage");
    }
}
