/*
 * Handles the value-pair variant of a collection map-value step. It builds Rule-Obj-MapValue keys
 * from the step page class and the unquoted MapName, opens that rule, and emits code for its
 * scalar parameters. The pair-specific generation is then left to the superclass. If the rule
 * cannot be opened, the Throwable is logged and null is passed to parameter processing.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssembler;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodCollectionPropertyMapValuepair extends MethodPropertyMapValuepair
{
	public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: MethodCollectionPropertyMapValuepair.java 0 2019-10-10 14:59:02Z - $");

	private static final LogHelper oLog = new LogHelper(MethodCollectionPropertyMapValue.class);
	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		Assembler theFUA = aContext.mFUA;
		
		ClipboardProperty thisMapRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MapName");
		String thisMap = thisMapRef.getStringValue();
		// The step parameter value is unquoted before use as the pyMapName key, so the key holds
		// the bare map name.
		String thisMapName = StringUtils.unquote(thisMap);
		
		StringMap instanceKeys = new HashStringMap();
		instanceKeys.putString("pxObjClass", "Rule-Obj-MapValue");
		instanceKeys.putString("pyClassName", theFUA.getStepPage().getClassName());
		instanceKeys.putString("pyMapName", thisMapName);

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

		// The superclass runs only after the parameter code is in place, which keeps the
		// parameters ahead of the value-pair code in the generated output.
		super.executeActivityMethod(aContext);
	}
	/** {@inheritDoc} */
	@Override
	protected boolean isCopySupported()
	{
		return true;
	}
}
