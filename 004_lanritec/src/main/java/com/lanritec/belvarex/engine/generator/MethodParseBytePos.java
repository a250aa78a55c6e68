package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * MethodParseBytePos emits Java code that will invoke the parse state's parseBytesText method.
 *
 * Required parameters Offset and Length must be integer literals.
 */
public class MethodParseBytePos implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp";
    public static final String VERSION = ModuleVersion.register("$Id: MethodParseBytePos.java,v 1.13 2006/12/14 23:47:13 dev2 Exp $");

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;
        if (aContext.mFUA.isEditing())
        {
            if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
            {
                return;
            }
        }

        // Collect the references to the Parameter value.

        String offset = aContext.mCurrentStepContext.mStepNamedParm.getString("Offset");
        String length = aContext.mCurrentStepContext.mStepNamedParm.getString("Length");

        ClipboardProperty offsetRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Offset");
        ClipboardProperty lengthRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Length");
        ClipboardProperty targetPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("TargetProperty");
        // trim() assumes the value is not null; the null test later never sees null.
        String targetProperty = targetPropertyRef.getStringValue().trim();

        boolean offsetvalid = true;
        // Validate offset value explicitly to provide sufficient information in compile message
        if (offset.length() == 0)
        {
            offsetRef.addMessage("Offset value cannot be blank");
            offsetvalid = false;
        }
        else
        {
            try
            {
                // Parsed only to check the value; the raw text is spliced into the generated call,
                // so it must be an integer literal.
                Integer.parseInt(offset);
            }
            catch (NumberFormatException e)
            {
                offsetRef.addMessage("Offset value must be an integer");
                offsetvalid = false;
            }
        }

        // Validate length value explicitly to provide sufficient information in compile message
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

        // Both values are checked first so that both messages are reported before returning.
        if (!(lengthvalid && offsetvalid))
            return;

        if (targetProperty != null && targetProperty.trim().length() != 0)
        {
            GeneratedCode genCode = FUAJavaGenerateHelper.translateExpression(targetProperty, targetPropertyRef, null, aFUA, false);
            int leftSideType = genCode.getGeneratedType();

            // A constant cannot be the target; add an error message to the Property reference

            if (leftSideType == 4)
            {
                String errorMessage = new StringBuffer().append("Property-NoConstant").append("\t").toString();
                targetPropertyRef.addMessage(errorMessage);
            }

            // Generate Java code for
            //    ClipboardProperty targetProperty = tools.getProperty(targetPropertyName) ;
            //    targetProperty.setValue(parseState.parseBytesText(offset,length ));
            aFUA.addCode("ClipboardProperty targetProperty = tools.getProperty(\"")
                    .append(targetProperty).append("\");\n");
            aFUA.addCode("targetProperty.setValue(parseState.parseBytesText(")
                    .append(offset).append(",").append(length).append("));\n");
        }
        else
        { // without a target property the parsed text is not stored
            aFUA.addCode("parseState.parseBytesText(").append(offset).append(",").append(length).append(");\n");
        }
    }
}
