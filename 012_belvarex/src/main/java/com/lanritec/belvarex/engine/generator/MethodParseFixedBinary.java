/*
 * Generates Java source for a step that reads a fixed-size binary value at the current parse
 * position. The Bytes parameter must be a non-blank integer literal. Otherwise a message is
 * attached and the method returns with nothing emitted. LittleEndian selects the boolean flag
 * passed to parseState.parseFixedBinary, and the result is either assigned to the target property
 * or discarded.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Method Parse-Fixed-Binary will parse a binary value at the current parse position,
 * and assign it to a named property, given the number of bytes to parse and whether
 * data is presented in little or big endian notation.
 */
public class MethodParseFixedBinary implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: MethodParseFixedBinary.java,v 1.8 2006/05/16 09:25:22 dev1 Exp $");

  public MethodParseFixedBinary()
  {
  }

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    // LittleEndian is not validated. Any value other than the exact text "-1" selects false.
    String littleEndian = aContext.mCurrentStepContext.mStepNamedParm.getString("LittleEndian");
    String bytes = aContext.mCurrentStepContext.mStepNamedParm.getString("Bytes");
    ClipboardProperty bytesRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Bytes");

    ClipboardProperty targetPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("TargetProperty");

    String targetProperty = targetPropertyRef.getStringValue().trim();
    String errorMessage;

    boolean bytesvalid = true;
    if (bytes.length() == 0)
    {
      bytesRef.addMessage("Bytes value cannot be blank");
      bytesvalid = false;
    }
    else
    {
      try
      {
        // Only the form is checked. "4" passes and is pasted verbatim into the emitted call, while
        // "four" adds a message.
        Integer.parseInt(bytes);
      }
      catch (NumberFormatException e)
      {
        bytesRef.addMessage("Bytes value must be an integer");
        bytesvalid = false;
      }
    }

    // With an invalid count, the method returns here, so neither the target check nor any code
    // generation happens.
    if(!bytesvalid)
      return;

    if (targetProperty != null && targetProperty.trim().length() != 0)
    {
      // The target is translated only to learn its kind, and the generated code is not used.
      GeneratedCode genCode = FUAJavaGenerateHelper.translateExpression(targetProperty, targetPropertyRef, null, aFUA, false);
      int leftSideType = genCode.getGeneratedType();
      // 4: the target is a constant and cannot be assigned to
      if (leftSideType == 4)
      {
        errorMessage = "Property-NoConstant\t";
        targetPropertyRef.addMessage(errorMessage);
      }
      aFUA.addCode("ClipboardProperty targetProperty = tools.getProperty(\"").append(targetProperty).append("\");\n");
      // "-1" is the only value that yields true, while "1", "true" or blank all yield false. With
      // Bytes 4 and LittleEndian -1 the emitted line is
      // targetProperty.setValue(parseState.parseFixedBinary(4,true));.
      if("-1".equals(littleEndian))
      {
        aFUA.addCode("targetProperty.setValue(parseState.parseFixedBinary(").append(bytes).append(",true));\n");
      }
      else
      {
        aFUA.addCode("targetProperty.setValue(parseState.parseFixedBinary(").append(bytes).append(",false));\n");
      }
    }
    else
    {
      // Makes the same flag choice without an assignment, so the parsed value is discarded.
      if("-1".equals(littleEndian))
      {
        aFUA.addCode("parseState.parseFixedBinary(").append(bytes).append(",true);\n");
      }
      else
      {
        aFUA.addCode("parseState.parseFixedBinary(").append(bytes).append(",false);\n");
      }
    }
  }
}
