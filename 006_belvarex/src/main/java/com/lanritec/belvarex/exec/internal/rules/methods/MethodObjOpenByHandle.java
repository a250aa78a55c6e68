/*
 * Assembles the Java source for an Obj-Open-By-Handle activity step. While editing, it validates
 * the required parameters. It flags repeat use and evaluates the InstanceHandle and LockInfoPage
 * expressions to code text. Lock, ReleaseOnCommit and CheckSecondaryStorage are normalized to
 * "true" or "false" literals, and release on commit without a lock is rejected. The emitted try
 * block calls objOpenByHandle and replaces myStepPage only when the result is not null, logging
 * any DatabaseException.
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

public class MethodObjOpenByHandle implements ExecuteStepMethod
{
    public static final String	COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";

    public static final String	VERSION = ModuleVersion.register("$Id: MethodObjOpenByHandle.java 0 2019-10-10 14:59:02Z - $");

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        // The cast assumes mFUA is an Assembler. Any other implementation throws
        // ClassCastException before any validation runs.
        Assembler aFUA = (Assembler)aContext.mFUA;
        if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
            return;

        String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
        if(repeatType != null){
              // The repeat message is recorded, but assembly continues and code is still
              // generated.
              aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzMethodNotAllowedWithRepeat\tObj-Open-By-Handle");
        }

        aContext.mMustEndConsolidatedBlock	= true;
        
        String[]		stepNames		= ActivityUtilityMethods.generateStepPageReference(aContext);
        // Only the quoted step page reference, element 1, is used by this method.
        String			stepPageName	= stepNames[1];

        ClipboardProperty propInsHandle = aContext.mCurrentStepContext.mStepNamedParm.getProperty("InstanceHandle");
        
        String sInsHandle = propInsHandle.getStringValue();
        CodeGenerator gcEvalInsHandle = (CodeGenerator) aFUA.getStringForExpression(sInsHandle, propInsHandle, true, true);
        // getTertiary gives the expression text that becomes the first argument of the generated
        // objOpenByHandle call.
        String sEvalInsHandle = gcEvalInsHandle.getTertiary();

        ClipboardProperty propLockInfoPage = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LockInfoPage");
        String sLockInfoPageValue = propLockInfoPage.getStringValue();
        CodeGenerator gcLockInfoPageName = aFUA.getStringForExpression(sLockInfoPageValue, propLockInfoPage, true, true);
        String sLockInfoPageName = gcLockInfoPageName.getTertiary();
        
        ClipboardProperty propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Lock");
        String sLock = String.valueOf(StringUtils.interpretBoolean(propParam.toString()));
        
        propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ReleaseOnCommit");
        String sReleaseOnCommit = String.valueOf(StringUtils.interpretBoolean(propParam.toString()));
        
        // Lock=false with ReleaseOnCommit=true is rejected, and the message goes on
        // ReleaseOnCommit, the property propParam currently holds.
        if (sLock.equals("false") && sReleaseOnCommit.equals("true")) {
            propParam.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzRelease On Commit Not Allowed");
            return;
        }
        
        // whether to also check secondary storage
        propParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("CheckSecondaryStorage");
        // A missing or unrecognised value still becomes the literal "true" or "false" through
        // String.valueOf.
        String sCheckSecondaryStorage = String.valueOf(StringUtils.interpretBoolean(propParam.toString()));
        
        
        aContext.mFUA.addCode("// Obj-Open-By-Handle\n");
        aContext.mFUA.addCode("try {\n");
        aContext.mFUA.addCode("\tClipboardPage temp = objOpenByHandle(").append(sEvalInsHandle).append(", ").append(stepPageName).append(", ").append(sLockInfoPageName).append(", ").append(sLock).append(", ").append(sReleaseOnCommit).append(", ").append(sCheckSecondaryStorage).append(");\n");
        // When the call returns null, the generated code keeps the earlier myStepPage rather than
        // setting it to null.
        aContext.mFUA.addCode("\tif(temp != null)\n");
        aContext.mFUA.addCode("\t\tmyStepPage = temp;\n");
        aContext.mFUA.addCode("} catch (DatabaseException dbEx) {\n");
        aContext.mFUA.addCode("\toLog.error(\"Error in Obj-Open-By-Handle\", dbEx);\n");
        aContext.mFUA.addCode("}");
    }

}
