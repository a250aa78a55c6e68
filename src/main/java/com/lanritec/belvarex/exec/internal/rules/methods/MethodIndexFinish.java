/*
 * Appends one fixed warning comment to the assembler's code and does nothing else, so the step
 * contributes no executable statement; no parameters are read and no edit-time validation runs.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * "Index-Finish" step-method on development activities.
 * 
 */
public class MethodIndexFinish implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodIndexFinish.java 0 2019-10-10 14:59:02Z - $");

  public MethodIndexFinish()
  {
    // nothing to construct, just define the constructor
  }

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;
    // The trailing newline keeps the next generated statement on its own line.
    aFUA.addCode("// Warning: Index-Finish not currently implemented in BelvaRex v3\n");
    return;
  }

}
