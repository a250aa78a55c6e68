package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesJava;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

/**
 * Method which implements Wait
 */
public class MethodWait implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: MethodWait.java 0 2019-10-10 14:59:03Z - $");

	/**
	 * Generates code that stops the thread for a specified period of time and then continues execution.
	 *
	 * @param aContext
	 *            - the execution context during the first use assembly.
	 */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        Assembler aFUA = aContext.mFUA;

        ClipboardProperty waitSecondsRef = aContext.mCurrentStepContext.mStepNamedParm
                .getProperty("WaitSeconds");
        String waitseconds = waitSecondsRef.getStringValue();
        boolean foundErrors = false;
        // A blank or whitespace-only WaitSeconds defaults to zero seconds and skips type
        // validation.
        if (waitseconds.trim().length() == 0)
        {
            waitseconds = "0";
        }
        else
        {
            // if waitseconds is not blank, then validate the input
            // obtain the Java Type of the expression to verify that it is
            // either
            // an Integer or String.
            foundErrors = !validatePropertyIsIntegerOrString(aFUA, waitseconds, waitSecondsRef);
        }

        // Both amounts default to "0", so a parameter that fails validation contributes no delay
        // rather than invalid Java.
        String waitsecondsTer = "0";
        String waitmillsecondsTer = "0";
        GeneratedCode gc = aFUA.createGeneratedCode();
        // One GeneratedCode typed as double is shared by both translations; the generated sleep
        // casts each result to long.
        gc.setJavaType(aFUA.getJavaTypeCodeDouble());

        if (!foundErrors)
        {
            CodeGenerator waitsecCode = aFUA.getJavaForExpression(waitseconds, waitSecondsRef, gc, true);
            waitsecondsTer = waitsecCode.getTertiary();
        }

        // milliseconds parameter
        ClipboardProperty waitMillSecondsRef = aContext.mCurrentStepContext.mStepNamedParm
                .getProperty("WaitMillSeconds");
        String waitmillseconds = waitMillSecondsRef.getStringValue();
        if (waitmillseconds.trim().length() == 0)
        {
            waitmillseconds = "0";
        }
        else
        {
            // if waitmillseconds is not blank, then validate the input
            // obtain the Java Type of the expression to verify that it is
            // either
            // an Integer or String.
            foundErrors = !validatePropertyIsIntegerOrString(aFUA, waitmillseconds, waitMillSecondsRef);
        }

        if (!foundErrors)
        {

            CodeGenerator waitmiliCode = aFUA.getJavaForExpression(waitmillseconds, waitMillSecondsRef, gc, true);
            waitmillsecondsTer = waitmiliCode.getTertiary();
        }

        aFUA.addCode("try {\n");
        // Seconds are scaled to milliseconds before adding, for example 2 seconds and 500
        // milliseconds sleep 2500 ms.
        aFUA.addCode("Thread.currentThread().sleep(((long)" + waitsecondsTer + ") * 1000 + ((long)"
                + waitmillsecondsTer + "));\n");
        aFUA.addCode("}\n");
        // An interrupt is logged and rethrown as PRInterruptedException rather than swallowed.
        aFUA
            .addCode("catch (InterruptedException e) {oLog.error(\"wait: \" +e.toString()); throw new PRInterruptedException(e);}\n");

    }

    /**
     * Verifies that the specified string represents a property that resolves to either an Integer or a String.
     * 
     * @param aFUA
     *            the assembler used to translate the expression
     * @param aPropertyValue
     *            Value to verify is either an Integer or a String
     * @param aPropertyReference
     *            Reference to the property being validated.
     * @return true if the property is either an integer or String.
     */
    private boolean validatePropertyIsIntegerOrString(Assembler aFUA, String aPropertyValue,
            ClipboardProperty aPropertyReference)
    {
        boolean result = true;
        // An expression that does not translate returns null and is accepted here without a
        // message.
        GeneratedCode generatedCode = (GeneratedCode)aFUA.translateExpression(aPropertyValue, null, null, false);
        if (generatedCode != null)
        {
            TypeCodesJava javaType = generatedCode.getTSJavaType();
            // A null type, int or String is accepted; any other type adds a message naming that
            // type.
            if (javaType == null || javaType == aFUA.getJavaTypeCodeInt() || javaType == aFUA.getJavaTypeCodeString())
            {
                // A String is rejected only when its generated type code is 4, which the message
                // reports as a literal String.
                if (javaType == aFUA.getJavaTypeCodeString() && generatedCode.getGeneratedType() == 4)
                {
                    // the String is an invalid literal
                    aPropertyReference
                        .addMessage("PegaEL-InvalidExpression\tExpected integer, was a literal String.");
                    result = false;
                }
            }
            else
            {
                aPropertyReference.addMessage("PegaEL-InvalidExpression\tExpected integer, was " + javaType.getName());
                result = false;
            }
        }
        return result;
    }

}
