/*
 * Generates one fixed line of Java that clears the statistics held by the current thread's PAL
 * object. The step reads no parameters and does no validation, so every call emits the same text.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * This class represents the step method Performance-Data-Clear.
 * Clears all of the performance stats.
 */
public class MethodPerformanceDataClear implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: MethodPerformanceDataClear.java,v 1.7 2006/04/26 21:10:24 dev3 Exp $");

  public MethodPerformanceDataClear()
  {
  }

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    aFUA.addCode("tools.getThread().getPAL().clearStats();\n");
  }

}
