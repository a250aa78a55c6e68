package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * <b>Reset StringBuffer Step Method</b>
 */
public class MethodStringbufferReset implements ExecuteStepMethod {

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";

  /* $Id: MethodStringbufferReset.java 0 2019-10-10 14:59:03Z - $ */
  public static final String VERSION = ModuleVersion.register("$Id: MethodStringbufferReset.java 0 2019-10-10 14:59:03Z - $");

  /**
   * Execute the ResetTextBuffer method by generating code that replaces
   * the StringBuffer named by the method parameter with a new one.
   *
   * @param aContext the context of the execution step method being executed
   */
  @Override
  public void executeActivityMethod(ActivityAssemblerContext aContext) {
    // get the form utility assembler
    Assembler aFUA = aContext.mFUA;
    // when editing, validate the required method parameters; stop if they are not valid
    if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) 
    {
      return;
    }
    // get the Buffer parameter
    ClipboardProperty bufferRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Buffer");
    // check to see if the buffer parameter is empty
    String buffer = bufferRef.getStringValue();
    // Any other value is emitted verbatim as the assignment target, so it must already be a valid
    // Java variable name in the generated code.
    String prm1 = null;
    // An empty Buffer parameter generates no code at all, so the step silently does nothing.
    if (buffer.length() == 0)
    {
      return;
    }
    // is it a local reference (for example, Local.MyStringBuffer)?
    else if (buffer.toLowerCase().indexOf("local.") == 0)
    {
      // strip the "local." prefix
      prm1 = buffer.substring(6).trim();
    }
    else
    {
      // whatever it is, use as-is
      prm1 = buffer;
    }
    // check for a zero-length string
    if (prm1.length() == 0)
    {
      // A parameter of just "local." leaves nothing after trimming, and no code is generated for
      // it.
      return;
    }
    // generate the code to reset the buffer
    aFUA.addCode(prm1 + " = new StringBuffer();\n");
  }
}
