/*
 * Prepares a decision-tree call inside a collection. It opens the decision tree rule keyed by the
 * step page's class and the unquoted DecisionTreeName, then emits code for the rule's scalar
 * parameters using the step's rule parameters and the for-each parameter map. After that it
 * delegates to the plain decision-tree method. A failure to open the rule is logged and processing
 * continues with a null rule page, so the parameter step still runs.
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

public class MethodCollectionPropertyMapDecisiontree extends MethodPropertyMapDecisiontree
{
	public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: MethodCollectionPropertyMapDecisiontree.java 0 2019-10-10 14:59:02Z - $");

	private static final LogHelper oLog = new LogHelper(MethodCollectionPropertyMapDecisiontree.class);
	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		Assembler theFUA = aContext.mFUA;
		
		ClipboardProperty thisMapRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("DecisionTreeName");
		String thisMap = thisMapRef.getStringValue();
		// A name given as a quoted literal is stripped of its quotes before it becomes the
		// pyDecisionTreeName key.
		String thisMapName = StringUtils.unquote(thisMap);
		
		StringMap instanceKeys = new HashStringMap();
		instanceKeys.putString("pxObjClass", "Rule-Declare-DecisionTree");
		instanceKeys.putString("pyClassName", theFUA.getStepPage().getClassName());
		instanceKeys.putString("pyDecisionTreeName", thisMapName);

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

		// Delegation comes last, so the scalar parameter code precedes the decision-tree code
		// generated by the superclass.
		super.executeActivityMethod(aContext);
	}
	/** {@inheritDoc} */
	@Override
	protected boolean isCopySupported()
	{
		return true;
	}
}
