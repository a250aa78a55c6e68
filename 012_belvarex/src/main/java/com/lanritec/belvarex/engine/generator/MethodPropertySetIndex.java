package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 *  Contains the code generator for the Property-Set-Index step method
 */
public class MethodPropertySetIndex implements ExecuteStepMethod {
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";
  
  /** Version Details */
  public static final String VERSION = ModuleVersion.register("$Id: MethodPropertySetIndex.java,v 1.8 2006/04/26 21:10:26 devuser Exp $");

  /**
   *  Generates only a warning, since this method is not supported
   *
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext) {
    // Only a comment is emitted, so the generated activity compiles but the step does nothing at
    // run time; no parameters of the step are read.
    FirstUseAssembler aFUA = aContext.mFUA;

    aFUA.addCode("// Warning: Property-Set-Index currently unsupported in BelvaRex v3\n");
  }

}
