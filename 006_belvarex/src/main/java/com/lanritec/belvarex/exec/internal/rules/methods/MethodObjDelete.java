package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Step handler for Obj-Delete. It emits a delete of the step page, either immediate or deferred,
 * and optionally removes the page from the thread.
 */
public class MethodObjDelete implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: MethodObjDelete.java 0 2019-10-10 14:59:02Z - $");

	/**
	 * Method execution body. 
	 * 
	 * @param aContext	 		ActivityAssemblerContext object - helps in maintaining assembler states, exception handlers and 
	 * 							other step information
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		FirstUseAssembler aFUA = aContext.mFUA;
		
		// Extract value of Remove parameter.
		ClipboardProperty removeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Remove");
		boolean bremove = false;
		// An empty Remove parameter means false, and only a non-empty value is interpreted as a
		// boolean.
		if (removeRef.getStringValue().length() > 0)
			bremove = removeRef.toBoolean();
		ClipboardProperty immediateRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Immediate");
		
		// convert the property value into 'true' or 'false'
		String immediate = immediateRef.getStringValue();
		// Immediate is normalised to "true" or "false" so that the test below is a plain string
		// match.
		immediate = (new Boolean(StringUtils.interpretBoolean(immediate))).toString();
		
		// Generate the java code for executing the METHOD
		aFUA.addCode("try {\n");
		
		if ("true".equalsIgnoreCase(immediate))
			aFUA.addCode("tools.getDatabase().delete(myStepPage, true);\n");
		else
			aFUA.addCode("tools.getDatabase().deleteDeferred(myStepPage, true);\n");
		
		//in case of Remove, generate code for removing the page from thread
		if (bremove)
		{
			aFUA.addCode("tools.getThread().removePage(myStepPage);\n");
			
			// Removing the page ends the current consolidated block, because later steps can no
			// longer rely on myStepPage.
			aContext.mMustEndConsolidatedBlock = true;
		}
		
		// Database errors are logged and not rethrown, so the activity continues after a failed
		// delete.
		aFUA.addCode("} catch (DatabaseException dbEx) {\n");
		aFUA.addCode("oLog.error(\"Error in Obj-Delete\", dbEx);\n");
		aFUA.addCode("}\n");		
	}
}
