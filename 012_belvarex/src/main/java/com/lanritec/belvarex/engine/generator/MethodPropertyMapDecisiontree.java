package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * " Method-MapDecisionTree"
 * Method used by Map Decision Tree step. Generates a call to 
 * com.belvarex.generated.pega_rules_decisiontree.ObtainValue
 */

public class MethodPropertyMapDecisiontree implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Systems Corp.";  //$NON-NLS-1$
    public static final String VERSION =  
   ModuleVersion.register("$Id: MethodPropertyMapDecisiontree.java,v 1.17 2006/04/26 21:10:22 devuser Exp $");  //$NON-NLS-1$

    /**
     * Constructor DO NOT REMOVE
     *  Change the existing modifier if required
     */
    public MethodPropertyMapDecisiontree()
    {
    }

    /**
     * Generate java for the activity step. Write calls to the
     * pega_rules_decisiontree.ObtainValue method.
     *
     * The "MapDecisiontree" step has the following parameters:
     *
     *        param.PropertyName     required - Property to extract value into
     *        param.DecisionTreeName   required - The name of the decisiontree
     *        param.Input               required - The input value for the lookup.
     *        param.AllowMissingProperties       Honor the strictness flag if required property(known) is 
     *                                           not available.
     *
     * @param aContext
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        //
        // Get a references/values for parameters that we will use later.
        //
        FirstUseAssembler aFUA = aContext.mFUA;
        boolean isparam = false;
        boolean islocal = false;
        
        ClipboardProperty thisPropRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PropertyName");  //$NON-NLS-1$
        String thisProp = thisPropRef.getStringValue();
        String thisPropVar = null;
        // A case-insensitive match on the six-character prefix, so "Param.X" and "PARAM.X" both
        // count as a parameter; the remainder after the dot becomes the parameter name.
        if (thisProp.regionMatches(true, 0, "param.", 0, 6)) //$NON-NLS-1$
        {
            isparam = true;
            thisPropVar = thisProp.substring(6);
        }
        else if (thisProp.regionMatches(true, 0, "local.", 0, 6)) //$NON-NLS-1$
        {
            islocal = true;
            thisPropVar = thisProp.substring(6);
        }
        else
        {
            // Any other name is translated as a clipboard property reference, and its Java form is
            // taken from the tertiary part of the result.
            GeneratedCode generatedCodePropertyName = FUAJavaGenerateHelper.getJavaForExpression(thisProp, thisPropRef, aFUA, false);
            thisPropVar = generatedCodePropertyName.getTertiary();

        }

        ClipboardProperty thisTreeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("DecisionTreeName");  //$NON-NLS-1$
        String thisTree = thisTreeRef.getStringValue();
        // The tree name and input are both translated as string expressions, so a literal or a
        // property reference becomes a Java expression that yields a String.
        GeneratedCode thisTreeCode = FUAJavaGenerateHelper.getStringForExpression(thisTree, thisTreeRef, aFUA, true);
        thisTree = thisTreeCode.getTertiary();

        ClipboardProperty thisInputRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Input");  //$NON-NLS-1$
        String thisInput = thisInputRef.getStringValue();
        GeneratedCode thisInputCode = FUAJavaGenerateHelper.getStringForExpression(thisInput, thisInputRef, aFUA, true);
        thisInput = thisInputCode.getTertiary();
        
        ClipboardProperty allowMissingPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AllowMissingProperties"); //$NON-NLS-1$
        String allowMissingPropValue =  allowMissingPropertyRef.getStringValue().trim();

        //
        // The final result may be ref, stringvalue or a property, just write out the calls
        //
        String pageName = aFUA.getUniqueID("map"); //$NON-NLS-1$
        // The step page is fetched at run time into a uniquely named variable, so several map
        // steps in one activity don't clash.
        aFUA.addCode("ClipboardPage ").append(pageName).append(" = tools.getStepPage();\n");  //$NON-NLS-1$ //$NON-NLS-2$
        if (aContext.mCurrentStepContext.mStepPageClass.length() > 0)
        {
            // Only when the step declares a page class is an unclassed step page swapped for a
            // fresh page of that class. This generated test calls getClassName() without a null
            // check.
            aFUA.addCode("if (").append(pageName).append(".getClassName().length() == 0) {\n");  //$NON-NLS-1$//$NON-NLS-2$
            aFUA.addCode(pageName).append(" = tools.getThread().createPage(") //$NON-NLS-1$
            .append(StringUtils.quote(aContext.mCurrentStepContext.mStepPageClass)).append(", \"\");\n"); //$NON-NLS-1$
            aFUA.addCode("}\n\n"); //$NON-NLS-1$
        }
        StringBuffer mapExprBuffer = StringBufferFactory.acquire(2048);
        mapExprBuffer
        .append("com.belvarex.generated.pega_rules_decisiontree.ObtainValue(tools, ").append(pageName).append(", ") //$NON-NLS-1$
        .append(thisTree).append(", ") //$NON-NLS-1$
        .append(thisInput).append(", ") //$NON-NLS-1$
        .append(StringUtils.interpretBoolean(allowMissingPropValue))
        .append(")"); //$NON-NLS-1$ 
        
        if (isparam)
        {
            // Parameters are stored by quoted name, so the target needs no declaration in the
            // generated code.
            aFUA.addCode("tools.putParamValue(").append(StringUtils.quote(thisPropVar)).append(", ") //$NON-NLS-1$ //$NON-NLS-2$
                .append(mapExprBuffer.toString()).append(");\n"); //$NON-NLS-1$                
        }
        else if (islocal)
        {
            // For a local target the variable name is emitted as written, so it has to match a
            // local declared in the activity.
            aFUA.addCode(thisPropVar).append(" = ").
                   append(mapExprBuffer.substring(0,mapExprBuffer.length())).append(";\n"); //$NON-NLS-1$                
        }
        else
        {
            aFUA.addCode(thisPropVar).append(".setValue(").
             append(mapExprBuffer.substring(0,mapExprBuffer.length())).append(");\n"); //$NON-NLS-1$
            
            // Only property targets are validated against the dictionary after the set; param and
            // local targets are not.
            aFUA.addCode("tools.getDictionary().validate(").append(thisPropVar).append(",false);\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The buffer is taken from a shared pool and handed back here, so it must not be used
        // after this line.
        StringBufferFactory.release(mapExprBuffer);
    }
}
