/*
 * Generates Java source for a step that parses a byte range of input at a given offset and length.
 * The Offset and Length parameters are read as literal text, and each must be a non-blank integer.
 * A failed check is recorded as a message on that parameter's property. Only when both checks pass
 * does it emit a call to parseState.parseBytesText with the two numbers pasted in verbatim, either
 * assigned to the target property or left as a bare statement.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodParseBytePos implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: MethodParseBytePos.java,v 1.12 2006/05/16 09:25:22 dev1 Exp $");

  public MethodParseBytePos()
  {
  }

  /**
   * Writes its output through aContext.mFUA and returns nothing. Problems are reported only as
   * messages attached to the parameter properties.
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    // The plain string values are what get validated and spliced into the generated code. The
    // property references below are used only to attach messages.
    String offset = aContext.mCurrentStepContext.mStepNamedParm.getString("Offset");
    String length = aContext.mCurrentStepContext.mStepNamedParm.getString("Length");

    ClipboardProperty offsetRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Offset");
    ClipboardProperty lengthRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Length");
    ClipboardProperty targetPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("TargetProperty");

    // Trimmed so that a target made only of spaces counts as absent in the branch below.
    String targetProperty = targetPropertyRef.getStringValue().trim();
    String errorMessage;

    boolean offsetvalid = true;
    if (offset.length() == 0)
    {
      offsetRef.addMessage("Offset value cannot be blank");
      offsetvalid = false;
    }
    else
    {
      try
      {
        // Parsed only to check the text, and the result is discarded. The original string, such as
        // "12", is what appears in the emitted call, while "1.5" or "abc" throws and is reported
        // instead.
        Integer.parseInt(offset);
      }
      catch (NumberFormatException e)
      {
        offsetRef.addMessage("Offset value must be an integer");
        offsetvalid = false;
      }
    }

    boolean lengthvalid = true;
    if (length.length() == 0)
    {
      lengthRef.addMessage("Length value cannot be blank");
      lengthvalid = false;
    }
    else
    {
      try
      {
        Integer.parseInt(length);
      }
      catch (NumberFormatException e)
      {
        lengthRef.addMessage("Length value must be an integer");
        lengthvalid = false;
      }
    }

    // If either check fails, nothing is emitted for the step. Both checks still run first, so each
    // bad parameter gets its own message.
    if(lengthvalid && offsetvalid)
    {
      if (targetProperty != null && targetProperty.trim().length() != 0)
      {
        // The target is translated only to learn its kind, and the generated code itself is not
        // used.
        GeneratedCode genCode = FUAJavaGenerateHelper.translateExpression(targetProperty, targetPropertyRef, null, aFUA, false);
        int leftSideType = genCode.getGeneratedType();
        // 4: the target is a constant and cannot be assigned to
        if (leftSideType == 4)
        {
          // The message is attached, and generation carries on to emit the assignment below.
          errorMessage = "Property-NoConstant\t";
          targetPropertyRef.addMessage(errorMessage);
        }
        // Emits a lookup of the target by its trimmed name, then the assignment. With Offset 10
        // and Length 4 the second line reads
        // targetProperty.setValue(parseState.parseBytesText(10,4));.
        aFUA.addCode("ClipboardProperty targetProperty = tools.getProperty(\"").append(targetProperty).append("\");\n");
        aFUA.addCode("targetProperty.setValue(parseState.parseBytesText(").append(offset).append(",").append(length).append("));\n");
      }
      else
      {
        // With no target, the call is emitted as a bare statement and its return value is dropped.
        aFUA.addCode("parseState.parseBytesText(").append(offset).append(",").append(length).append(");\n");
      }
    }
  }
}
