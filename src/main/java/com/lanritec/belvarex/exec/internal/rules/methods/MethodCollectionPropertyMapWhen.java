/*
 * Generates code that evaluates a when rule inside a collection and stores the result in the
 * step's PropertyName. After optional required-parameter validation, it opens the when rule named
 * by WhenName for the step page's class and emits code for its scalar parameters. While editing,
 * it also records a reference to that when rule. It then switches the assembler into EL-optimized
 * mode with a .rhsExp entry naming the evaluator call, and emits the property assignment and copy.
 * The mode is switched back in a finally block.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssembler;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodCollectionPropertyMapWhen extends AbstractMethodWithCopySupport
{
	public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: MethodCollectionPropertyMapWhen.java 0 2019-10-10 14:59:02Z - $");

	private static final LogHelper oLog = new LogHelper(MethodCollectionPropertyMapWhen.class);
	@SuppressWarnings("resource")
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
		
		Assembler theFUA = aContext.mFUA;
		
		ClipboardProperty thisWhenRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("WhenName");
		String thisWhen = thisWhenRef.getStringValue();
		String thisWhenName = StringUtils.unquote(thisWhen);
		
		StringMap instanceKeys = new HashStringMap();
		instanceKeys.putString("pxObjClass", "Rule-Obj-When");
		instanceKeys.putString("pyClassName", theFUA.getStepPage().getClassName());
		instanceKeys.putString("pyBlockName", thisWhenName);

		ClipboardPage rulePageForTargetOfCall = null;
		try
		{
			rulePageForTargetOfCall = aContext.mFUA.openRule(instanceKeys, false);
		}
		catch (Throwable thr)
		{
			oLog.error(thr);
		}

		// process the scalar parameters of the target rule
		PREngineProvider.getGen().getFUAHelper().processScalarParameters(rulePageForTargetOfCall, false, theFUA.addCode(""), aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsRuleParams"), ActivityAssembler.createForEachParamsMap(aContext), theFUA); 
		
		ClipboardProperty thisPropRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PropertyName");

		// Only a non-empty WhenName with no dot is validated as a when rule reference; for
		// example, IsActive is checked but a.IsActive is not. These keys carry no class, unlike
		// the lookup above.
		if(aContext.mFUA.isEditing() && thisWhen.length() > 0 && !thisWhen.contains("."))
		{
			StringMap instancekeys = new HashStringMap();
			instancekeys.putString("pxObjClass", "Rule-Obj-When");
			instancekeys.putString("pyBlockName", thisWhenName);
			ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, thisWhenRef, thisWhenName);
		}

		StringBuilder mapExprBuffer = StringBuilderFactory.acquire(64);
		mapExprBuffer.append("com.belvarex.generated.pega_rules_expressionevaluators.evaluateWhen(setName)");

		try
		{
			// The EL-optimized flag and the .rhsExp entry are set before
			// generateJavaForPropertySet, so that call runs under this state. The finally clears
			// the flag even if generation throws, so later steps are not generated in this mode.
			aFUA.setUseElOptimizedCode(true);
			aFUA.getDefinition().putString(".rhsExp", mapExprBuffer.toString());
		
			// Rule tracking for the collection is turned on in the generated code only when the
			// step has a response action configured.
			if(aContext.mCurrentStepContext.mHasResponeActionConfigured){
				aFUA.addCode("pega.enableRuleTrackingForCollection();\n");
			}
			
			aFUA.addCode(
				PREngineProvider.getGen().getFUAModelHelper().generateJavaForPropertySet(thisPropRef, thisWhenRef, aFUA, true));
		
			StringBuilderFactory.release(mapExprBuffer);
			generatePropertyCopy(aContext, thisPropRef);
		}
		finally
		{
			aFUA.setUseElOptimizedCode(false);
		}
			
	}
	/** {@inheritDoc} */
	@Override
	protected boolean isCopySupported()
	{
		return true;
	}
}
