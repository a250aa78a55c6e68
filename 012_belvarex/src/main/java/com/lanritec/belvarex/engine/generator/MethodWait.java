/*
 * Generates code that sleeps the current thread for WaitSeconds × 1000 + WaitMillSeconds
 * milliseconds. Each parameter defaults to "0" when blank. Otherwise it is first checked by
 * validatePropertyIsIntegerOrString, and only when that passes is it translated through a
 * GeneratedCode typed LONG, whose tertiary text is spliced into the emitted sleep call. A value
 * that fails the check keeps the text "0", so it contributes nothing to the delay.
 * InterruptedException in the generated code is logged and rethrown.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Method Wait
 */
public class MethodWait implements ExecuteStepMethod
{
   public static final  String COPYRIGHT   = "Copyright (c) 2003  Pegasystems Inc.";
   public static final  String VERSION = ModuleVersion.register("$Id: MethodWait.java,v 1.15 2006/04/26 21:10:20 devuser Exp $");

  /**
   * Public no-arg constructor
   */
  public MethodWait()
  {
  }

  /**
   * Execute the method
   *
   * @param aContext assembler context
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler     aFUA;
     boolean               foundErrors;

    // initialization

    aFUA = aContext.mFUA;
    foundErrors = false;

    // "WaitSeconds" parameter

    ClipboardProperty waitSecondsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("WaitSeconds");
    String waitseconds = waitSecondsRef.getStringValue();

    if (waitseconds.trim().length() == 0)
    {
       // Default
       waitseconds = "0";
    }
    else
    {
      // foundErrors is reassigned, not combined. When WaitMillSeconds is non-blank, the check at
      // the second parameter reflects only that parameter. When it is blank, the flag keeps this
      // result, but the milliseconds text stays "0" either way.
      foundErrors = !validatePropertyIsIntegerOrString(aFUA, waitseconds, waitSecondsRef);
    }

    // These start at "0" so a skipped or failed parameter still yields a valid operand in the
    // emitted arithmetic.
    String waitsecondsTer = "0";
    String waitmillsecondsTer = "0";
    GeneratedCode gc = new GeneratedCode();

    // This one LONG-typed instance is passed to both translations below.
    gc.setJavaType(TypeCodesJava.LONG);

    if (foundErrors == false)
    {
      // Get source expression

      GeneratedCode waitsecCode = FUAJavaGenerateHelper.getJavaForExpression(waitseconds, waitSecondsRef, gc, aFUA, true);

      waitsecondsTer = waitsecCode.getTertiary();
    }

    // "WaitMillSeconds" parameter

    ClipboardProperty waitMillSecondsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("WaitMillSeconds");
    String waitmillseconds = waitMillSecondsRef.getStringValue();

    if (waitmillseconds.trim().length() == 0)
    {
       // Default
       waitmillseconds = "0";
    }
    else
    {
      foundErrors = !validatePropertyIsIntegerOrString(aFUA, waitmillseconds, waitMillSecondsRef);
    }

    if (foundErrors == false)
    {
      // Get source expression

      GeneratedCode waitmiliCode = FUAJavaGenerateHelper.getJavaForExpression(waitmillseconds, waitMillSecondsRef, gc, aFUA, true);

      waitmillsecondsTer = waitmiliCode.getTertiary();
    }

    // Code Generation

    aFUA.addCode("try {\n");
    // The operands are wrapped in parentheses so compound expressions keep their meaning. For
    // example, WaitSeconds 2 and WaitMillSeconds 500 emit sleep((2) * 1000 + (500)), which is 2500
    // ms.
    aFUA.addCode(new StringBuffer().append("Thread.currentThread().sleep((").append(waitsecondsTer).append(") * 1000 + (").append(waitmillsecondsTer).append("));\n").toString());
    aFUA.addCode("}\n");
    // The interruption is logged with a "wait:" prefix and then rethrown wrapped in
    // PRInterruptedException, so the activity does not continue silently.
    aFUA.addCode("catch (InterruptedException e) {oLog.error(\"wait: \" +e.toString()); throw new PRInterruptedException(e);}\n");
  }

  /**
   * Report error if property is not integer or string
   *
   * @param aFUA the assembler
   * @param aPropertyValue the expression to check
   * @param aPropertyReference the property that receives error messages
   * @return false if an error was reported
   */
  private boolean validatePropertyIsIntegerOrString(FirstUseAssembler aFUA, String aPropertyValue, ClipboardProperty aPropertyReference)
  {
    // A null result skips both checks below, so the method returns true and the caller goes on to
    // translate the value.
    GeneratedCode generatedCode = FUAJavaGenerateHelper.translateExpression(aPropertyValue, null, null, aFUA, false);

    if (generatedCode != null) // no error
    {
      TypeCodesJava javaType = generatedCode.getTSJavaType();

      // A null type also passes. Any other type except INT or STRING is rejected, and its type
      // name is reported in the message.
      if ((javaType != null) &&
        (javaType != TypeCodesJava.INT) &&
        (javaType != TypeCodesJava.STRING))
      {
        // The message holds a key and detail text separated by a tab.
        aPropertyReference.addMessage(new StringBuffer().append("PegaEL-InvalidExpression\tExpected integer, was ").append(javaType.getName()).toString());

        return (false);
      }

      // Reject literal strings

      if ((javaType == TypeCodesJava.STRING) &&
        (generatedCode.getGeneratedType() == 4))
      {
        aPropertyReference.addMessage("PegaEL-InvalidExpression\tExpected integer, was a literal String.");

        return (false);
      }
    }

    // Reached for INT, non-literal STRING and unknown types.
    return (true);
  }
}
