/*
 * Emits Java for an activity step that sets a property to the value a decision table returns for
 * the step page. While editing, it first checks the required parameters and records a reference to
 * the named table. It then writes a page-variable declaration into the assembler and builds an
 * ObtainValue call as the right-hand side, stored under .rhsExp. Finally it emits the property set
 * and any configured copy. The assembler's EL-optimized flag is on only around that set and copy,
 * and is switched off on every exit from that block.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Method handler that sets a property from a decision table
 */
public class MethodPropertyMapDecisiontable extends AbstractMethodWithCopySupport
{
    @SuppressWarnings("hiding")
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";

    @SuppressWarnings("hiding")
    public static final String VERSION = ModuleVersion
    .register("$Id: MethodPropertyMapDecisiontable.java 0 2019-10-10 14:59:02Z - $");

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod#executeActivityMethod(com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext)
     */
    @Override
    @SuppressWarnings("deprecation")
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        Assembler aFUA = aContext.mFUA;

        // Validation runs only while editing; a missing required parameter ends the step with no
        // code emitted, while outside editing the parameters are read without this check.
        if ( aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName) )
        {
            return;
        }

        ClipboardProperty thisPropRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PropertyName");
        ClipboardProperty thisTableRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("DecisionTableName");
        String thisTable = thisTableRef.getStringValue();
        // Validate the reference on decision table and update referencing rules
        if ( aContext.mFUA.isEditing() && (thisTable.length() > 0) && !thisTable.contains(".") )
        {
            String thisTableName = StringUtils.unquote(thisTable);
            StringMap instancekeys = new HashStringMap();
            instancekeys.putString("pxObjClass",
                    "Rule-Declare-DecisionTable");
            instancekeys.putString("pyPurpose", thisTableName);
            ActivityUtilityMethods.validateAndUpdateReferencingRules( aContext, instancekeys, thisTableRef, thisTableName );
        }

        ClipboardProperty allowMissingPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AllowMissingProperties");
        // Trimmed so surrounding spaces do not change what interpretBoolean makes of the flag.
        String allowMissingPropValue = allowMissingPropertyRef.getStringValue().trim();

		// A fresh identifier per call keeps this step's ClipboardPage variable from clashing with
		// one declared by another step in the same generated body.
		final String pageName = aFUA.getUniqueID("map");

		aFUA.addCode("ClipboardPage ").append(pageName).append(" = tools.getStepPage();\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// With a step page class set, the generated code replaces a null step page, or one whose
		// class name is empty, with a new page of that class; with no class the step page is used
		// as it is, even when null.
		if(aContext.mCurrentStepContext.mStepPageClass.length() > 0)
		{
			 aFUA.addCode("if ((").append(pageName).append(" == null) || (").append(pageName).append(".getClassName().length() == 0)) {\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			 aFUA.addCode(pageName).append(" = tools.getThread().createPage(").append(StringUtils.quote(aContext.mCurrentStepContext.mStepPageClass)).append(", \"\");\n"); //$NON-NLS-1$ //$NON-NLS-2$
			 aFUA.addCode("}\n\n"); //$NON-NLS-1$
		}

		final StringBuilder mapExprBuffer = StringBuilderFactory.acquire(256);

        // The call takes the tools handle, the page variable, the literal text setName and the
        // interpreted missing-property flag, and exists only as a string until it is stored below.
        mapExprBuffer.append("com.belvarex.generated.pega_rules_decisiontable.ObtainValue(tools, ").append(pageName) //$NON-NLS-1$
                .append(", ").append("setName") //$NON-NLS-1$ //$NON-NLS-2$
                .append(", ").append(StringUtils.interpretBoolean(allowMissingPropValue)).append(")"); //$NON-NLS-1$ //$NON-NLS-2$

		try
		{
			// Generate the property set with EL-optimized code
			aFUA.setUseElOptimizedCode(true);

	        // Set the expression on the RHS for assembly
	        aFUA.getDefinition().putString(".rhsExp", mapExprBuffer.toString());
			
	        if (aContext.mCurrentStepContext.mHasResponeActionConfigured)
	        {
	        	aFUA.addCode("pega.enableRuleTrackingForCollection();\n"); //$NON-NLS-1$
	        }
			
			// perform a "set" of the property using the generated string
			// and then copy the property if requested
			aFUA.addCode(PREngineProvider.getGen().getFUAModelHelper().generateJavaForPropertySet(
					thisPropRef, thisTableRef, aFUA, true));
			
			// The pooled buffer is returned once its text has been copied into the definition and
			// the set code is emitted.
			StringBuilderFactory.release(mapExprBuffer);

			// Copy the property if it was flagged to copy in the config
			generatePropertyCopy(aContext, thisPropRef);
		}
		finally
		{
			// Resetting in finally keeps later steps from being generated in EL-optimized mode if
			// the set or copy generation throws.
			aFUA.setUseElOptimizedCode(false);
		}

    }
}
