package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.exec.internal.rules.FUAActivityMethodStepHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Method which implements Method.Thread-Stop
 */
public class MethodThreadStop implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: MethodThreadStop.java 0 2019-10-10 14:59:03Z - $");

	/**
	 * Implements method invocation of Thread-Stop. If the SignoffRequestor parameter is true, it delegates to
	 * Requestor-Stop; otherwise it generates setter code to set the Thread clipboard property pxStopPending to true.
	 *
	 * @param aContext
	 *            - the execution context during the first use assembly.
	 */

	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		// Only one branch emits code: a true SignoffRequestor delegates to Requestor-Stop and sets
		// no pxStopPending.
		FirstUseAssembler aFUA = aContext.mFUA;
		// Determine from the SignoffRequestor parameter whether the requestor should be stopped.
		ClipboardProperty signoffRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("SignoffRequestor");
		// Passing through Boolean normalizes the parameter to exactly "true" or "false", so the
		// string comparison below matches only a true interpretation.
		String signoff = new Boolean(StringUtils.interpretBoolean(signoffRef.getStringValue())).toString();

		// Delegate to Requestor-Stop
		if ("true".equals(signoff))
			FUAActivityMethodStepHelper.executeMethod("Requestor-Stop", aContext);
		// Generate code to set the Thread clipboard property
		else
			aFUA.addCode("tools.getThread().getThreadPage().putString(\"pxStopPending\", \"true\");\n");

	}

}
