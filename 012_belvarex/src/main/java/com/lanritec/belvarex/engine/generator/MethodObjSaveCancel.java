package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * MethodObjSaveCancel.java is the class that generates the code for the Obj-Save-Cancel
 * step method. This method is used to cancel a deferred save of the step page
 * that had been previously requested but not yet executed.
 */
public class MethodObjSaveCancel implements ExecuteStepMethod
{
	public static final String COPYRIGHT = 
			"Copyright (c) 2003  Example Software Corp." ;

	public static final String VERSION = 
			ModuleVersion.register("$Id: MethodObjSaveCancel.java,v 1.9 2006/04/26 21:10:18 devuser2 Exp $");

public MethodObjSaveCancel()
{
	super();
}
/**
 * executeActivityMethod description: cancel the deferred update of the step page.
 * @param aContext ActivityAssemblerContext
 */
public void executeActivityMethod(ActivityAssemblerContext aContext) 
{
	aContext.mFUA.addCode("try {\n");
	// Only the deferred operation for this step page is cancelled; the exception is logged and not
	// rethrown.
	aContext.mFUA.addCode("tools.getDatabase().cancelDeferredUpdate(myStepPage);\n");
	aContext.mFUA.addCode("} catch (PRException pre) { oLog.error(\"Error in Obj-Save-Cancel\", pre); }\n");
}
}
