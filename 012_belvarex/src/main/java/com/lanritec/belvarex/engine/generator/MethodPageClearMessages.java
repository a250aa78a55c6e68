/*
 * Emits a single generated statement that clears the messages on myStepPage. The step reads no
 * parameters and relies on myStepPage being set by generated code emitted around it.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/** This implements the page-clear-messages step method.
 */
public class MethodPageClearMessages
  implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodPageClearMessages.java,v 1.8 2006/04/26 21:10:24 jdoe Exp $");


  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;
    aFUA.addCode("myStepPage.clearMessages();\n");
  }
}
