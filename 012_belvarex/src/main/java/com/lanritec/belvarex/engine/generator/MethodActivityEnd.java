package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * Emits a call that ends the running activity when the generated step executes.
 */
public class MethodActivityEnd implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodActivityEnd.java,v 1.9 2006/04/26 21:10:26 jdoe Exp $");

    /**
     * Executes the expression contained in the Method Activity step.
     * @param aContext an object containing the complete context of the currently executing activity
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        // Cache associated objects
        FirstUseAssembler aFUA = aContext.mFUA;

        // Generate the call that ends the activity
        aFUA.addCode( "pega.terminateActivity();\n" );
    }

}
