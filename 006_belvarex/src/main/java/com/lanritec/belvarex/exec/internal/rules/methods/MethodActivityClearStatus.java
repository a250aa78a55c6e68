/*
 * Emits the single runtime statement for a step that resets the activity status: a call to
 * backoutWorst() when the step's BackoutWorstOnly parameter reads as true, otherwise a call to
 * clear().
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodActivityClearStatus implements ExecuteStepMethod
{
	public static final String  COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String  VERSION   = ModuleVersion.register("$Id: MethodActivityClearStatus.java 0 2019-10-10 14:59:02Z - $");

	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		// convenience references
		FirstUseAssembler	aFUA	 			= aContext.mFUA;

		ClipboardProperty	cBackoutWorstOnly	= aContext.mCurrentStepContext.mStepNamedParm.getProperty("BackoutWorstOnly");
		String 				sBackoutWorstOnly 	= cBackoutWorstOnly.getStringValue();

		// interpretBoolean turns the parameter text into the flag, and no required-parameter
		// validation runs before it.
		boolean				isBackoutWorstOnly = StringUtils.interpretBoolean(sBackoutWorstOnly);

		if (isBackoutWorstOnly) {
			aFUA.addCode("tools.getActivityStatus().backoutWorst();\n");
		}
		else {
			aFUA.addCode("tools.getActivityStatus().clear();\n");
		}

    }
}
