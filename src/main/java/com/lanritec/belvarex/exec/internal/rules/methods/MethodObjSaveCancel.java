/*
 * Emits Java source for an Obj-Save-Cancel step: a call to cancelDeferredUpdate on myStepPage,
 * with any PRException logged at error level rather than rethrown.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;

public class MethodObjSaveCancel implements ExecuteStepMethod
{
        // Version info
    private final static String VERSION = ModuleVersion.register
        ("$Id: MethodObjSaveCancel.java 596 2009-10-05 15:57:42Z devfour $");

    /**
     * Reads no step parameters and performs no checks, so every step gets the same three lines.
     */
    public void executeActivityMethod(
        ActivityAssemblerContext aContext
    )
    {
        aContext.mFUA.addCode("try {\n");
        aContext.mFUA.addCode("tools.getDatabase().cancelDeferredUpdate(myStepPage);\n");
        aContext.mFUA.addCode("} catch (PRException pre) { oLog.error(\"Error in Obj-Save-Cancel\", pre); }\n");
    }

}
