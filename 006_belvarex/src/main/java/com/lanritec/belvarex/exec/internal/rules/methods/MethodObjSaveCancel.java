/*
 * Emits generated Java that cancels the deferred update queued for the step page. It reads no step
 * parameters.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;

public class MethodObjSaveCancel implements ExecuteStepMethod
	{

    public final static String COPYRIGHT = 
				  "Copyright (c) 2003  Pegasystems Inc.";
	public final static String VERSION = 
				  ModuleVersion.register("$Id: MethodObjSaveCancel.java 0 2019-10-10 14:59:02Z - $");
	/*
	 * @see com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod#executeActivityMethod(com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext)
	 */
	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		aContext.mFUA.addCode("try {\n");
		aContext.mFUA.addCode("tools.getDatabase().cancelDeferredUpdate(myStepPage);\n");
		// A PRException from the cancel is logged and swallowed, so the generated activity
		// continues after a failed cancel.
		aContext.mFUA.addCode("} catch (PRException pre) { oLog.error(\"Error in Obj-Save-Cancel\", pre); }\n");
	}
}
