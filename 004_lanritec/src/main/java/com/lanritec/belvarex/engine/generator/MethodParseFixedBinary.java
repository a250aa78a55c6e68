/*
 * Generates the Java source for a step that reads a fixed-width binary number from the parse state
 * and can store it in a target property. The Bytes parameter must be an integer literal, because
 * its text is pasted straight into the emitted call. A blank or non-integer value is flagged on
 * the parameter and no code is produced. The LittleEndian parameter picks the byte order. When
 * TargetProperty is blank, the emitted call discards the parsed value.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * MethodParseFixedBinary emits Java code that will invoke the parse state's parseFixedBinary method
 * with the specified number of Bytes and byte order.
 */
public class MethodParseFixedBinary implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp";
    public static final String VERSION = ModuleVersion.register("$Id: MethodParseFixedBinary.java,v 1.9 2006/12/14 23:47:14 dev2 Exp $");

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;
        
        if (aContext.mFUA.isEditing())        
        {
            // While editing, a step that lacks a required parameter gets no generated code.
            // Outside editing this check is skipped, but the Bytes check below still applies.
            if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
            {
                return;
            }
        }

        // Collect the references to the Parameter value.

        String littleEndian = aContext.mCurrentStepContext.mStepNamedParm.getString("LittleEndian" );
        // Bytes is read as raw text and is not translated as an expression, so a property
        // reference here fails the integer check.
        String bytes = aContext.mCurrentStepContext.mStepNamedParm.getString("Bytes");
        ClipboardProperty bytesRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Bytes");
        ClipboardProperty targetPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("TargetProperty");
        String targetProperty = targetPropertyRef.getStringValue().trim();
        
        // Validate bytes value explicitly to provide sufficient information in compile message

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
                // The parsed number is thrown away; only whether parsing succeeds matters. The
                // original text, such as "4", is appended verbatim, giving
                // parseFixedBinary(4,false).
                Integer.parseInt(bytes);
            }
            catch (NumberFormatException e)
            {
                bytesRef.addMessage("Bytes value must be an integer");
                bytesvalid = false;
            }
        }

        if (!bytesvalid)
            return;

        // The value was already trimmed, so a target made only of spaces counts as blank and takes
        // the branch that does not store the value.
        if (targetProperty != null && targetProperty.trim().length() != 0)
        {
            GeneratedCode genCode = FUAJavaGenerateHelper.translateExpression(targetProperty, targetPropertyRef, null, aFUA, false);

            // Type 4 marks a constant expression. The message flags the parameter, but the
            // assignment code is still emitted with the target text quoted as a property name.
            int leftSideType = genCode.getGeneratedType();

            // A constant cannot be the target; add an error message to the Property reference
            if (leftSideType == 4)
            {
                String errorMessage = 
                    new StringBuffer().append("Property-NoConstant").append("\t").toString();
                targetPropertyRef.addMessage(errorMessage);
            }

            // Generate Java code for
            //    ClipboardProperty targetProperty = tools.getProperty(targetProperty) ;
            //    targetProperty.setValue(parseState.parseFixedBinary(bytes,littleEndian));

            aFUA.addCode("ClipboardProperty targetProperty = tools.getProperty(\"").append(targetProperty).append("\");\n");
            // Only the exact text "-1" selects little-endian and emits true. Any other
            // LittleEndian value, including blank, emits false.
            if ("-1".equals(littleEndian))
            {
                aFUA.addCode("targetProperty.setValue(parseState.parseFixedBinary(").append(bytes).append(",true));\n");
            }
            else
            {
                aFUA.addCode("targetProperty.setValue(parseState.parseFixedBinary(").append(bytes).append(",false));\n");
            }
        }
        else
        { // without a target property the parsed value is not stored
            if ("-1".equals(littleEndian))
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
