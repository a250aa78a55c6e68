/*
 * Generates Java source for a step that parses a packed decimal value, given its digit count and
 * its number of implied decimal places. Digits and ImpliedDecimals must each be non-blank integer
 * literals, with separate messages for blank and non-numeric input. Only if both pass does it emit
 * parseState.parsePackedDecimal with the two literals pasted in. The result is assigned to the
 * target property when one is named and discarded otherwise.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodParsePackedDecimal implements ExecuteStepMethod
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: MethodParsePackedDecimal.java,v 1.12 2006/05/16 09:25:22 dev1 Exp $");

  public MethodParsePackedDecimal()
  {
  }

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    String digits = aContext.mCurrentStepContext.mStepNamedParm.getString("Digits");
    // The ImpliedDecimals value is held in decimals, and its property reference is used only for
    // messages.
    String decimals = aContext.mCurrentStepContext.mStepNamedParm.getString("ImpliedDecimals");

    ClipboardProperty digitsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Digits");
    ClipboardProperty decimalsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ImpliedDecimals");

    ClipboardProperty targetPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("TargetProperty");

    String targetProperty = targetPropertyRef.getStringValue().trim();
    String errorMessage;

    boolean digitsvalid = true;
    if (digits.length() == 0)
    {
      digitsRef.addMessage("Digits value cannot be blank");
      digitsvalid = false;
    }
    else
    {
      try
      {
        // Only the form is checked. No rule links Digits and ImpliedDecimals, so 3 digits with 5
        // decimals passes here.
        Integer.parseInt(digits);
      }
      catch (NumberFormatException e)
      {
        digitsRef.addMessage("Digits value must be an integer");
        digitsvalid = false;
      }
    }

    boolean decimalsvalid = true;
    if (decimals.length() == 0)
    {
      decimalsRef.addMessage("Decimal value cannot be blank");
      decimalsvalid = false;
    }
    else
    {
      try
      {
        Integer.parseInt(decimals);
      }
      catch (NumberFormatException e)
      {
        decimalsRef.addMessage("Implied Decimal value must be an integer");
        decimalsvalid = false;
      }
    }

    // Both checks run before this test, so one step can collect messages on both parameters.
    if(decimalsvalid && digitsvalid)
    {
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
        // With Digits 7 and ImpliedDecimals 2 this emits
        // targetProperty.setValue(parseState.parsePackedDecimal(7,2));.
        aFUA.addCode("targetProperty.setValue(parseState.parsePackedDecimal(").append(digits).append(",").append(decimals).append("));\n");
      }
      else
      {
        // Without a target, the call is emitted as a bare statement.
        aFUA.addCode("parseState.parsePackedDecimal(").append(digits).append(",").append(decimals).append(");\n");
      }
    }
  }
}
