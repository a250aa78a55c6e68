/*
 * Generates a statement that replaces the named buffer with a new empty StringBuffer. Nothing is
 * emitted when the Buffer parameter or its Java translation is empty, and no message is added in
 * either case.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Method for the Reset action in an activity
 */
public class MethodStringbufferReset implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor";

  public static final String VERSION = ModuleVersion.register("$Id: MethodStringbufferReset.java,v 1.10 2006/04/26 21:10:23 devuser Exp $");

  /**
   *    resets the buffer -- standard activity method signature
   */

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    ClipboardProperty   bufferRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Buffer");
    String              buffer = bufferRef.getStringValue();
    String              prm1 = null;
    // The translation runs before the emptiness checks, so the helper is called even for a blank
    // Buffer.
    GeneratedCode       genCodeBuffer = FUAJavaGenerateHelper.getJavaForExpression(buffer, bufferRef, aFUA, true);
    prm1 = genCodeBuffer.getTertiary();
    
    // Both the raw value and its translation must be non-empty. Either check returning early
    // leaves the activity without a reset statement.
    if (buffer.length() == 0)
       return;
    
    if (prm1.length() == 0)
       return;
    
    // generates prm1 = new StringBuffer();
    aFUA.addCode(prm1 + " = new StringBuffer();\n");

  }

} // class MethodStringbufferReset
