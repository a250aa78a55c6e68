/*
 * Generates code for a step that evaluates a function call and stores the result in a target
 * property. The FunctionName parameter gets an @ prefix when it lacks one and is turned into a
 * Java expression. The optional PropertyName is resolved into a Java property reference together
 * with its property info. When that info exists, the emitted code first sets the property's entry
 * code. When the resolved name starts with pz, the emitted code also assigns the call's result
 * and, for properties not of mode Page, validates it through the dictionary.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

/*
 * Generates the code for a step that calls a function and stores its
 * result in the target property.
 */

public class MethodFunction implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";
    public static final String VERSION   = ModuleVersion.register("$Id: MethodFunction.java 0 2019-10-10 14:59:02Z - $");

    public MethodFunction()
    {
    }

    /*
     * generate step method
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {

        Assembler          aFUA = aContext.mFUA;

        // just in case there are not any parms -- define these to "" ( that is, blank )
        String   callingSequence    = "";
        String   propertyName       = "";

        if (aContext.mFUA.isEditing())
        {
            boolean isSet = ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName);
            if (isSet == false)
            {
                return;
            }
        }

        ClipboardProperty   callingSequenceRef   = aContext.mCurrentStepContext.mStepNamedParm.getProperty("FunctionName");
        callingSequence = callingSequenceRef.getStringValue();

        CodeGenerator   callingCode = null;

        // Function Name is not required to start with the @ sign
        if (!callingSequence.startsWith("@")){
            StringBuilder             atCallingSequence = new StringBuilder();
            atCallingSequence.append("@");
            atCallingSequence.append(callingSequence);
            callingCode =  aFUA.getStringForExpression(atCallingSequence.toString(), callingSequenceRef, true);
        }else{
            callingCode =  aFUA.getStringForExpression(callingSequence.toString(), callingSequenceRef, true);
        }
        callingSequence = callingCode.getTertiary();

        ClipboardProperty   propertyNameRef = null;
        CodeGenerator   propertyCode = null;

        // Without PropertyName, propertyName stays empty and propertyNameRef stays null, and both
        // are still passed to getJavaForExpression.
        if (aContext.mCurrentStepContext.mStepNamedParm.containsKey("PropertyName"))
        {
            propertyNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PropertyName");
            propertyName = propertyNameRef.getStringValue();
        }

        propertyCode =  aFUA.getJavaForExpression(propertyName, propertyNameRef,  true);
        propertyName = propertyCode.getTertiary();

        if (propertyCode.getPropInfo() != null){
            String entryCode = propertyCode.getPropInfo().getEntryCode();
            // a subscripted group or list reference gets the matching scalar mode
            if ((propertyCode.getPropInfo().isModeGroup() || propertyCode.getPropInfo().isModeList()) && (propertyName.charAt(propertyName.length()-1) == ')')){
                // Only the first character of the entry code is swapped for the scalar mode. For
                // example, a list reference ending in ')' keeps the rest of its entry code
                // unchanged.
                char newMode = PropertyInfoAPI.convertAggregateModeToScalar(propertyCode.getPropInfo().getMode());
                entryCode = newMode + entryCode.substring(1);
            }
            // The emitted line has the form <property>.setEntryCode("<code>"); with the entry code
            // embedded as a literal.
            aFUA.addCode(propertyName);
            aFUA.addCode(".setEntryCode(\"");
            aFUA.addCode(entryCode);
            aFUA.addCode("\");\n");
        }

        // Assignment and validation are emitted only when the resolved property text starts with
        // pz; for other names the step produces at most the setEntryCode line.
        if (propertyName != null && propertyName.startsWith("pz"))
        {

            // assign value of callingSequence to propertyName (setValue)
            aFUA.addCode(propertyName);
            aFUA.addCode(".setValue(");
            aFUA.addCode(callingSequence );
            aFUA.addCode(");\n");
            // validate the value unless the property is of mode Page
            if(propertyCode.getPropInfo()== null || !propertyCode.getPropInfo().isModePage()){
                aFUA.addCode("tools.getDictionary().validate(");
                aFUA.addCode(propertyName);
                aFUA.addCode(", false);\n");
            }

        }

    }
}
