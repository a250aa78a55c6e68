package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * " Method-MapValue"
 * Method used by Map Value step. Generates a call to 
 * com.belvarex.generated.pega_rules_map.ObtainValue
 */

public class MethodPropertyMapValue implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Systems Corp.";  //$NON-NLS-1$
    public static final String VERSION =  
   ModuleVersion.register("$Id: MethodPropertyMapValue.java,v 1.19 2006/04/26 21:10:26 devuser Exp $");  //$NON-NLS-1$

    /**
     * Constructor DO NOT REMOVE
     *  Change the existing modifier if required
     */
    public MethodPropertyMapValue()
    {
    }

    /**
     * Generate java for the activity step. Write calls to the
     * pega_rules_map.ObtainValue method.
     *
     * The "MapValue" step has the following parameters:
     *
     *        param.PropertyName     required - Property to extract value into
     *        param.MapName      required - The name of the map
     *        param.RowInput     required - The input value for the map lookup.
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
        // A case-insensitive "param." prefix of six characters marks a parameter target; the text
        // after it is the parameter name.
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
            // Names without a param or local prefix are translated as property references, and the
            // tertiary form is the Java expression used as the target.
            GeneratedCode generatedCodePropertyName = FUAJavaGenerateHelper.getJavaForExpression(thisProp, thisPropRef, aFUA, false);
            thisPropVar = generatedCodePropertyName.getTertiary();

        }

        ClipboardProperty thisMapRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MapName");  //$NON-NLS-1$
        String thisMap = thisMapRef.getStringValue();
        // Unlike the row input, the map name is translated with the final flag false.
        GeneratedCode thisMapCode = FUAJavaGenerateHelper.getStringForExpression(thisMap, thisMapRef, aFUA, false);
        thisMap = thisMapCode.getTertiary();

        ClipboardProperty thisRowInputRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RowInput");  //$NON-NLS-1$
        String thisRowInput = thisRowInputRef.getStringValue();
        GeneratedCode thisRowInputCode = FUAJavaGenerateHelper.getStringForExpression(thisRowInput, thisRowInputRef, aFUA, true);
        thisRowInput = thisRowInputCode.getTertiary();
        
        ClipboardProperty allowMissingPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AllowMissingProperties"); //$NON-NLS-1$
        String allowMissingPropValue =  allowMissingPropertyRef.getStringValue().trim();

        //
        // The final result may be ref, stringvalue or a property, just write out the calls
        //
        String pageName = aFUA.getUniqueID("map"); //$NON-NLS-1$
        // A unique variable name keeps the page separate when several map steps appear in one
        // activity.
        aFUA.addCode("ClipboardPage ").append(pageName).append(" = tools.getStepPage();\n");  //$NON-NLS-1$ //$NON-NLS-2$
        if (aContext.mCurrentStepContext.mStepPageClass.length() > 0)
        {
            // With a declared page class, a missing or unclassed step page is replaced by a new
            // page of that class before the lookup.
            aFUA.addCode("if ((").append(pageName).append(" == null) || ("). //$NON-NLS-1$//$NON-NLS-2$
            append(pageName).append(".getClassName().length() == 0)) {\n");  //$NON-NLS-1$//$NON-NLS-2$
            aFUA.addCode(pageName).append(" = tools.getThread().createPage(") //$NON-NLS-1$
            .append(StringUtils.quote(aContext.mCurrentStepContext.mStepPageClass)).append(", \"\");\n"); //$NON-NLS-1$
            aFUA.addCode("}\n\n"); //$NON-NLS-1$
        }
        else
        {
            // Without a page class, only a missing step page is replaced, using a new page with an
            // empty class name, so ObtainValue never receives null.
            aFUA.addCode("if (").append(pageName).append(" == null) {\n");  //$NON-NLS-1$//$NON-NLS-2$
            aFUA.addCode(pageName).append(" = tools.getThread().createPage(\"\", \"\");\n"); //$NON-NLS-1$//$NON-NLS-2$
            aFUA.addCode("}\n\n"); //$NON-NLS-1$
        }
        StringBuffer mapExprBuffer = StringBufferFactory.acquire(2048);
        mapExprBuffer
        .append("com.belvarex.generated.pega_rules_map.ObtainValue(tools, ").append(pageName).append(", ") //$NON-NLS-1$
        .append(thisMap).append(", ") //$NON-NLS-1$
        .append(thisRowInput).append(", ") //$NON-NLS-1$
        .append(StringUtils.interpretBoolean(allowMissingPropValue))
        .append(")"); //$NON-NLS-1$ 
        
        // An absent target, or one that translates to the empty literal "", generates no
        // assignment at all, so the map call is never emitted.
        if ((thisPropVar == null) || (thisPropVar.equals("\"\"")))  //$NON-NLS-1$
        {
        }
        else if (isparam)
        {
            aFUA.addCode("tools.putParamValue(").append(StringUtils.quote(thisPropVar)).append(", ") //$NON-NLS-1$ //$NON-NLS-2$
                .append(mapExprBuffer.toString()).append(");\n"); //$NON-NLS-1$                
        }
        else if (islocal)
        {
            // Local targets become plain assignments to a Java variable of that name.
            aFUA.addCode(thisPropVar).append(" = ").  //$NON-NLS-1$
                   append(mapExprBuffer.substring(0,mapExprBuffer.length())).append(";\n"); //$NON-NLS-1$                
        }
        else
        {
            aFUA.addCode(thisPropVar).append(".setValue("). //$NON-NLS-1$
             append(mapExprBuffer.substring(0,mapExprBuffer.length())).append(");\n"); //$NON-NLS-1$
        }
        // The pooled buffer goes back to the factory and must not be touched afterwards.
        StringBufferFactory.release(mapExprBuffer);
    }
}
