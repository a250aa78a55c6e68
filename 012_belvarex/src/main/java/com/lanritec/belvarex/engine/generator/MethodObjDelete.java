/*
 * Emits Java source that deletes the runtime page myStepPage, immediately or deferred according to
 * the Immediate parameter, and also removes it from the thread when Remove is true. The emitted
 * statements share one try block that logs a DatabaseException.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodObjDelete implements ExecuteStepMethod
{

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

 	public static final String VERSION =
		ModuleVersion.register(
			"$Id: MethodObjDelete.java,v 1.16 2006/04/26 21:10:26 builder Exp $");
		
	public void executeActivityMethod(ActivityAssemblerContext aContext) 
	{
		
		
		FirstUseAssembler fua = aContext.mFUA;

		ClipboardProperty removeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Remove");
		boolean bremove = false;// default is false.
		// An empty Remove value keeps the false default instead of being passed to toBoolean.
		if (removeRef.getStringValue().length() > 0 )
		{
			bremove = removeRef.toBoolean();
		}
		ClipboardProperty immediateRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Immediate");
		String immediate = immediateRef.getStringValue();
		immediate = new Boolean(StringUtils.interpretBoolean(immediate)).toString();
		
		fua.addCode("try {\n");
		if("true".equalsIgnoreCase(immediate))
		{
			fua.addCode("tools.getDatabase().delete(myStepPage, true);\n");
		} 
		else
		{
			fua.addCode("tools.getDatabase().deleteDeferred(myStepPage, true);\n");
		}
		if(bremove)
		   {
				fua.addCode( "tools.getThread().removePage(myStepPage);\n");
				// Set only when the page is removed, flagging the context to end the current
				// consolidated block.
				aContext.mMustEndConsolidatedBlock = true;
			}
		fua.addCode("} catch (DatabaseException dbEx) {\n");
		fua.addCode("oLog.error(\"Error in Obj-Delete\", dbEx);\n");
		fua.addCode("}\n");

	}
}
