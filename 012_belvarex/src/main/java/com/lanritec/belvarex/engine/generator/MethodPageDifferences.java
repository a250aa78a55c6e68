/*
 * Produces no runtime behaviour for a Page-Differences step; it writes only a warning comment into
 * the generated code, so activities using this method compare nothing.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodPageDifferences implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodPageDifferences.java,v 1.8 2006/04/26 21:10:22 jdoe Exp $");

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;

        aFUA.addCode("// Warning: Page-Differences not currently "
                   + "implemented in BelvaRex v3\n");
    }
}
