package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Java method for an Exit-Activity method step.
 * The Exit-Activity method step exits an activity immediately.
 */

public class MethodExitActivity implements ExecuteStepMethod
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodExitActivity.java,v 1.9 2006/04/26 21:10:23 devuser Exp $");

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    // function prototype:
    // public boolean doActivity()

    FirstUseAssembler aFUA = aContext.mFUA;

    // Exit-Activity ends the current switch statement
    // and so the activity.
    aContext.mMustEndConsolidatedBlock = true;

    // Set nextBlock to "***" as it will result in an implied value in the current
    // while loop and a "break" statement in the current switch block
    aFUA.addCode("nextBlock = \"***\";\n");
    
  } // executeActivityMethod()

} // class MethodExitActivity
