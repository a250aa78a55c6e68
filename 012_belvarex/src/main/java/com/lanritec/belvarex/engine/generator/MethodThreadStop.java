package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * This method is responsible for stopping the requestor's thread from
 * executing any further pending activities
 *
 * If the SignoffRequestor parameter is true, the Requestor-Stop method
 * is generated instead.
 *
 * Otherwise, the thread sets a Stop-Pending flag on its thread page
 */
public class MethodThreadStop implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodThreadStop.java,v 1.16 2006/04/26 21:10:19 devuser Exp $");

    /**
     * Public no-arg constructor
     */
    public MethodThreadStop()
    {}

    /**
     * Execute the method
     *
     * @param aContext assembler context
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;

        ClipboardProperty signoffRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("SignoffRequestor");
        // The value is normalized through interpretBoolean and rendered as "true" or "false", so
        // any spelling accepted as true selects the signoff path.
        String signoff = new Boolean(StringUtils.interpretBoolean(signoffRef.getStringValue())).toString();

        if ("true".equals(signoff))
        {
            // Signing off delegates wholly to Requestor-Stop; no stop-pending flag is set in that
            // case.
            FUAActivityMethodStepHelper.executeMethod("Requestor-Stop", aContext);
        }
        else
        {
            // Only sets a flag on the thread page; the thread keeps running until the flag is
            // checked.
            aFUA.addCode("tools.getThread().getThreadPage().putString(\"pxStopPending\", \"true\");\n");
        }
    }
}
