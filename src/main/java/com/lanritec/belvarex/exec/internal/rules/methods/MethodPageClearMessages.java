/*
 * Emits code that clears the messages on the step page when the generated activity runs. The null
 * check makes the step do nothing when no step page has been resolved, and no step parameters are
 * read.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class MethodPageClearMessages
        implements ExecuteStepMethod
{
    private static final String VERSION = ModuleVersion.register("$Id: MethodPageClearMessages.java 48697 2013-03-12 11:17:10Z DeveloperThree $");

    @Override
    public void executeActivityMethod(ActivityAssemblerContext aContext) {
    	FirstUseAssembler aFUA = aContext.mFUA;
    	
		aFUA.addCode("if(myStepPage != null) {\n");
		aFUA.addCode("myStepPage.clearMessages();\n");
		aFUA.addCode("}\n");
    }
}
