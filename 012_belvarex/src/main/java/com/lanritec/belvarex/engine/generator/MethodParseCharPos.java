/*
 * Generates Java source for a step that parses characters of input at an offset and length. Offset
 * and Length are translated as expressions, and their tertiary forms are wrapped so the generated
 * code converts them to a long and an int at run time. The only checks made while generating are
 * that neither parameter is blank. When both pass, a call to parseState.parseCharsText is emitted,
 * assigned to the target property if one is named.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodParseCharPos implements ExecuteStepMethod
{

  public static final String COPYRIGHT = "Copyright (c) 2004 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodParseCharPos.java,v 1.15 2006/06/05 19:57:48 dev2 Exp $");

  public MethodParseCharPos()
  {
  }

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {

    FirstUseAssembler aFUA = aContext.mFUA;
    ClipboardProperty offsetRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Offset");
    ClipboardProperty lengthRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Length");

    String offset = offsetRef.getStringValue();
    String length = lengthRef.getStringValue();

    ClipboardProperty targetPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("TargetProperty");

    String targetProperty = targetPropertyRef.getStringValue().trim();

    // Translation runs before the blank checks, so even a blank Offset or Length is passed to the
    // translator first.
    GeneratedCode offsetCode = FUAJavaGenerateHelper.getStringForExpression(offset, offsetRef, aFUA, true);
    // getTertiary() supplies the text that is spliced into the emitted Long and Integer
    // constructor calls.
    String offsetTert = offsetCode.getTertiary();

    GeneratedCode lengthCode = FUAJavaGenerateHelper.getStringForExpression(length, lengthRef, aFUA, true);
    String lengthTert = lengthCode.getTertiary();

    boolean offsetvalid = true;
    // There is no integer check here because the value is converted only when the generated code
    // runs.
    if (0 == offset.length())
    {
      offsetRef.addMessage("Offset value cannot be blank");
      offsetvalid = false;
    }

    boolean lengthvalid = true;
    if (0 == length.length())
    {
      lengthRef.addMessage("Length value cannot be blank");
      lengthvalid = false;
    }

    // Either blank parameter suppresses all output for the step.
    if (lengthvalid && offsetvalid)
    {
      if (targetProperty != null && targetProperty.trim().length() != 0)
      {
        GeneratedCode genCode = FUAJavaGenerateHelper.translateExpression(targetProperty, targetPropertyRef, null, aFUA, false);
        int leftSideType = genCode.getGeneratedType();
        // 4: the target is a constant and cannot be assigned to
        if (leftSideType == 4)
        {
          // The message is attached, and generation carries on to emit the assignment below.
          String errorMessage = "Property-NoConstant";
          targetPropertyRef.addMessage(errorMessage);
        }
        aFUA.addCode("ClipboardProperty targetProperty = tools.getProperty(\"").append(targetProperty).append("\");\n");
        // For an Offset tertiary O and a Length tertiary L this emits
        // targetProperty.setValue(parseState.parseCharsText((new Long(O)).longValue(),((new
        // Integer(L)).intValue())));.
        aFUA.addCode("targetProperty.setValue(parseState.parseCharsText((new Long(").append(offsetTert).append(
                ")).longValue()").append(",((new Integer(").append(lengthTert).append(")).intValue())));\n");
      }
      else
      {
        // Uses the same conversions without an assignment, so the result of the call is discarded.
        aFUA.addCode("parseState.parseCharsText(((new Long(").append(offsetTert).append(")).longValue())").append(
                ",((new Integer(").append(lengthTert).append(")).intValue()));\n");
      }
    }
  }
}
