/*
 * Produces no runtime behaviour for a Page-Clear-Errorlist step: it only writes a warning comment
 * into the generated code, so the step page's error list is left untouched.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodPageClearErrorlist implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodPageClearErrorlist.java,v 1.8 2006/04/26 21:10:19 jdoe Exp $");

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;
    aFUA.addCode("// Warning: Page-Clear-Errorlist not currently"
	       + "supported in BelvaRex v3\n");
  }
}
