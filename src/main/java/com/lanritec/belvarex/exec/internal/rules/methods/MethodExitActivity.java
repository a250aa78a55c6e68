/*
 * Flags the context so the current consolidated block of generated code is closed after this step,
 * and emits an assignment of the sentinel "***" to nextBlock.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodExitActivity implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION   = ModuleVersion.register("$Id: MethodExitActivity.java 0 2019-10-10 14:59:02Z - $");

    public MethodExitActivity()
    {
    }

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;
        // Setting this flag keeps later step code from being appended to the block that contains
        // the exit.
        aContext.mMustEndConsolidatedBlock = true;
        aFUA.addCode("nextBlock = \"***\";\n");
    }
}
