/*
 * Generates code for a step that marks the current flow as ended. The emitted code throws
 * InvalidReferenceException, naming the step's page object, when myStepPage is null. Otherwise it
 * sets pxThread.pxCurrentFlowEnd on the step page to true. No parameter validation runs before the
 * code is emitted.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodFlowEnd implements ExecuteStepMethod
{

    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION =
            ModuleVersion.register("$Id: MethodFlowEnd.java,v 1.9 2007/03/22 19:36:23 devuser Exp $");

    public MethodFlowEnd()
    {
    }

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;

        aFUA.addCode ("if (myStepPage == null) {\n");
        aFUA.addCode(new StringBuffer().append("throw new InvalidReferenceException(").
                append(StringUtils.quote(aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName"))).
                append(", \"this step page does not exist and cannot be used\");\n").toString());
        aFUA.addCode ("}\n");
        aFUA.addCode ("else {myStepPage.getProperty(\"pxThread.pxCurrentFlowEnd\").setValue(true);\n");
        aFUA.addCode ("}\n");
    }

}
