/*
 * Generates code that deletes the current step page from the database, either immediately or
 * through the deferred delete call, and can then remove the page from the thread. All emitted
 * statements sit in one try block whose DatabaseException handler only logs the error.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodObjDelete implements ExecuteStepMethod
{
	private static final String VERSION = ModuleVersion.register("$Id: MethodObjDelete.java 43616 2013-01-14 16:49:12Z DevUserTwo $");
	public MethodObjDelete()
	{
		super();
	}

	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		FirstUseAssembler aFUA = aContext.mFUA;

		// Remove is an input parameter
		ClipboardProperty removeRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Remove");
		// An empty Remove parameter keeps the page; only a non-empty value goes through toBoolean.
		boolean bremove = false;
		if (removeRef.getStringValue().length() > 0)
		{
			bremove = removeRef.toBoolean();
		}

		// Immediate is an input parameter
		ClipboardProperty immediateRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Immediate");
		String immediate = immediateRef.getStringValue();
		// Normalises any accepted boolean spelling to "true" or "false" for the comparison below.
		immediate = (new Boolean(StringUtils.interpretBoolean(immediate))).toString();

		aFUA.addCode("try {\n");
		if ("true".equalsIgnoreCase(immediate))
		{
			aFUA.addCode("tools.getDatabase().delete(myStepPage, true);\n");
		}
		else
		{
			aFUA.addCode("tools.getDatabase().deleteDeferred(myStepPage, true);\n");
		}
		if (bremove)
		{
			// Removal is emitted inside the try after the delete, so it is skipped at run time
			// when the delete throws.
			aFUA.addCode("tools.getThread().removePage(myStepPage);\n");

			// Require ending of Consolidated Block
			aContext.mMustEndConsolidatedBlock = true;
		}
		aFUA.addCode("} catch (DatabaseException dbEx) {\n");
		aFUA.addCode("oLog.error(\"Error in Obj-Delete\", dbEx);\n");
		aFUA.addCode("}\n");
	}


}
