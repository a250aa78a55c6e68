/*
 * Handles the index-setting step without translating any of its parameters: it writes one fixed
 * warning comment line into the generated Java and returns.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 *
 * this reserved step is not implemented; it only generates a warning comment
 *
 */
public class MethodPropertySetIndex implements ExecuteStepMethod
{
  static public final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public final static String VERSION = ModuleVersion.register ("$Id: MethodPropertySetIndex.java 0 2019-10-10 14:59:03Z - $");

  @Override
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;
    // There is no editing check and no parameter validation here, so the warning is emitted for
    // every such step the assembler processes.
    aFUA.addCode("// Warning: Property-Set-Index currently unsupported in BelvaRex v3\n");
  }
}
