package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Java method for a Flow-End method step.
 * The Flow-End method step marks the end of the current flow.
 */

public class MethodFlowEnd implements ExecuteStepMethod
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodFlowEnd.java,v 1.8 2006/04/26 21:10:25 devuser Exp $");

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    // Set .pxThread.pxCurrentFlowEnd to true
    aFUA.addCode("myStepPage.getProperty(\"pxThread.pxCurrentFlowEnd\").setValue(true);\n");
  }

}   // end MethodFlowEnd
