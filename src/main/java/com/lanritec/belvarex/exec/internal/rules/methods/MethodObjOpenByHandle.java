/*
 * Emits Java source for an Obj-Open-By-Handle step. The InstanceHandle and LockInfoPage parameters
 * are resolved to Java expressions, and Lock, ReleaseOnCommit and CheckSecondaryStorage become
 * literal booleans. These are all passed to objOpenByHandle inside a generated try/catch. The
 * generated code replaces myStepPage only when the call returns a non-null page, and it logs a
 * DatabaseException rather than rethrowing it.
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

/**
 * Generate java code for the Obj_Open_by_handle method
 *
 */

public class MethodObjOpenByHandle implements ExecuteStepMethod
{
        // Version info
    private final static String VERSION = ModuleVersion.register
        ("$Id: MethodObjOpenByHandle.java 50199 2013-03-28 21:49:29Z devtwo $");

    public void executeActivityMethod(
        ActivityAssemblerContext aContext
    )
    {
        Assembler aFUA = aContext.mFUA;

        // As with the other open step, required parameters are checked only while editing.
        if ((aContext.mFUA.isEditing()) &&
            (!ActivityUtilityMethods.validateRequiredMethodParameters
                 (aContext, aContext.mCurrentStepContext.mStepMethodName))) {
            return;
        }

        String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
        // There is no system-page check here; a repeat is reported and generation continues.
        if (repeatType != null) {
            aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzMethodNotAllowedWithRepeat\tObj-Open-By-Handle");
        }

        aContext.mMustEndConsolidatedBlock = true;

        //
        //  Parse Parameters
        //

        String[] stepNames = ActivityUtilityMethods.generateStepPageReference(aContext);
        // Only the step page reference at index 1 is used, since this method creates no page.
        String stepPageName = stepNames[1];

        ClipboardProperty propInsHandle = aContext.mCurrentStepContext.mStepNamedParm.getProperty("InstanceHandle");
        String sInsHandle = propInsHandle.getStringValue();
        // The tertiary form is the Java expression pasted unchanged as the first argument of the
        // generated call.
        CodeGenerator gcEvalInsHandle = aFUA.getStringForExpression(sInsHandle, propInsHandle, true, true);
        String sEvalInsHandle = gcEvalInsHandle.getTertiary();

        ClipboardProperty propLockInfoPage = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LockInfoPage");
        String sLockInfoPageValue = propLockInfoPage.getStringValue();
        // Unlike Obj-Open, the lock-info page is resolved with the fourth flag set as well.
        CodeGenerator gcLockInfoPageName = aFUA.getStringForExpression(sLockInfoPageValue, propLockInfoPage, true, true);
        String sLockInfoPageName = gcLockInfoPageName.getTertiary();

        ClipboardProperty propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Lock");
        String sLock = StringUtils.interpretBoolean(propParam.toString()) + "";

        propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ReleaseOnCommit");
        String sReleaseOnCommit = StringUtils.interpretBoolean(propParam.toString()) + "";

        // A release on commit without a lock is refused before any code is emitted. The message is
        // attached to ReleaseOnCommit, which propParam points to at this moment.
        if (sLock.equals("false") && sReleaseOnCommit.equals("true")) {
            propParam.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzRelease On Commit Not Allowed");
            return;
        }

        propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("CheckSecondaryStorage");
        // Read only after the lock check passes and never validated itself; it becomes the last
        // argument of the call.
        String sCheckSecondaryStorage = StringUtils.interpretBoolean(propParam.toString()) + "";


        aContext.mFUA.addCode("// Obj-Open-By-Handle\n");
        aContext.mFUA.addCode("try {\n");
        // Going through temp keeps the previous myStepPage when nothing is opened: a null return
        // leaves the old page in place for later steps.
        aContext.mFUA.addCode("\tClipboardPage temp = objOpenByHandle(").append(sEvalInsHandle).append(", ").append(stepPageName).append(", ").append(sLockInfoPageName).append(", ").append(sLock).append(", ").append(sReleaseOnCommit).append(", ").append(sCheckSecondaryStorage).append(");\n");
        aContext.mFUA.addCode("\tif(temp != null)\n");
        aContext.mFUA.addCode("\t\tmyStepPage = temp;\n");
        aContext.mFUA.addCode("} catch (DatabaseException dbEx) {\n");
        aContext.mFUA.addCode("\toLog.error(\"Error in Obj-Open-By-Handle\", dbEx);\n");
        aContext.mFUA.addCode("}");
    }
}
