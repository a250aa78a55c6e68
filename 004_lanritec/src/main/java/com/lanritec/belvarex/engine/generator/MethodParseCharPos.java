package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * MethodParseCharPos emits Java code that will invoke the parse state's parseCharsText method.
 */
public class MethodParseCharPos implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2004 Example Corp";
    public static final String VERSION = ModuleVersion.register("$Id: MethodParseCharPos.java,v 1.16 2006/12/14 23:47:13 dev2 Exp $");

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

        ClipboardProperty offsetRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Offset");
        ClipboardProperty lengthRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Length");
        String offset = offsetRef.getStringValue();
        String length = lengthRef.getStringValue();
        // Collect the references to the Parameter value.
        ClipboardProperty targetPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("TargetProperty");
        String targetProperty = targetPropertyRef.getStringValue().trim();
        // Generate Java expressions for the offset and length
        String offsetCode = FUAJavaGenerateHelper.getStringForExpression(offset, offsetRef, aFUA, true).getTertiary();
        String lengthCode = FUAJavaGenerateHelper.getStringForExpression(length, lengthRef, aFUA, true).getTertiary();
        boolean offsetvalid = true;
        // Validate offset value explicitly to provide sufficient information in compile message
        if (offset.length() == 0)
        {
            offsetRef.addMessage("Offset value cannot be blank");
            offsetvalid = false;
        }
        boolean lengthvalid = true;
        // Validate length value explicitly to provide sufficient information in compile message
        if (length.length() == 0)
        {
            lengthRef.addMessage("Length value cannot be blank");
            lengthvalid = false;
        }
        if (!(lengthvalid && offsetvalid))
            return;
        if (targetProperty != null && targetProperty.trim().length() != 0)
        {
            GeneratedCode genCode = FUAJavaGenerateHelper.translateExpression(targetProperty, targetPropertyRef, null, aFUA, false);
            int leftSideType = genCode.getGeneratedType();
            // A constant cannot be the target; add an error message to the Property reference
            if (leftSideType == 4)
            {
                // The message has no trailing tab, unlike the other parse methods.
                String errorMessage = "Property-NoConstant";
                targetPropertyRef.addMessage(errorMessage);
            }
            // Generate Java code for
            //    ClipboardProperty targetProperty = tools.getProperty(targetPropertyName) ;
            //    targetProperty.setValue(parseState.parseCharsText(offset,length ));
            aFUA.addCode("ClipboardProperty targetProperty = tools.getProperty(\"")
                    .append(targetProperty).append("\");\n");
            // Offset is passed as a long and length as an int, each built from the generated
            // string expression.
            aFUA.addCode("targetProperty.setValue(parseState.parseCharsText((new Long(")
                    .append(offsetCode).append(")).longValue()")
                    .append(",((new Integer(").append(lengthCode).append(")).intValue())));\n");
        }
        else
        { // without a target property the parsed text is not stored
            aFUA.addCode("parseState.parseCharsText(((new Long(").append(offsetCode).append(")).longValue())")
                    .append(",((new Integer(").append(lengthCode).append(")).intValue()));\n");
        }
    }
}
