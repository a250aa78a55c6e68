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
 * Method handlers for the Map. ValuePair method
 */
public class MethodPropertyMapValuepair extends AbstractMethodWithCopySupport
{
    @SuppressWarnings("hiding")
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";

    @SuppressWarnings("hiding")
    public static final String VERSION = ModuleVersion
    .register("$Id: MethodPropertyMapValuepair.java 0 2019-10-10 14:59:03Z - $");

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod#executeActivityMethod(com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext)
     */
    @Override
    @SuppressWarnings("deprecation")
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        Assembler aFUA = aContext.mFUA;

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
        // Row and column inputs both become Java expressions in the call, so each is turned into
        // its tertiary code form.
        CodeGenerator thisRowInputCode = aFUA.getStringForExpression(thisRowInput, thisRowInputRef, true, true);
        thisRowInput = thisRowInputCode.getTertiary();
        ClipboardProperty thisColumnInputRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ColumnInput");
        String thisColumnInput = thisColumnInputRef.getStringValue();
        CodeGenerator thisColumnInputCode = aFUA.getStringForExpression(thisColumnInput, thisColumnInputRef, true,
                true);
        thisColumnInput = thisColumnInputCode.getTertiary();

        ClipboardProperty allowMissingPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AllowMissingProperties");
        // Trimmed so spaces around the flag do not affect interpretBoolean.
        String allowMissingPropValue = allowMissingPropertyRef.getStringValue().trim();


		final String pageName = aFUA.getUniqueID("map");

		aFUA.addCode("ClipboardPage ").append(pageName).append(" = tools.getStepPage();\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// A page of the declared class replaces a missing or unclassed step page; as in the
		// single-value map, a missing page is replaced by an unclassed one when no class is set.
		if(aContext.mCurrentStepContext.mStepPageClass.length() > 0)
		{
			 aFUA.addCode("if ((").append(pageName).append(" == null) || (").append(pageName).append(".getClassName().length() == 0)) {\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			 aFUA.addCode(pageName).append(" = tools.getThread().createPage(").append(StringUtils.quote(aContext.mCurrentStepContext.mStepPageClass)).append(", \"\");\n"); //$NON-NLS-1$ //$NON-NLS-2$
			 aFUA.addCode("}\n\n"); //$NON-NLS-1$
		} else
		{
			 aFUA.addCode("if (").append(pageName).append(" == null) {\n"); //$NON-NLS-1$ //$NON-NLS-2$
			 aFUA.addCode(pageName).append(" = tools.getThread().createPage(\"\", \"\");\n"); //$NON-NLS-1$
			 aFUA.addCode("}\n\n"); //$NON-NLS-1$
		}
		
		// Returned to the factory after a successful set only; an exception skips the release.
		final StringBuilder mapExprBuffer = StringBuilderFactory.acquire(2048);

        // Arguments go in the order page, setName, row, column, flag; the column input always
        // follows the row input.
        mapExprBuffer.append("com.belvarex.generated.pega_rules_map.ObtainValuePair(tools, ").append(pageName) //$NON-NLS-1$
                .append(", ").append("setName") //$NON-NLS-1$ //$NON-NLS-2$
                .append(", ").append(thisRowInput).append(", ").append(thisColumnInput) //$NON-NLS-1$ //$NON-NLS-2$
                .append(", ").append(StringUtils.interpretBoolean(allowMissingPropValue)).append(")"); //$NON-NLS-1$ //$NON-NLS-2$

		try
		{
			// Generate the property set with EL-optimized code
			aFUA.setUseElOptimizedCode(true);

	        // Set the expression on the RHS for assembly
	        aFUA.getDefinition().putString(".rhsExp", mapExprBuffer.toString());
			
	        // Enabled before the set so the value-pair lookup is tracked.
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
			// Reset in finally because the assembler mode would otherwise carry into later steps.
			aFUA.setUseElOptimizedCode(false);
		}

    }

}
