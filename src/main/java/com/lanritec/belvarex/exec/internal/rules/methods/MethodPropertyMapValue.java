/*
 * Emits Java for an activity step that sets a property from a single-dimension map lookup keyed by
 * a row input expression. While editing, it checks the required parameters and records a reference
 * to the named map. It then declares a page variable, and the generated code always ends up with a
 * page, replacing a missing one even when no page class is set. The ObtainValue call built from
 * the page, row input and missing-property flag is stored under .rhsExp, and the property set and
 * optional copy are emitted in EL-optimized mode.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Method handlers for the Map. Value method
 */
public class MethodPropertyMapValue extends AbstractMethodWithCopySupport
{
    @SuppressWarnings("hiding")
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";

    @SuppressWarnings("hiding")
    public static final String VERSION = ModuleVersion
    .register("$Id: MethodPropertyMapValue.java 0 2019-10-10 14:59:03Z - $");

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod#executeActivityMethod(com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext)
     */
    @Override
    @SuppressWarnings("deprecation")
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        Assembler aFUA = aContext.mFUA;

        // While editing, a missing required parameter ends the step before any code is added.
        if ( aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName) )
        {
            return;
        }

        ClipboardProperty thisPropRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PropertyName");
        ClipboardProperty thisMapRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MapName");
        String thisMap = thisMapRef.getStringValue();
        // Validate the reference on map and update referencing rules
        if ( aContext.mFUA.isEditing() && (thisMap.length() > 0) && !thisMap.contains(".") )
        {
            String thisMapName = StringUtils.unquote(thisMap);
            StringMap instancekeys = new HashStringMap();
            instancekeys.putString("pxObjClass", "Rule-Obj-MapValue");
            instancekeys.putString("pyMapName", thisMapName);
            ActivityUtilityMethods.validateAndUpdateReferencingRules( aContext, instancekeys, thisMapRef, thisMapName );
        }

        ClipboardProperty thisRowInputRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RowInput");
        String thisRowInput = thisRowInputRef.getStringValue();
        // Translate the row input expression into generated code
        CodeGenerator thisRowInputCode = aFUA.getStringForExpression(thisRowInput, thisRowInputRef, true, true);
        thisRowInput = thisRowInputCode.getTertiary();

        ClipboardProperty allowMissingPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AllowMissingProperties");
        // Trimmed so that padding around the flag does not alter what interpretBoolean produces.
        String allowMissingPropValue = allowMissingPropertyRef.getStringValue().trim();


		// A unique identifier per step avoids duplicate ClipboardPage declarations when several
		// steps share one generated body.
		final String pageName = aFUA.getUniqueID("map");

		aFUA.addCode("ClipboardPage ").append(pageName).append(" = tools.getStepPage();\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// With a declared class, a step page that is null or has an empty class name is replaced
		// by a new page of that class; for example, an unclassed step page is swapped out here,
		// though the else branch would keep it.
		if(aContext.mCurrentStepContext.mStepPageClass.length() > 0)
		{
			 aFUA.addCode("if ((").append(pageName).append(" == null) || (").append(pageName).append(".getClassName().length() == 0)) {\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			 aFUA.addCode(pageName).append(" = tools.getThread().createPage(").append(StringUtils.quote(aContext.mCurrentStepContext.mStepPageClass)).append(", \"\");\n"); //$NON-NLS-1$ //$NON-NLS-2$
			 aFUA.addCode("}\n\n"); //$NON-NLS-1$
		} else
		{
			 // Without a declared class, only a null step page is replaced, and the replacement is
			 // an unclassed page; an existing page is kept whatever its class.
			 aFUA.addCode("if (").append(pageName).append(" == null) {\n"); //$NON-NLS-1$ //$NON-NLS-2$
			 aFUA.addCode(pageName).append(" = tools.getThread().createPage(\"\", \"\");\n"); //$NON-NLS-1$
			 aFUA.addCode("}\n\n"); //$NON-NLS-1$
		}
		
		final StringBuilder mapExprBuffer = StringBuilderFactory.acquire(2048);

        // Arguments are tools, the page variable, the literal text setName, the translated row
        // input and the interpreted missing-property flag, in that order.
        mapExprBuffer.append("com.belvarex.generated.pega_rules_map.ObtainValue(tools, ").append(pageName) //$NON-NLS-1$
                .append(", ").append("setName") //$NON-NLS-1$ //$NON-NLS-2$
                .append(", ").append(thisRowInput).append(", ").append(StringUtils.interpretBoolean(allowMissingPropValue)).append(")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		try
		{
			// Generate the property set with EL-optimized code
			aFUA.setUseElOptimizedCode(true);
			
	        // Set the expression on the RHS for assembly
	        aFUA.getDefinition().putString(".rhsExp", mapExprBuffer.toString());
			
	        // The rule-tracking call is emitted before the set only when the step has a response
	        // action configured.
	        if (aContext.mCurrentStepContext.mHasResponeActionConfigured)
	        {
	        	aFUA.addCode("pega.enableRuleTrackingForCollection();\n"); //$NON-NLS-1$
	        }
			
			// perform a "set" of the property using the generated string
			// and then copy the property if requested
			aFUA.addCode(PREngineProvider.getGen().getFUAModelHelper().generateJavaForPropertySet(
					thisPropRef, thisMapRef, aFUA, true));
			
			// release the buffer
			StringBuilderFactory.release(mapExprBuffer);

			// Copy the property if it was flagged to copy in the config
			generatePropertyCopy(aContext, thisPropRef);
		}
		finally
		{
			// Turned off in finally so later step generation runs with EL-optimized mode cleared
			// even when this block throws.
			aFUA.setUseElOptimizedCode(false);
		}
    }
}
