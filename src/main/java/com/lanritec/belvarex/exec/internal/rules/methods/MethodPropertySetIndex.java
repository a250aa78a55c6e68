package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Handles the Property-Set-Index method, which produces no executable code.
 */
public class MethodPropertySetIndex implements ExecuteStepMethod
{
  /**The Version Identifier - Source Control Tools set this*/
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion
      .register("$Id: MethodPropertySetIndex.java 596 2009-10-05 15:57:42Z DevUserG $");

/**
   * This is the default Constructor.
   * 
   */
  public MethodPropertySetIndex()
  {
  }

  /**
   * Property-Set-Index is unsupported; only a warning comment is generated.
   * 
   * @param aContext - the current context BelvaRex data structure.
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    // Only a Java comment is emitted, so the step does nothing at run time.
    aFUA.addCode("// Warning: Property-Set-Index currently unsupported in BelvaRex v3\n");
  }
}
