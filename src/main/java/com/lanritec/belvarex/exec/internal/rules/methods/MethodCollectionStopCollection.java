/*
 * Generates the code that ends the current collection step by setting nextBlock to POST. When the
 * step's StopAllProcessing parameter is exactly the string true, it first writes ALL into the
 * pzStopCollection entry of the parameter page, so code reading that page after this step can see
 * the request.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class MethodCollectionStopCollection implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: MethodCollectionStopCollection.java 0 2019-10-10 14:59:02Z - $");

	/** Name of the optional parameter to use to request that all collections should stop immediately. */
	public static final String STOP_ALL_PARAMETER_NAME = "StopAllProcessing";
	
	/** {@inheritDoc} */
	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		if(aContext.mFUA.isEditing())
		{
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
			{
				return;
			}
		}
	
		ClipboardPage methodParams = aContext.mCurrentStepContext.mStepNamedParm;
		String stopAllCollectionsValue = methodParams.getString(STOP_ALL_PARAMETER_NAME);

		// The comparison is case-sensitive and null-safe, so a missing parameter or a value such
		// as TRUE leaves stopAll false.
		boolean stopAll = "true".equals(stopAllCollectionsValue);
		
		// If requested stop all currently executing collections by sending the magic "keyword" ALL.
		if (stopAll)
		{
			aContext.mFUA.addCode(" // configured to stop all: set Param.StopAllProcessing == ALL to notify caller\n")
			.append("tools.getParameterPage().putString(\"pzStopCollection\", \"ALL\");\n");
		}
		
		// nextBlock is set whether or not stop-all was requested, as long as validation did not
		// return early.
		aContext.mFUA.addCode("nextBlock = \"POST\";\n");
	}
}
