/*
 * Generates Java that, at run time, runs a collection expression for the target property named by
 * the step. Only when that run returns true does it set the step's PropertyName from
 * TargetPropertyName and apply the optional copy. While editing, missing required parameters end
 * generation early, and a non-empty target property name is checked as a property rule reference
 * before any code is emitted.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodCollectionCallExpression extends AbstractMethodWithCopySupport
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: MethodCollectionCallExpression.java 0 2019-10-10 14:59:02Z - $");

	private static final String sTargetProperty = "TargetPropertyName";
	private static final String sPropertyName = "PropertyName";

	@Override
    public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		Assembler aFUA = aContext.mFUA;

		if(aContext.mFUA.isEditing())
		{
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
			{
				return;
			}
		}

		ClipboardPage methodParams = aContext.mCurrentStepContext.mStepNamedParm;
		
		String targetProperty = methodParams.getString(sTargetProperty);
		
		// Only a non-empty target is validated. A leading dot is stripped, so ".Total" is looked
		// up as the property rule named "Total".
		if(aContext.mFUA.isEditing() && targetProperty.length() > 0)
		{
			String targetPropertyToValidate=targetProperty;
			if(targetPropertyToValidate.startsWith("."))
			{
				targetPropertyToValidate = targetPropertyToValidate.substring(1);
			}
			StringMap instancekeys = new HashStringMap();
			instancekeys.putString("pxObjClass", "Rule-Obj-Property");
			instancekeys.putString("pyPropertyName", targetPropertyToValidate);
			ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, methodParams.getProperty(sTargetProperty), targetPropertyToValidate);
			
		}		
		
		// The brace opened here is closed by the final addCode, so the assignment and copy emitted
		// between them sit inside the if block. Any early return has to come before this line to
		// keep the generated braces balanced.
		aFUA.addCode("if (pega.getInfEngUtils().runCollectionExpression("+"myStepPage.getProperty("+StringUtils.quote(targetProperty)+"))) {\n");

		aFUA.addCode(PREngineProvider.getGen().getFUAModelHelper().generateJavaForPropertySet(
			methodParams.getProperty(sPropertyName), 
			methodParams.getProperty(sTargetProperty), 
			aFUA,
			true));

		generatePropertyCopy(aContext, methodParams.getProperty(sPropertyName));
		
		aFUA.addCode("}\n");
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isCopySupported()
	{
		return true;
	}
}
