package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * This class will clear the activity status, or back out only the worst
 * status when the 'BackoutWorstOnly' parameter is set.
 * 
 * @see ExecuteStepMethod
 */
public class MethodActivityClearStatus implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodActivityClearStatus.java,v 1.1 2006/05/02 21:00:50 asmith Exp $");
	
    /**
     * Executes the expression contained in the Method Activity step.
     * @param aContext an object containing the complete context of the currently executing activity
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        // Cache associated objects
        FirstUseAssembler aFUA = aContext.mFUA;

        // Find the 'BacKoutWorstOnly' parameter
        ClipboardProperty cBackoutWorstOnly = aContext.mCurrentStepContext.mStepNamedParm.getProperty("BackoutWorstOnly");
    	// BackoutWorstOnly is read without a null check, so the step parameter page must define
    	// this property.
    	String sBackoutWorstOnly = cBackoutWorstOnly.getStringValue();
    	boolean isBackoutWorstOnly = StringUtils.interpretBoolean(sBackoutWorstOnly);
    	
    	// Only one of the two calls is emitted: backing out the worst status leaves the rest of
    	// the activity status in place, while clear resets it all.
    	if (isBackoutWorstOnly)
	      aFUA.addCode("tools.getActivityStatus().backoutWorst();\n");
    	else
    	  aFUA.addCode("tools.getActivityStatus().clear();\n");
    }
}
