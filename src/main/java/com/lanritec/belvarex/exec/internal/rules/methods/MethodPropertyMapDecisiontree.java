/*
 * Emits Java for an activity step that sets a property to the result of a decision tree evaluated
 * against an input expression. While editing, it checks the required parameters and records a
 * reference to the named tree. The Input parameter is translated into Java text and placed, with
 * the page variable and the missing-property flag, into an ObtainValue call stored under .rhsExp.
 * The assembler then emits the property set and any configured copy, with EL-optimized mode
 * switched on only for that block.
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
 * Method handler that sets a property from a decision tree
 */
public class MethodPropertyMapDecisiontree extends AbstractMethodWithCopySupport
{
    @SuppressWarnings("hiding")
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";

    @SuppressWarnings("hiding")
    public static final String VERSION = ModuleVersion
    .register("$Id: MethodPropertyMapDecisiontree.java 0 2019-10-10 14:59:03Z - $");

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod#executeActivityMethod(com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext)
     */
    @Override
    @SuppressWarnings("deprecation")
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        Assembler aFUA = aContext.mFUA;

        // While editing, a missing required parameter stops the step with no code emitted.
        if ( aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName) )
        {
            return;
        }

        ClipboardProperty thisPropRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PropertyName");
        ClipboardProperty thisTreeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("DecisionTreeName");
        String thisTree = thisTreeRef.getStringValue();
        // Validate the reference on decision tree and update referencing rules
        if ( aContext.mFUA.isEditing() && (thisTree.length() > 0) && !thisTree.contains(".") )
        {
            String thisTreeName = StringUtils.unquote(thisTree);
            StringMap instancekeys = new HashStringMap();
            instancekeys.putString("pxObjClass",
                    "Rule-Declare-DecisionTree");
            instancekeys.putString("pyDecisionTreeName", thisTreeName);
            ActivityUtilityMethods.validateAndUpdateReferencingRules( aContext, instancekeys, thisTreeRef, thisTreeName );
        }

        ClipboardProperty thisInputRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Input");
        String thisInput = thisInputRef.getStringValue();
        // Translate the input expression into generated code
        CodeGenerator thisInputCode = aFUA.getStringForExpression(thisInput, thisInputRef, true, true);
        thisInput = thisInputCode.getTertiary();

        ClipboardProperty allowMissingPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AllowMissingProperties");
        // Trimmed before interpretBoolean reads it, so padding around the flag value has no
        // effect.
        String allowMissingPropValue = allowMissingPropertyRef.getStringValue().trim();


		// A unique identifier per step keeps the generated ClipboardPage declaration from
		// colliding with those of other steps.
		final String pageName = aFUA.getUniqueID("map");

		aFUA.addCode("ClipboardPage ").append(pageName).append(" = tools.getStepPage();\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Only when the step declares a page class does the generated code replace a null or
		// unclassed step page with a new page of that class; otherwise a null step page is passed
		// on as is.
		if(aContext.mCurrentStepContext.mStepPageClass.length() > 0)
		{
			 aFUA.addCode("if ((").append(pageName).append(" == null) || (").append(pageName).append(".getClassName().length() == 0)) {\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			 aFUA.addCode(pageName).append(" = tools.getThread().createPage(").append(StringUtils.quote(aContext.mCurrentStepContext.mStepPageClass)).append(", \"\");\n"); //$NON-NLS-1$ //$NON-NLS-2$
			 aFUA.addCode("}\n\n"); //$NON-NLS-1$
		}

		final StringBuilder mapExprBuffer = StringBuilderFactory.acquire(2048);

        // Argument order in the generated call is tools, page variable, the literal text setName,
        // translated input, then the interpreted missing-property flag.
        mapExprBuffer.append("com.belvarex.generated.pega_rules_decisiontree.ObtainValue(tools, ").append(pageName) //$NON-NLS-1$
                .append(", ").append("setName") //$NON-NLS-1$ //$NON-NLS-2$
                .append(", ").append(thisInput).append(", ").append(StringUtils.interpretBoolean(allowMissingPropValue)).append(")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		try
		{
			// Generate the property set with EL-optimized code
			aFUA.setUseElOptimizedCode(true);
			
	        // Set the expression on the RHS for assembly
	        aFUA.getDefinition().putString(".rhsExp", mapExprBuffer.toString());

	        // Rule tracking is enabled in the generated code ahead of the set only when the step
	        // has a response action configured.
	        if (aContext.mCurrentStepContext.mHasResponeActionConfigured)
	        {
	        	aFUA.addCode("pega.enableRuleTrackingForCollection();\n"); //$NON-NLS-1$
	        }
			
			// perform a "set" of the property using the generated string
			// and then copy the property if requested
			aFUA.addCode(PREngineProvider.getGen().getFUAModelHelper().generateJavaForPropertySet(
					thisPropRef, thisTreeRef, aFUA, true));
			
			// release the buffer
			StringBuilderFactory.release(mapExprBuffer);

			// Copy the property if it was flagged to copy in the config
			generatePropertyCopy(aContext, thisPropRef);
		}
		finally
		{
			// Clearing the flag in finally means a failure in the set or copy generation cannot
			// leave later steps in EL-optimized mode.
			aFUA.setUseElOptimizedCode(false);
		}
    }
}
