/*
 * Emits code that marks the current flow as ended by setting pxThread.pxCurrentFlowEnd to true
 * through the step page, and throws InvalidReferenceException when myStepPage is null at runtime.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodFlowEnd implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION   = ModuleVersion.register("$Id: MethodFlowEnd.java 0 2019-10-10 14:59:02Z - $");

    public MethodFlowEnd()
    {
    }

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;

        aFUA.addCode("if (myStepPage == null) {\n");
        // The step's pyStepsObjectName is quoted into the message at generation time, so a step
        // defined on MyWork reports MyWork in the error.
        aFUA.addCode("throw new InvalidReferenceException(" + StringUtils.quote(aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName")) + ", \"this step page does not exist and cannot be used\");\n");
        aFUA.addCode("}\n");
        aFUA.addCode("else {myStepPage.getProperty(\"pxThread.pxCurrentFlowEnd\").setValue(true);\n");
        aFUA.addCode("}\n");
    }
}
