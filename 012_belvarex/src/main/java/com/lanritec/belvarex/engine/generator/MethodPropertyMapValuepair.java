package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * " Method-MapValuepair"
 * Method used by Map Valuepair step. Generates a call to 
 * com.belvarex.generated.pega_rules_map.ObtainValuePair
 */

public class MethodPropertyMapValuepair implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Systems Corp.";  //$NON-NLS-1$
    public static final String VERSION =  
   ModuleVersion.register("$Id: MethodPropertyMapValuepair.java,v 1.15 2006/04/26 21:10:24 devuser Exp $");  //$NON-NLS-1$

    /**
     * Constructor DO NOT REMOVE
     *  Change the existing modifier if required
     */
    public MethodPropertyMapValuepair()
    {
    }

    /**
     * Generate java for the activity step. Write calls to the
     * pega_rules_map.ObtainValuePair method.
     *
     * The "MapValuepair" step has the following parameters:
     *
     *        param.PropertyName     required - Property to extract value into
     *        param.MapName      required - The name of the map
     *        param.RowInput     required - The input value for the map lookup.
     *        param.ColumnInput  required - The input value for the map lookup.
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
        // A case-insensitive six-character "param." prefix sends the result to the named
        // parameter.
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
            // Unprefixed names are translated as property references and assigned through
            // setValue.
            GeneratedCode generatedCodePropertyName = FUAJavaGenerateHelper.getJavaForExpression(thisProp, thisPropRef, aFUA, false);
            thisPropVar = generatedCodePropertyName.getTertiary();

        }

        ClipboardProperty thisMapRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MapName");  //$NON-NLS-1$
        String thisMap = thisMapRef.getStringValue();
        // The map name uses the false flag, while the row and column inputs below use true.
        GeneratedCode thisMapCode = FUAJavaGenerateHelper.getStringForExpression(thisMap, thisMapRef, aFUA, false);
        thisMap = thisMapCode.getTertiary();

        ClipboardProperty thisRowInputRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RowInput");  //$NON-NLS-1$
        String thisRowInput = thisRowInputRef.getStringValue();
        GeneratedCode thisRowInputCode = FUAJavaGenerateHelper.getStringForExpression(thisRowInput, thisRowInputRef, aFUA, true);
        thisRowInput = thisRowInputCode.getTertiary();

        ClipboardProperty thisColumnInputRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ColumnInput");  //$NON-NLS-1$
        String thisColumnInput = thisColumnInputRef.getStringValue();
        // The column input is the second lookup key, passed to ObtainValuePair after the row
        // input.
        GeneratedCode thisColumnInputCode = FUAJavaGenerateHelper.getStringForExpression(thisColumnInput, thisColumnInputRef, aFUA, true);
        thisColumnInput = thisColumnInputCode.getTertiary();
        
        ClipboardProperty allowMissingPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AllowMissingProperties"); //$NON-NLS-1$
        String allowMissingPropValue =  allowMissingPropertyRef.getStringValue().trim();

        //
        // The final result may be ref, stringvalue or a property, just write out the calls
        //
        String pageName = aFUA.getUniqueID("map"); //$NON-NLS-1$
        // The step page is held in a uniquely named variable so repeated steps don't collide.
        aFUA.addCode("ClipboardPage ").append(pageName).append(" = tools.getStepPage();\n");  //$NON-NLS-1$ //$NON-NLS-2$
        if (aContext.mCurrentStepContext.mStepPageClass.length() > 0)
        {
            // With a declared page class, a missing or unclassed step page is replaced by a new
            // page of that class.
            aFUA.addCode("if ((").append(pageName).append(" == null) || ("). //$NON-NLS-1$//$NON-NLS-2$
            append(pageName).append(".getClassName().length() == 0)) {\n");  //$NON-NLS-1$//$NON-NLS-2$
            aFUA.addCode(pageName).append(" = tools.getThread().createPage(") //$NON-NLS-1$
            .append(StringUtils.quote(aContext.mCurrentStepContext.mStepPageClass)).append(", \"\");\n"); //$NON-NLS-1$
            aFUA.addCode("}\n\n"); //$NON-NLS-1$
        }
        else
        {
            // Without a page class, only a missing step page is replaced, using a new page with an
            // empty class name, so ObtainValuePair never receives null.
            aFUA.addCode("if (").append(pageName).append(" == null) {\n");  //$NON-NLS-1$//$NON-NLS-2$
            aFUA.addCode(pageName).append(" = tools.getThread().createPage(\"\", \"\");\n"); //$NON-NLS-1$//$NON-NLS-2$
            aFUA.addCode("}\n\n"); //$NON-NLS-1$
        }
        StringBuffer mapExprBuffer = StringBufferFactory.acquire(2048);
        mapExprBuffer
        .append("com.belvarex.generated.pega_rules_map.ObtainValuePair(tools, ").append(pageName).append(", ") //$NON-NLS-1$
        .append(thisMap).append(", ") //$NON-NLS-1$
        .append(thisRowInput).append(", ") //$NON-NLS-1$
        .append(thisColumnInput).append(", ") //$NON-NLS-1$
        .append(StringUtils.interpretBoolean(allowMissingPropValue))
        .append(")"); //$NON-NLS-1$ 
        
        // An absent or empty-literal target produces no code, so the lookup is skipped completely.
        if ((thisPropVar == null) || (thisPropVar.equals("\"\"")))  //$NON-NLS-1$
        {
        }
        else if (isparam)
        {
            aFUA.addCode("tools.putParamValue(").append(StringUtils.quote(thisPropVar)).append(", ") //$NON-NLS-1$ //$NON-NLS-2$
            .append(mapExprBuffer.substring(0,mapExprBuffer.length())).append(");\n");  //$NON-NLS-1$                
        }
        else if (islocal)
        {
            aFUA.addCode(thisPropVar).append(" = ").  //$NON-NLS-1$
            append(mapExprBuffer.substring(0,mapExprBuffer.length())).append(";\n");  //$NON-NLS-1$                
        }
        else
        {
            // Property targets get setValue only; unlike the decision tree step, no dictionary
            // validation follows.
            aFUA.addCode(thisPropVar).append(".setValue("). //$NON-NLS-1$
            append(mapExprBuffer.substring(0,mapExprBuffer.length())).append(");\n"); //$NON-NLS-1$
            
        }
        // The buffer is returned to the shared pool.
        StringBufferFactory.release(mapExprBuffer);
    }
}
