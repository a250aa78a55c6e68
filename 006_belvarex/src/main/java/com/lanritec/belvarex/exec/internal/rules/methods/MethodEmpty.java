/*
 * Emits one Java comment line into the step's generated code, so a step using this method adds no
 * runtime behavior; no step parameters are read or validated.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodEmpty implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION   = ModuleVersion.register("$Id: MethodEmpty.java 0 2019-10-10 14:59:02Z - $");

    public MethodEmpty()
    {
    }

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;
        // The trailing newline makes sure code appended by the next step starts on its own line.
        aFUA.addCode("//this is an empty method and it's used mostly with placeholder activities\n");
    }
}
